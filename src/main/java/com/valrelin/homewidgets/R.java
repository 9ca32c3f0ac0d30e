package com.valrelin.homewidgets;

public final class R {
    private R() {}

    public static final class bool {
        public static int home_widgets_enabled = 0x7f050005;
        private bool() {}
    }

    public static final class color {
        public static int home_widget_divider = 0x7f060077;
        public static int home_widget_muted = 0x7f060078;
        public static int home_widget_on_surface = 0x7f060079;
        public static int home_widget_surface = 0x7f06007a;
        private color() {}
    }

    public static final class dimen {
        public static int home_widget_badge = 0x7f0700a0;
        public static int home_widget_corner = 0x7f0700a1;
        public static int home_widget_kpi = 0x7f0700a2;
        public static int home_widget_kpi_small = 0x7f0700a3;
        public static int home_widget_pad = 0x7f0700a4;
        public static int home_widget_status = 0x7f0700a5;
        public static int home_widget_subtitle = 0x7f0700a6;
        public static int home_widget_title = 0x7f0700a7;
        private dimen() {}
    }

    public static final class drawable {
        public static int home_widget_bg = 0x7f0800a1;
        private drawable() {}
    }

    public static final class id {
        public static int home_widget_badge = 0x7f09010a;
        public static int home_widget_kpi_primary = 0x7f09010b;
        public static int home_widget_kpi_secondary = 0x7f09010c;
        public static int home_widget_plot = 0x7f09010d;
        public static int home_widget_refresh = 0x7f09010e;
        public static int home_widget_root = 0x7f09010f;
        public static int home_widget_status = 0x7f090110;
        public static int home_widget_subtitle = 0x7f090111;
        public static int home_widget_title = 0x7f090112;
        public static int home_widget_update_tile = 0x7f090113;
        private id() {}
    }

    public static final class layout {
        public static int home_widget_chassis_2x2 = 0x7f0c0035;
        public static int home_widget_chassis_4x2 = 0x7f0c0036;
        public static int home_widget_chassis_4x4 = 0x7f0c0037;
        public static int home_widget_loading = 0x7f0c0038;
        private layout() {}
    }

    public static final class string {
        public static int home_widget_config_add = 0x7f11007f;
        public static int home_widget_config_close = 0x7f110080;
        public static int home_widget_config_date_hint = 0x7f110081;
        public static int home_widget_config_empty = 0x7f110082;
        public static int home_widget_config_loading = 0x7f110083;
        public static int home_widget_config_pick = 0x7f110084;
        public static int home_widget_config_required = 0x7f110085;
        public static int home_widget_config_size = 0x7f110086;
        public static int home_widget_config_title = 0x7f110087;
        public static int home_widget_config_unpaired = 0x7f110088;
        public static int home_widget_description = 0x7f110089;
        public static int home_widget_label = 0x7f11008a;
        public static int home_widget_loading = 0x7f11008b;
        public static int home_widget_placeholder = 0x7f11008c;
        public static int home_widget_plot_cd = 0x7f11008d;
        public static int home_widget_refresh_cd = 0x7f11008e;
        private string() {}
    }

    public static final class xml {
        public static int home_widgets_file_paths = 0x7f140002;
        public static int home_widgets_provider = 0x7f140003;
        private xml() {}
    }
}
