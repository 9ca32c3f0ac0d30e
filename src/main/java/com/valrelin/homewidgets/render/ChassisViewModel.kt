package com.valrelin.homewidgets.render

import com.valrelin.homewidgets.data.WidgetRenderState
import com.valrelin.homewidgets.data.WidgetSnapshot
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Constrói o [ChassisView] a partir do [WidgetSnapshot] + fuso + último instante conhecido.
 * Toda regra de negócio do chassi vive aqui; o renderer só pinta.
 */
object ChassisViewModel {

    /** Fallback do ladrilho cinza quando o snapshot não trouxe `updateMessage`. */
    const val DEFAULT_UPDATE_MESSAGE = "Atualize o app para ver este widget."

    /** Texto do horário quando não há instante conhecido. */
    const val NO_TIME = "—"

    /**
     * @param snapshot snapshot a exibir.
     * @param zone fuso local do dispositivo (rotulagem HH:mm local).
     * @param lastKnownAt último instante conhecido; alimenta `STALE` ("Atualizado …") e `ERROR`
     *   ("Sem conexão desde …") e substitui `asOf` quando ausente.
     * @param painterAvailable se a pintura do chassi está disponível. Sem ela, qualquer estado exceto
     *   `ERROR` vira o ladrilho cinza.
     */
    fun of(
        snapshot: WidgetSnapshot,
        zone: ZoneId,
        lastKnownAt: Instant?,
        painterAvailable: Boolean,
    ): ChassisView {
        // A blank subtitle becomes null, so the renderer never gets an empty line to lay out.
        val subtitle = snapshot.texts["subtitle"]?.takeIf { it.isNotBlank() }
        // The badge falls back to lastKnownAt only when asOf is null, so a snapshot's own time
        // always wins.
        val sourceAt = formatTime(snapshot.asOf ?: lastKnownAt, zone)

        // Ladrilho cinza — estado UPDATE_APP, ou sem pintura disponível (exceto ERROR): sem número nem plot.
        if (
            snapshot.state == WidgetRenderState.UPDATE_APP ||
            (!painterAvailable && snapshot.state != WidgetRenderState.ERROR)
        ) {
            val msg = snapshot.updateMessage?.takeIf { it.isNotBlank() } ?: DEFAULT_UPDATE_MESSAGE
            return ChassisView(
                title = snapshot.title, subtitle = subtitle, kpis = emptyList(),
                badgeText = sourceAt, statusLine = null,
                plotVisible = false, numbersHidden = true,
                showRefresh = false, updateTile = msg,
                contentDescription = "${snapshot.title}. $msg",
            )
        }

        return when (snapshot.state) {
            WidgetRenderState.ERROR -> {
                // Unlike the badge, the ERROR line uses only lastKnownAt and ignores asOf; with no
                // instant it drops "desde" rather than printing the NO_TIME dash.
                val since = formatTime(lastKnownAt, zone)
                val line = if (lastKnownAt != null) "Sem conexão desde $since" else "Sem conexão"
                ChassisView(
                    title = snapshot.title, subtitle = subtitle, kpis = emptyList(),
                    badgeText = sourceAt, statusLine = line,
                    plotVisible = false, numbersHidden = true, showRefresh = true, updateTile = null,
                    contentDescription = "${snapshot.title}. $line",
                )
            }
            // STALE = último valor bom ainda exibido, com linha "Atualizado HH:mm" e botão de atualizar.
            WidgetRenderState.STALE -> {
                // If both asOf and lastKnownAt are null, the status reads "Atualizado —".
                val since = formatTime(snapshot.asOf ?: lastKnownAt, zone)
                ChassisView(
                    title = snapshot.title, subtitle = subtitle,
                    kpis = snapshot.kpis.map { ChassisKpiView(it.role, it.text) },
                    badgeText = sourceAt, statusLine = "Atualizado $since",
                    plotVisible = true, numbersHidden = false, showRefresh = true, updateTile = null,
                    contentDescription = describe(snapshot, "atualizado às $since"),
                )
            }
            // Demais estados são frescos: números e plot visíveis, sem linha de status.
            else -> ChassisView(
                title = snapshot.title, subtitle = subtitle,
                kpis = snapshot.kpis.map { ChassisKpiView(it.role, it.text) },
                badgeText = sourceAt, statusLine = null,
                plotVisible = true, numbersHidden = false, showRefresh = false, updateTile = null,
                contentDescription = describe(snapshot, "às $sourceAt"),
            )
        }
    }

    /** Descrição do card para tecnologias assistivas: título, o 1º KPI e o estado temporal. */
    private fun describe(s: WidgetSnapshot, whenText: String): String {
        // Only the first KPI is spoken, to keep the description short; with no KPIs the title
        // stands alone, e.g. "Vendas (às 14:05)".
        val lead = s.kpis.firstOrNull()?.text
        val core = if (lead != null) "${s.title}: $lead" else s.title
        return "$core ($whenText)"
    }

    /**
     * HH is the 24-hour clock, so 2 p.m. shows as "14:00" with no AM/PM marker.
     */
    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    private fun formatTime(instant: Instant?, zone: ZoneId): String =
        instant?.atZone(zone)?.format(HHMM) ?: NO_TIME
}
