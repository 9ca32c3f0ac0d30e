/*
 * Draws a density grid in which each distinct x becomes a column and each distinct y becomes a
 * row, both in order of first appearance. Each cell is filled with the accent colour, and its
 * alpha grows with the cell's value relative to the largest value. The hottest cell can use the
 * emphasis colour instead. Grid lines are added after all the fills, so they are drawn over the
 * cells.
 */
package com.valrelin.homewidgets.render

import com.valrelin.homewidgets.data.WidgetMatrixCell
import com.valrelin.homewidgets.data.WidgetSnapshot
import kotlin.math.max

// Paints `cells: [{x, y, value, valueText}]` as a density grid:
// each cell is washed toward the accent by its value, the single hottest cell takes the
// `emphasis` colour, and tiny numeric labels sit in cells when `showCellLabels` is on.
internal class Matrix2dPainter : WidgetPainter {

    override val kind: String = "matrix-2d"

    override fun paint(snapshot: WidgetSnapshot, ctx: PlotContext): PlotModel {
        val cells = snapshot.cells
        val r = insetPlot(ctx)
        if (cells.isEmpty()) return PlotModel.empty(ctx.widthPx, ctx.heightPx)

        // The x values are deduplicated, so a cell count above columns times rows means that some
        // pairs repeat.
        val xs = cells.map { it.x }.distinct()
        val ys = cells.map { it.y }.distinct()
        val gridCols = xs.size
        val gridRows = ys.size
        val cellW = r.width / gridCols
        val cellH = r.height / gridRows

        val accent = PlotPalette.color(snapshot, "accent", PlotPalette.FALLBACK_ACCENT)
        val emphasis = snapshot.colorInts["emphasis"]
        val gridline = PlotPalette.color(snapshot, "gridline", PlotPalette.FALLBACK_GRIDLINE)
        val onSurface = PlotPalette.color(snapshot, "onSurface", PlotPalette.FALLBACK_ON_SURFACE)
        val showLabels = snapshot.flags["showCellLabels"] == true

        val byXY = HashMap<Pair<String, String>, WidgetMatrixCell>()
        // When an (x, y) pair repeats, the later cell overwrites the earlier one, so only the last
        // one is drawn and labelled.
        cells.forEach { byXY[it.x to it.y] = it }
        val maxValue = cells.mapNotNull { it.value }.maxOrNull() ?: 0.0
        // If several cells tie for the maximum, the first one in the list is the hot cell.
        val hot = cells.filter { it.value != null }.maxByOrNull { it.value!! }
        val hotKey = hot?.let { it.x to it.y }

        val labelSize = max(8f, minOf(cellW, cellH) * 0.28f * ctx.fontScale)
        val ops = ArrayList<DrawOp>()

        xs.forEachIndexed { xi, x ->
            ys.forEachIndexed { yi, y ->
                val left = r.left + xi * cellW; val top = r.top + yi * cellH
                val rect = PlotRect(left, top, left + cellW, top + cellH)
                val cell = byXY[x to y]; val value = cell?.value ?: 0.0
                // A pair with no cell, or with a null value, counts as 0. When maxValue is 0 or
                // less, every cell gets t = 0.
                val t = if (maxValue > 0) value / maxValue else 0.0
                // Alpha runs from 36 up to 255. For example, value 5 with a maximum of 10 gives 36
                // + 0.5 × 219 = 145.5, which becomes 145. Negative t is clamped up to 36.
                val alpha = (36 + t * 219).toInt().coerceIn(36, 255)
                val base = if (hotKey != null && hotKey == (x to y) && value > 0 && emphasis != null) emphasis else accent
                ops.add(DrawOp.Fill(rect, PlotPalette.withAlpha(base, alpha), minOf(cellW, cellH) * 0.06f))
                if (showLabels && cell != null) {
                    ops.add(DrawOp.Label(cell.valueText, rect.centerX, rect.centerY, onSurface, labelSize, TextAlign.CENTER))
                }
            }
        }

        val weight = max(1f, minOf(cellW, cellH) * 0.03f)
        // The loop runs from 0 to gridCols inclusive, so it draws gridCols + 1 vertical lines,
        // covering both outer edges.
        for (i in 0..gridCols) {
            val xx = r.left + i * cellW
            ops.add(DrawOp.Stroke(xx, r.top, xx, r.bottom, gridline, weight))
        }
        for (j in 0..gridRows) {
            val yy = r.top + j * cellH
            ops.add(DrawOp.Stroke(r.left, yy, r.right, yy, gridline, weight))
        }
        return PlotModel(ctx.widthPx, ctx.heightPx, ops)
    }
}
