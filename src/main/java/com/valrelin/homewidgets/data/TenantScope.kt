package com.valrelin.homewidgets.data

/** Derives the per-(tenant, theme, layout) scope the store switches to. */
object TenantScope {
    /**
     * Ids are joined with "::", e.g. tenant "t1", theme "blue", layout "home" gives
     * "t1::blue::home".
     */
    fun keyOf(identity: WidgetIdentity): String =
        "${identity.tenantId}::${identity.themeId}::${identity.layoutId}"
}
