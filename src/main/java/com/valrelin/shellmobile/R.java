package com.valrelin.shellmobile;

public final class R {
    private R() {}

    public static final class bool {
        public static int home_widgets_enabled = 0x7f050005;
        private bool() {}
    }

    public static final class color {
        public static int colorPrimary = 0x7f060036;
        public static int iconBackground = 0x7f06007b;
        public static int splashscreen_background = 0x7f0603cb;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800b0;
        public static int ic_launcher_bg = 0x7f0800b1;
        public static int node_modules_bun_maplibremaplibrereactnative1138a19c0437dcdc9aee_node_modules_maplibre_maplibrereactnative_lib_commonjs_assets_heading = 0x7f08010d;
        public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08010e;
        public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08010f;
        public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080110;
        public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080111;
        public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080112;
        public static int rn_edit_text_material = 0x7f080124;
        public static int splashscreen_logo = 0x7f080126;
        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0046;
        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001d;
        public static int expo_system_ui_user_interface_style = 0x7f11006c;
        public static int platform_app_scheme = 0x7f110116;
        public static int platform_base_url = 0x7f110117;
        public static int platform_bootstrap_mode = 0x7f110118;
        public static int platform_forest_id = 0x7f110119;
        public static int platform_layout_id = 0x7f11011a;
        public static int platform_realm_id = 0x7f11011b;
        public static int platform_tenant_id = 0x7f11011c;
        public static int platform_tenant_slug = 0x7f11011d;
        public static int platform_theme_id = 0x7f11011e;
        public static int react_native_dev_server_ip = 0x7f110121;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000d;
        public static int Theme_App_SplashScreen = 0x7f12025f;
        private style() {}
    }
}
