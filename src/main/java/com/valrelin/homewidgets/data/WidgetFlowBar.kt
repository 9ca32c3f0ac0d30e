/*
 * One chart bar with nullable inflow, outflow and net numbers, each beside its display text.
 */
package com.valrelin.homewidgets.data

data class WidgetFlowBar(
    val x: String, val xLabel: String,
    val inflow: Double?, val inflowText: String,
    val outflow: Double?, val outflowText: String,
    val net: Double?, val netText: String?,
    val label: String?,
)
