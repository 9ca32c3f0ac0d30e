/*
 * Pairs a role with an optional numeric value and its display text.
 */
package com.valrelin.homewidgets.data

data class WidgetKpi(
    val role: String,
    val raw: Double?,
    val text: String,
)
