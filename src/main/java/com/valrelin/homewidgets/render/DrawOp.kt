package com.valrelin.homewidgets.render

import android.graphics.PointF

/**
 * Kroki rysowania wykresu.
 *
 * Współrzędne w jednostkach docelowej bitmapy.
 */
sealed class DrawOp {

    /** Linia między dwoma punktami. */
    data class Stroke(
        val x0: Float, val y0: Float,
        val x1: Float, val y1: Float,
        val color: Int,
        val widthPx: Float,
    ) : DrawOp()

    /** Polyline wielosegmentowa. */
    data class Polyline(
        val points: List<PointF>,
        val color: Int,
        val widthPx: Float,
    ) : DrawOp()

    /** Filled rectangle (bez obramowania). [cornerPx] > 0 zaokrągla. */
    data class Fill(
        val rect: PlotRect,
        val color: Int,
        val cornerPx: Float = 0f,
    ) : DrawOp()

    /** Wypełniona ścieżka. */
    data class FillPath(
        val points: List<PointF>,   // domknięcie oś poziomą do [baselineY]
        val baselineY: Float,
        val color: Int,
    ) : DrawOp()

    /** Etykieta tekstu. [align] liczony względem [x] (start = lewa krawędź). */
    data class Label(
        val text: String,
        val x: Float,
        val y: Float,
        val color: Int,
        val sizePx: Float,
        val align: TextAlign,
    ) : DrawOp()
}
