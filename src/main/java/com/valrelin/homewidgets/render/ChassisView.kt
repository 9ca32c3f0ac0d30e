package com.valrelin.homewidgets.render

/**
 * Decisões do chassi em estrutura de dados, ANTES de desenhar: o que exibir, o que esconder e o
 * que escrever. O renderer só pinta este modelo.
 *
 * @property title título do card.
 * @property subtitle subtítulo, ou null se ausente ou em branco.
 * @property kpis KPIs a exibir (vazio quando não há números).
 * @property badgeText horário HH:mm do snapshot (ou do último instante conhecido), ou
 *   [ChassisViewModel.NO_TIME].
 * @property statusLine linha de status dos estados STALE/ERROR, senão null.
 * @property plotVisible se a matriz e seus eixos/legendas desenham.
 * @property numbersHidden se KPIs & legendas NÃO exibem número (ERROR e ladrilho de atualização).
 * @property showRefresh botão de atualizar — só em STALE e ERROR.
 * @property updateTile texto do ladrilho cinza de atualização, senão null.
 * @property contentDescription descrição para tecnologias assistivas.
 */
data class ChassisView(
    val title: String,
    val subtitle: String?,
    val kpis: List<ChassisKpiView>,
    val badgeText: String,
    val statusLine: String?,
    val plotVisible: Boolean,
    val numbersHidden: Boolean,
    val showRefresh: Boolean,
    val updateTile: String?,
    val contentDescription: String,
)
