package com.valrelin.homewidgets.data

/**
 * The optional `activeHours` gate on a [WidgetDefinition].
 */
data class WidgetActiveHours(
    val from: String,
    val to: String,
    val days: List<Int>?,
)
