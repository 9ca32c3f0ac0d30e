/*
 * Holds one series point: an x value with a separate x label, a y that may be null alongside its
 * own text, and an optional label.
 */
package com.valrelin.homewidgets.data

data class WidgetSeriesPoint(
    val x: String,
    val xLabel: String,
    val y: Double?,
    val yText: String,
    val label: String?,
)
