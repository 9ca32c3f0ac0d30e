package com.valrelin.homewidgets

/** Maps a chassis size key (2x2/4x2/4x4) to its native layout resource. */
object ChassisLayouts {

  /**
   * Keys must match the size string exactly; e.g. "4X2" falls back to the 2×2 layout.
   */
  private val bySize: Map<String, Int> = linkedMapOf(
    "2x2" to R.layout.home_widget_chassis_2x2,
    "4x2" to R.layout.home_widget_chassis_4x2,
    "4x4" to R.layout.home_widget_chassis_4x4,
  )

  /** Per-size chassis layout res id. Unknown sizes fall back to the 2×2 card. */
  fun layoutFor(size: String): Int = bySize[size] ?: R.layout.home_widget_chassis_2x2

  /** Loading skeleton layout. */
  val loadingLayout: Int = R.layout.home_widget_loading
}
