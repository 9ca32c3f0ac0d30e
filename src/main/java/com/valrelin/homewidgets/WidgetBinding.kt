package com.valrelin.homewidgets

/**
 * A widget instance bound to one dashboard widget, with its size and scalar parameters.
 */
data class WidgetBinding(
    val widgetId: String,
    val size: String,
    val params: Map<String, Any?> = emptyMap(),
)
