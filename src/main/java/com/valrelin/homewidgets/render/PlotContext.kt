package com.valrelin.homewidgets.render

// Per-render context. The painter lays out inside widthPx × heightPx.
data class PlotContext(
  val widthPx: Int,
  val heightPx: Int,
  val size: String?,
  val fontScale: Float = 1f,
)
