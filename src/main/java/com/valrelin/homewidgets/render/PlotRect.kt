/*
 * Width and height come from the edges, so they are negative when the edges are swapped.
 */
package com.valrelin.homewidgets.render

data class PlotRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
