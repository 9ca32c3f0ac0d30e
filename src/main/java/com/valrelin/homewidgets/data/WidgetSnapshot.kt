/*
 * Bundles one widget's data: its id, kind, title and optional size, its render state, and keyed
 * maps of colors, flags, texts, numbers and enums. It also carries query results as lists of row
 * maps, lists of kpis, series points, cells and flow bars, an optional timestamp, a tap target,
 * and optional update and error messages.
 */
package com.valrelin.homewidgets.data

import java.time.Instant

data class WidgetSnapshot(
    val widgetId: String,
    val kind: String,
    val title: String,
    val size: String?,
    val state: WidgetRenderState,
    val colors: Map<String, String?>,
    val colorInts: Map<String, Int>,
    val flags: Map<String, Boolean>,
    val texts: Map<String, String?>,
    val numbers: Map<String, Double?>,
    val enums: Map<String, String?>,
    val resolvedQueries: Map<String, List<Map<String, Any?>>>,
    val kpis: List<WidgetKpi>,
    val series: List<WidgetSeriesPoint>,
    val cells: List<WidgetMatrixCell>,
    val flows: List<WidgetFlowBar>,
    val asOf: Instant?,
    val tap: ResolvedTap,
    val updateMessage: String?,
    val errorReason: String?,
)
