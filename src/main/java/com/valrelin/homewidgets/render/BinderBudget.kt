package com.valrelin.homewidgets.render

import kotlin.math.sqrt

/**
 * Bitmap-transport budget, kept as pure arithmetic so it can be checked without a `Context`.
 * The per-bitmap transport is held under ~640 KB.
 */
object BinderBudget {

    /** Per-bitmap transport ceiling. */
    const val BUDGET_BYTES = 640 * 1024

    /** Bytes per pixel the budget assumes. */
    const val BYTES_PER_PIXEL = 2

    /** The pixel total a budget-capped bitmap may occupy: ⌊BUDGET/BPP⌋. */
    const val MAX_PIXELS = BUDGET_BYTES / BYTES_PER_PIXEL

    /**
     * The scale at which the dp area renders to exactly [MAX_PIXELS] pixels. A degenerate
     * (non-positive) area returns `density` without dividing.
     */
    fun cappedScale(widthDp: Int, heightDp: Int, density: Float): Float {
        // The product is taken in Double so large dp sizes cannot overflow Int.
        val areaDp = widthDp.toDouble() * heightDp
        if (areaDp <= 0.0) return density
        // For example, 400×200 dp gives sqrt(327680 / 80000) ≈ 2.02, and 400 × 2.02 by 200 × 2.02
        // is about 327680 pixels.
        return sqrt(MAX_PIXELS / areaDp).toFloat()
    }

    /** Delivery verdict for a sized bitmap. */
    enum class Delivery { DIRECT, FILE_PROVIDER }

    /** Transport bytes for a [widthPx]×[heightPx] bitmap. */
    fun bytesOf(widthPx: Int, heightPx: Int): Long = widthPx.toLong() * heightPx * BYTES_PER_PIXEL

    /** One surface's delivery plan, pure — no Context, no Bitmap. */
    data class Plan(
        val delivery: Delivery,
        val scale: Float,
        val widthPx: Int,
        val heightPx: Int,
        val bytes: Long,
    )

    /**
     * Size and delivery route together: a surface whose capped scale is not below its requested
     * scale is delivered directly, anything the ceiling would shrink goes through the file
     * provider. Pixel size and bytes use the requested scale.
     */
    fun plan(widthDp: Int, heightDp: Int, density: Float): Plan {
        /**
         * A non-positive density falls back to 1 so the pixel size stays positive.
         */
        val requested = if (density <= 0f) 1f else density
        val scale = minOf(requested, cappedScale(widthDp, heightDp, requested))
        /**
         * The route is decided here, but the plan still reports the requested scale and the
         * unshrunk size, so FILE_PROVIDER plans can exceed BUDGET_BYTES.
         */
        val deliver = if (scale >= requested) Delivery.DIRECT else Delivery.FILE_PROVIDER
        /**
         * Truncation can yield 0 for tiny sizes; the floor of 1 keeps the bitmap dimensions valid.
         */
        val widthPx = (widthDp * requested).toInt().coerceAtLeast(1)
        val heightPx = (heightDp * requested).toInt().coerceAtLeast(1)
        return Plan(deliver, requested, widthPx, heightPx, bytesOf(widthPx, heightPx))
    }
}
