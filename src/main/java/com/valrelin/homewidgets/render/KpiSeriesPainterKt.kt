@file:JvmName("KpiSeriesPainterKt")

package com.valrelin.homewidgets.render

import kotlin.math.max

// Insets the chart area by ~6% of the short side (at least 1px) on every edge.
internal fun insetPlot(ctx: PlotContext): PlotRect {
    // E.g. a 200×100 context gives a 6px inset on every edge, leaving a 188×88 plot.
    val inset = max(1f, minOf(ctx.widthPx, ctx.heightPx) * 0.06f)
    return PlotRect(inset, inset, ctx.widthPx - inset, ctx.heightPx - inset)
}
