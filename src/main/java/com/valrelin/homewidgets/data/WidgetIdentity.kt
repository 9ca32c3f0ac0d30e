package com.valrelin.homewidgets.data

/**
 * Services maps a logical service name to its base URL, separate from publicBaseUrl.
 */
data class WidgetIdentity(
    val tenantId: String,
    val themeId: String,
    val layoutId: String,
    val publicBaseUrl: String,
    val services: Map<String, String>, // logical service name -> base url
)
