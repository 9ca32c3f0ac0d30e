package com.valrelin.homewidgets.render

import com.valrelin.homewidgets.data.WidgetSnapshot

// One painter per widget kind. It turns the snapshot into a backend-agnostic PlotModel
// sized to the given context.
interface WidgetPainter {
    /**
     * Key used by PainterRegistry for dispatch.
     */
    val kind: String
    fun paint(snapshot: WidgetSnapshot, ctx: PlotContext): PlotModel
}
