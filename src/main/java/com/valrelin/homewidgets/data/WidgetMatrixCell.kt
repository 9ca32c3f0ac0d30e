/*
 * A matrix cell keyed by x and y, with optional value and label.
 */
package com.valrelin.homewidgets.data

data class WidgetMatrixCell(
    val x: String,
    val y: String,
    val value: Double?,
    val valueText: String,
    val label: String?,
)
