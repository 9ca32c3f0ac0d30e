package com.valrelin.homewidgets.render

import android.graphics.PointF

/**
 * Passos de desenho do gráfico.
 *
 * Coordenadas em unidades do bitmap de destino.
 */
sealed class DrawOp {

    /** Linha entre dois pontos. */
    data class Stroke(
        val x0: Float, val y0: Float,
        val x1: Float, val y1: Float,
        val color: Int,
        val widthPx: Float,
    ) : DrawOp()

    /** Polyline de vários segmentos. */
    data class Polyline(
        val points: List<PointF>,
        val color: Int,
        val widthPx: Float,
    ) : DrawOp()

    /** Filled rectangle (sem contorno). [cornerPx] > 0 arredonda os cantos. */
    data class Fill(
        val rect: PlotRect,
        val color: Int,
        val cornerPx: Float = 0f,
    ) : DrawOp()

    /** Caminho preenchido. */
    data class FillPath(
        val points: List<PointF>,   // fechado pela horizontal em [baselineY]
        val baselineY: Float,
        val color: Int,
    ) : DrawOp()

    /** Rótulo de texto. [align] é relativo a [x] (start = borda esquerda). */
    data class Label(
        val text: String,
        val x: Float,
        val y: Float,
        val color: Int,
        val sizePx: Float,
        val align: TextAlign,
    ) : DrawOp()
}
