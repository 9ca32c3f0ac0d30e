/*
 * Immutable value describing one widget: its queries, sizes, visual settings, staleness limit in
 * minutes and tap action.
 */
package com.valrelin.homewidgets.data

/**
 * Only params has a default, an empty list.
 */
data class WidgetDefinition(
    val id: String,
    val kind: String,
    val title: String,
    val sizes: List<String>,
    val queries: List<WidgetQuery>,
    val visual: Map<String, Any?>,
    val staleAfterMinutes: Int,
    val activeHours: WidgetActiveHours?,
    val tap: WidgetTap,
    val minVocab: Int?,
    val params: List<WidgetParam> = emptyList(),
)
