package com.valrelin.homewidgets.render

import android.graphics.PointF
import com.valrelin.homewidgets.data.WidgetSnapshot
import kotlin.math.max
import kotlin.math.min

// Paints `series: [{x, y}]` as a bar / line / area. Signed values are drawn from a zero baseline so
// negative points hang below it.
internal class KpiSeriesPainter : WidgetPainter {

    /**
     * Registry key; must be unique, since registering a painter with the same kind replaces the
     * earlier one.
     */
    override val kind: String = "kpi-series"

    override fun paint(snapshot: WidgetSnapshot, ctx: PlotContext): PlotModel {
        val r = insetPlot(ctx)
        var points = snapshot.series
        // Keep only the most recent `maxPoints` points when that option is set.
        snapshot.numbers["maxPoints"]?.toInt()?.let { max ->
            if (max > 0 && points.size > max) points = points.takeLast(max)
        }
        // Checked after trimming, so an empty series or a zero-size trim result yields a model
        // with no ops.
        if (points.isEmpty()) return PlotModel.empty(ctx.widthPx, ctx.heightPx)

        val accent = PlotPalette.color(snapshot, "accent", PlotPalette.FALLBACK_ACCENT)
        val gridline = PlotPalette.color(snapshot, "gridline", PlotPalette.FALLBACK_GRIDLINE)
        val shape = snapshot.enums["seriesShape"] ?: "bar"

        // Null y values are drawn as zero, both here for the domain and below for placement.
        val values = points.map { it.y ?: 0.0 }
        // Force 0 inside the domain so the zero baseline always sits within the plot.
        val minY = minOf(0.0, values.min()); val rawMaxY = maxOf(0.0, values.max())
        // An all-zero series still needs a non-empty domain.
        val maxY = if (rawMaxY == minY) minY + 1.0 else rawMaxY
        fun yFor(v: Double): Float {
            // Maps minY to r.bottom and maxY to r.top; e.g. domain -2..6, v=0 gives t=0.25, a
            // quarter of the way up.
            val t = (v - minY) / (maxY - minY)
            return (r.bottom - t * r.height).toFloat()
        }
        val baseline = yFor(0.0)

        // Stroke width scales at 2% of the plot's short side, never below 1.5px.
        val weight = max(1.5f, minOf(r.width, r.height) * 0.02f)
        val ops = ArrayList<DrawOp>()
        ops.add(DrawOp.Stroke(r.left, baseline, r.right, baseline, gridline, max(1f, weight * 0.6f)))

        val n = points.size
        // Each point owns an equal slot; line points sit at slot centres, bars are centred in
        // their slot at 60% width.
        val cellW = r.width / n
        when (shape) {
            "line", "area" -> {
                val line = ArrayList<PointF>(n)
                points.forEachIndexed { i, p -> line.add(PointF(r.left + (i + 0.5f) * cellW, yFor(p.y ?: 0.0))) }
                // Fill is added before the polyline so the line draws on top of the translucent
                // area.
                if (shape == "area") ops.add(DrawOp.FillPath(line, baseline, PlotPalette.withAlpha(accent, 64)))
                ops.add(DrawOp.Polyline(line, accent, weight))
            }
            else -> { // bar
                val barW = cellW * 0.6f
                points.forEachIndexed { i, p ->
                    val yv = yFor(p.y ?: 0.0)
                    val left = r.left + i * cellW + (cellW - barW) / 2f
                    // min/max order the edges, so negative bars extend downward from the baseline
                    // with a positive height.
                    ops.add(DrawOp.Fill(PlotRect(left, min(baseline, yv), left + barW, max(baseline, yv)), accent, barW * 0.12f))
                }
            }
        }
        return PlotModel(ctx.widthPx, ctx.heightPx, ops)
    }
}

// Insets the chart area by ~6% of the short side (at least 1px) on every edge.
internal fun insetPlot(ctx: PlotContext): PlotRect {
    // E.g. a 200×100 context gives a 6px inset on every edge, leaving a 188×88 plot.
    val inset = max(1f, minOf(ctx.widthPx, ctx.heightPx) * 0.06f)
    return PlotRect(inset, inset, ctx.widthPx - inset, ctx.heightPx - inset)
}
