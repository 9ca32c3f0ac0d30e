package com.valrelin.homewidgets.render

import android.graphics.PointF
import com.valrelin.homewidgets.data.WidgetFlowBar
import com.valrelin.homewidgets.data.WidgetSnapshot
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * "inflow-outflow" — comparação de entradas/saídas por período.
 *
 * Cada slot tem duas barras de cores diferentes (inflow verde, outflow vermelho),
 * baseline 0 centralizada na área do gráfico. Opcionalmente, overlay da linha net
 * (campo `net` de cada slot), se algum slot tem `net` e a flag `showNet` é true.
 *
 * Cores: inflow → `inflow` ou fallback verde, outflow → `outflow` ou vermelho.
 * Net line → `onSurface`, eixo zero → `baseline`.
 *
 * Layout: cada slot tem largura plot.width / N. A barra ocupa 30%
 * da largura do slot, com gap de 2px entre inflow e outflow.
 */
internal class InflowOutflowPainter : WidgetPainter {

    override val kind: String = "inflow-outflow"

    override fun paint(snapshot: WidgetSnapshot, ctx: PlotContext): PlotModel {
        val flows = snapshot.flows
        val plot = insetPlot(ctx)
        // This returns before flows.size is used as a divisor below.
        if (flows.isEmpty()) return PlotModel.empty(ctx.widthPx, ctx.heightPx)

        val inflowColor = PlotPalette.color(snapshot, "inflow", PlotPalette.FALLBACK_POSITIVE)
        val outflowColor = PlotPalette.color(snapshot, "outflow", PlotPalette.FALLBACK_NEGATIVE)
        val baselineColor = PlotPalette.color(snapshot, "baseline", PlotPalette.FALLBACK_GRIDLINE)
        val netColor = PlotPalette.color(snapshot, "onSurface", PlotPalette.FALLBACK_ON_SURFACE)

        // Both conditions are needed, because the flag alone does not draw a line when no slot has
        // net.
        val showNet = snapshot.flows.any { it.net != null } &&
            (snapshot.flags["showNet"] == true)

        val midY = plot.centerY
        val halfPlot = plot.height / 2f

        // One scale for both bar kinds, so inflow and outflow heights compare directly. Null
        // counts as 0, and an all-zero or empty max falls back to 1.0 to avoid dividing by zero.
        // For example, with a max of 500 and halfPlot of 40, a value of 250 gives 20px.
        val maxAbs = flows.flatMap { listOf(it.inflow ?: 0.0, it.outflow ?: 0.0) }
            .map { abs(it) }
            .maxOrNull()
            ?.takeIf { it > 0.0 } ?: 1.0

        // For example, a plot 300px wide with 5 flows gives slotW 60 and barW 18.
        val slotW = plot.width / flows.size
        val barW = slotW * 0.30f
        val gap = 2f

        val ops = mutableListOf<DrawOp>()

        flows.forEachIndexed { idx, bar ->
            val centerX = plot.left + slotW * (idx + 0.5f)
            val inflow = bar.inflow ?: 0.0
            val outflow = bar.outflow ?: 0.0
            val inH = (inflow / maxAbs * halfPlot).toFloat()
            val outH = (outflow / maxAbs * halfPlot).toFloat()

            // Inflow sits left of the slot centre and grows up from midY.
            ops += DrawOp.Fill(
                rect = PlotRect(
                    left = centerX - barW - gap / 2f,
                    top = midY - inH,
                    right = centerX - gap / 2f,
                    bottom = midY,
                ),
                color = inflowColor,
                cornerPx = barW * 0.12f,
            )
            // Outflow sits right of the centre and grows down from midY for a positive value.
            ops += DrawOp.Fill(
                rect = PlotRect(
                    left = centerX + gap / 2f,
                    top = midY,
                    right = centerX + barW + gap / 2f,
                    bottom = midY + outH,
                ),
                color = outflowColor,
                cornerPx = barW * 0.12f,
            )
        }

        if (showNet) {
            // The net line has its own scale, independent of the bars, so its height cannot be
            // compared with bar heights.
            val netMaxAbs = flows.mapNotNull { it.net }.map { abs(it) }
                .maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
            val pts = flows.mapIndexed { idx, bar ->
                val cx = plot.left + slotW * (idx + 0.5f)
                // A slot without net is plotted on the zero line, so the polyline keeps one point
                // per slot.
                val net = bar.net ?: 0.0
                val cy = midY - (net / netMaxAbs * halfPlot).toFloat()
                PointF(cx, cy)
            }
            ops += DrawOp.Polyline(pts, netColor, max(1.5f, min(plot.width, plot.height) * 0.02f))
        }

        // The zero axis is appended after the bars and the net line.
        ops += DrawOp.Stroke(plot.left, midY, plot.right, midY, baselineColor, max(1f, min(plot.width, plot.height) * 0.012f))

        return PlotModel(ctx.widthPx, ctx.heightPx, ops)
    }
}
