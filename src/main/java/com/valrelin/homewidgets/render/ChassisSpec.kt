package com.valrelin.homewidgets.render

/**
 * Geometria de um tamanho de célula. Registrada como **dado** no [ChassisRegistry]:
 * o padrão traz 2x2 / 4x2 / 4x4, e um tamanho novo é mais um `register(...)` com valores.
 *
 * @property plotHeightFraction fração da altura ocupada pelo quadro da matriz/heatmap.
 * @property kpiSlots quantidade de slots de KPI que o tamanho acomoda.
 */
data class ChassisSpec(
    val size: String,
    val plotHeightFraction: Float,
    val kpiSlots: Int,
    val showSubtitle: Boolean,
    val showAxisLabels: Boolean,
)
