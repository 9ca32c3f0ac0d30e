package com.valrelin.homewidgets.render

import com.valrelin.homewidgets.data.WidgetSnapshot

// Colour resolution for chart roles. Resolved colours ride the snapshot as ARGB ints under
// `colorInts`; when a role is absent a fixed fallback is used.
internal object PlotPalette {

    // Fallbacks, used ONLY when the snapshot carries no resolved value.
    const val FALLBACK_ACCENT = 0xFF5B6470.toInt()
    const val FALLBACK_POSITIVE = 0xFF2E7D32.toInt()
    const val FALLBACK_NEGATIVE = 0xFFC62828.toInt()
    const val FALLBACK_ON_SURFACE = 0xFF303030.toInt()
    /**
     * Full ARGB literal with alpha 0x33, unlike the opaque fallbacks above.
     */
    const val FALLBACK_GRIDLINE = 0x33808080 // neutral, low-alpha

    fun color(snapshot: WidgetSnapshot, role: String, fallback: Int): Int =
        snapshot.colorInts[role] ?: fallback

    // Same RGB with the given alpha (clamped to 0..255).
    fun withAlpha(argb: Int, alpha: Int): Int =
        (argb and 0x00FFFFFF) or (alpha.coerceIn(0, 0xFF) shl 24)
}
