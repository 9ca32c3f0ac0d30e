package com.valrelin.homewidgets.render

/**
 * Registro dos tamanhos que o chassi sabe pintar. Um novo tamanho é um [register](…) de um
 * novo [ChassisSpec].
 *
 * [resolveSize] garante que nunca se escolhe um tamanho que o chassi não sabe pintar: pedido
 * desconhecido cai no maior tamanho suportado.
 */
class ChassisRegistry {
    /**
     * LinkedHashMap keeps registration order, which sizes() exposes; re-registering a size
     * replaces its spec in place without moving it.
     */
    private val specs = LinkedHashMap<String, ChassisSpec>()

    /** Registra (ou substitui) um tamanho. Retorna o próprio registro para encadear. */
    fun register(spec: ChassisSpec): ChassisRegistry {
        specs[spec.size] = spec
        return this
    }

    /** Geometria de [size], ou null se o chassi não sabe pintá-lo. */
    fun specFor(size: String?): ChassisSpec? = size?.let { specs[it] }

    /** Todos os tamanhos suportados, na ordem de registro. */
    fun sizes(): Set<String> = specs.keys.toSet()

    /**
     * Tamanho efetivo para renderizar/preview: o [requested] se o chassi o suporta E ele está em
     * [supported]; senão o maior (em área) tamanho de [supported] que o chassi sabe pintar. Se nenhum
     * de [supported] é pintável, devolve o menor tamanho do próprio chassi; sem registro, [DEFAULT_SIZE].
     */
    fun resolveSize(requested: String?, supported: List<String>): String {
        // The requested size must be both paintable and listed in supported; a paintable size the
        // host does not list falls through to the largest listed one.
        if (requested != null && requested in specs && requested in supported) return requested
        // Ties in area keep the first listed size, since maxByOrNull returns the first maximum.
        // Unparseable sizes count as area 0, so they lose to any valid one.
        return supported
            .filter { it in specs }
            .maxByOrNull { area(it) }
            ?: specs.keys.minByOrNull { area(it) }
            ?: DEFAULT_SIZE
    }

    /** Área de um tamanho "LxA"; 0 se o formato não for reconhecido. */
    private fun area(size: String): Int {
        // "4x2" gives 4 * 2 = 8; "4x" or "ax2" gives 0 because a missing number counts as 0;
        // "4x2x1" has three parts and gives 0.
        val parts = size.split("x")
        if (parts.size != 2) return 0
        return (parts[0].toIntOrNull() ?: 0) * (parts[1].toIntOrNull() ?: 0)
    }

    companion object {
        /** Tamanho devolvido quando nenhum outro está disponível. */
        const val DEFAULT_SIZE = "2x2"

        /** Registro com a família padrão (2x2 · 4x2 · 4x4). */
        fun default(): ChassisRegistry = ChassisRegistry()
            .register(ChassisSpec("2x2", plotHeightFraction = 0.52f, kpiSlots = 1, showSubtitle = false, showAxisLabels = false))
            .register(ChassisSpec("4x2", plotHeightFraction = 0.60f, kpiSlots = 1, showSubtitle = true, showAxisLabels = true))
            .register(ChassisSpec("4x4", plotHeightFraction = 0.66f, kpiSlots = 2, showSubtitle = true, showAxisLabels = true))
    }
}
