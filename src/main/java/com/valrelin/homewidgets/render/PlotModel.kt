package com.valrelin.homewidgets.render

// Render-ready plot geometry. A painter emits this pure value; a backend consumes it.
data class PlotModel(
  val widthPx: Int,
  val heightPx: Int,
  val ops: List<DrawOp>,
) {
  companion object {
    /**
     * Same dimensions with no ops, so backends still size the surface.
     */
    fun empty(widthPx: Int, heightPx: Int) = PlotModel(widthPx, heightPx, emptyList())
  }
}
