/*
 * Looks up painters by their kind string. Registering a second painter for the same kind replaces
 * the first one. The map keeps insertion order, so knownKinds lists kinds in registration order.
 */
package com.valrelin.homewidgets.render

// Painter dispatch: maps a widget kind to the painter that draws it.
internal class PainterRegistry {

    private val byKind = LinkedHashMap<String, WidgetPainter>()

    fun register(painter: WidgetPainter): PainterRegistry {
        byKind[painter.kind] = painter
        return this
    }

    fun painterFor(kind: String): WidgetPainter? = byKind[kind]

    fun hasPainter(kind: String): Boolean = byKind.containsKey(kind)

    /**
     * Returns a copy, so later registrations do not change the returned set.
     */
    fun knownKinds(): Set<String> = byKind.keys.toSet()

    companion object {
        fun default(): PainterRegistry = PainterRegistry()
            .register(KpiSeriesPainter())
            .register(Matrix2dPainter())
            .register(InflowOutflowPainter())
    }
}
