/*
 * Turns fetch outcomes and a widget definition into a display-ready WidgetSnapshot without doing
 * any I/O. decideRenderData runs first: it picks fresh rows, cached rows still inside the stale
 * window, or an error, and its RenderData is then passed to build. build resolves each visual
 * attribute by its nature through the vocabulary and the theme. It returns early with an
 * UPDATE_APP or ERROR snapshot when needed; otherwise it sorts rows into KPIs, series points,
 * matrix cells and flow bars by column name. Every snapshot starts from baseSnapshot's empty
 * defaults, which copy then overrides.
 */
package com.valrelin.homewidgets.data

import java.time.Duration
import java.time.Instant

/**
 * Monta o [WidgetSnapshot] apresentável a partir do manifesto + dados.
 * Não faz I/O — recebe já o resultado dos fetchers e o decide (sucesso/stale/erro).
 * Não interpreta negócio financeiro: projeta colunas conhecidas (value/delta/x/y/...) genericamente.
 */
class SnapshotBuilder(
    private val vocab: WidgetVocabulary,
    private val theme: ThemeResolver,
) {

    /** Resultado de resolver fontes + cache + stale, já no formato que o builder projeta. */
    data class RenderData(
        val rows: Map<String, List<Map<String, Any?>>>,
        val asOf: Instant?,
        val state: WidgetRenderState,
        val errorReason: String?,
    )

    /**
     * Decide entre sucesso de fetch, dados em cache (stale) ou erro, dado os outcomes, o cache
     * disponível e a janela de tolerância. Centraliza a regra de stale.
     */
    fun decideRenderData(
        outcomes: Map<String, QueryOutcome>,
        cachedRows: Map<String, List<Map<String, Any?>>>?,
        cachedAsOf: Instant?,
        staleAfterMinutes: Int,
        now: Instant,
    ): RenderData {
        /**
         * An empty outcome map never counts as success, so a widget with no queries falls through
         * to the cache or to "no-data" instead of showing OK with no rows.
         */
        val allOk = outcomes.isNotEmpty() && outcomes.values.all { it is QueryOutcome.Success }
        if (allOk) {
            // The cast cannot fail here because allOk already checked that every value is a
            // Success; asOf becomes now, the fetch time.
            val rows = outcomes.mapValues { (_, o) -> (o as QueryOutcome.Success).rows }
            return RenderData(rows, now, WidgetRenderState.OK, null)
        }
        /**
         * Only the first Failure's reason is kept, in the map's iteration order; outcomes that are
         * neither Success nor Failure supply no reason.
         */
        val firstFailure = outcomes.values.filterIsInstance<QueryOutcome.Failure>().firstOrNull()
        if (cachedRows != null && cachedAsOf != null) {
            // toMinutes truncates, so with staleAfterMinutes = 30 a cache aged 30m59s counts as 30
            // and is STALE, while one aged 31m is expired; a cachedAsOf later than now gives a
            // negative age, which passes.
            val ageMin = Duration.between(cachedAsOf, now).toMinutes()
            if (ageMin <= staleAfterMinutes) {
                // Cached rows keep their own asOf so the widget shows when the data was really
                // fetched, and the failure reason travels along even though the state is STALE.
                return RenderData(cachedRows, cachedAsOf, WidgetRenderState.STALE, firstFailure?.reason)
            }
            // When a cache exists but is too old, the fetch failure reason is replaced by
            // "stale-expired".
            return RenderData(emptyMap(), null, WidgetRenderState.ERROR, "stale-expired")
        }
        /**
         * With no usable cache, the failure reason is used, or "no-data" when there is none, for
         * example when outcomes is empty.
         */
        return RenderData(emptyMap(), null, WidgetRenderState.ERROR, firstFailure?.reason ?: "no-data")
    }

    /**
     * Monta o snapshot. [gate] pode forçar UPDATE_APP; [tap] já combinado;
     * [render] vem de [decideRenderData].
     */
    fun build(
        def: WidgetDefinition,
        size: String?,
        mode: ThemeMode,
        gate: GateDecision,
        tap: PlannedTap,
        render: RenderData,
    ): WidgetSnapshot {
        // Visuals are resolved before any branching so that UPDATE_APP and ERROR snapshots still
        // carry theme colors, flags and texts.
        val visuals = resolveVisuals(def, mode)
        val resolvedTap = ResolvedTap(tap.route, tap.query)

        // The gate is checked before the render state, so an outdated app shows the update message
        // even when the data loaded fine.
        if (gate is GateDecision.UpdateApp) {
            return baseSnapshot(def, size, WidgetRenderState.UPDATE_APP, visuals, resolvedTap)
                .copy(updateMessage = "Atualize o app para ver este widget.")
        }

        // ERROR snapshots carry no rows or projections; STALE goes on to the full projection
        // below, like OK.
        if (render.state == WidgetRenderState.ERROR) {
            return baseSnapshot(def, size, WidgetRenderState.ERROR, visuals, resolvedTap)
                .copy(errorReason = render.errorReason)
        }

        // A single format from the "valueFormat" enum applies to every projected number;
        // "decimal-1" is used when the definition leaves it out or it was resolved under another
        // nature.
        val format = visuals.enums["valueFormat"] ?: "decimal-1"
        val projected = project(render.rows, format)
        // asOf and errorReason come from render, so a STALE snapshot shows cached data with the
        // cache time and the failure reason.
        return baseSnapshot(def, size, render.state, visuals, resolvedTap).copy(
            resolvedQueries = render.rows,
            kpis = projected.kpis,
            series = projected.series,
            cells = projected.cells,
            flows = projected.flows,
            asOf = render.asOf,
            errorReason = render.errorReason,
        )
    }

    // ---- atributos visuais por natureza ----

    private data class Visuals(
        val colors: Map<String, String>,
        val colorInts: Map<String, Int>,
        val flags: Map<String, Boolean>,
        val texts: Map<String, String>,
        val numbers: Map<String, Double>,
        val enums: Map<String, String>,
    )

    /**
     * Each entry of def.visual lands in exactly one of the six maps. The map is chosen by the
     * nature the vocabulary declares for that path, or by inferNature when the path is undeclared.
     */
    private fun resolveVisuals(def: WidgetDefinition, mode: ThemeMode): Visuals {
        val declared = vocab.visualNaturesFor(def.kind)
        val colors = mutableMapOf<String, String>()
        val colorInts = mutableMapOf<String, Int>()
        val flags = mutableMapOf<String, Boolean>()
        val texts = mutableMapOf<String, String>()
        val numbers = mutableMapOf<String, Double>()
        val enums = mutableMapOf<String, String>()

        for ((path, raw) in def.visual) {
            val nature = declared[path] ?: inferNature(raw)
            when (nature) {
                "token" -> {
                    val tokenString = raw as? String
                    // Tokens the theme cannot resolve are dropped entirely; a resolved string that
                    // ColorParser cannot parse still appears in colors but not in colorInts.
                    val resolved = theme.resolve(tokenString, mode)
                    if (resolved != null) {
                        colors[path] = resolved
                        ColorParser.toArgb(resolved)?.let { colorInts[path] = it }
                    }
                }
                "flag" -> flags[path] = (raw as? Boolean) ?: (raw?.toString() == "true")
                "number" -> WidgetJson.asDouble(raw)?.let { numbers[path] = it }
                "enum" -> enums[path] = raw?.toString().orEmpty()
                else -> texts[path] = raw?.toString().orEmpty()
            }
        }
        return Visuals(colors, colorInts, flags, texts, numbers, enums)
    }

    /**
     * Inference runs only for undeclared paths: true becomes a flag, 12 becomes a number, and a
     * string without the theme reference prefix becomes text rather than a token.
     */
    private fun inferNature(raw: Any?): String = when {
        raw is Boolean -> "flag"
        raw is Number -> "number"
        raw is String && raw.startsWith(vocab.themeRefPrefix()) -> "token"
        else -> "text"
    }

    // ---- projeção genérica de dados por nome de coluna conhecido ----

    private data class Projections(
        val kpis: List<WidgetKpi>,
        val series: List<WidgetSeriesPoint>,
        val cells: List<WidgetMatrixCell>,
        val flows: List<WidgetFlowBar>,
    )

    /**
     * Rows from every query are mixed into the same lists, because the query names are ignored.
     * Each row is classified by its keys alone, and a row that matches no case is dropped.
     */
    private fun project(rows: Map<String, List<Map<String, Any?>>>, valueFormat: String): Projections {
        val kpis = mutableListOf<WidgetKpi>()
        val series = mutableListOf<WidgetSeriesPoint>()
        val cells = mutableListOf<WidgetMatrixCell>()
        val flows = mutableListOf<WidgetFlowBar>()

        for (entry in rows.values) {
            for (row in entry) {
                val keys = row.keys
                when {
                    // The order of the cases matters: a row with x, y and value would also match
                    // the series and KPI cases, so the cell case must come first, and flows come
                    // before series.
                    keys.contains("x") && keys.contains("y") && keys.contains("value") ->
                        cells += toCell(row, valueFormat)
                    keys.contains("x") && keys.contains("inflow") && keys.contains("outflow") ->
                        flows += toFlow(row, valueFormat)
                    keys.contains("x") && keys.contains("y") ->
                        series += toSeriesPoint(row, valueFormat)
                    // delta becomes a KPI only alongside value; a row with delta alone matches
                    // nothing and is dropped.
                    keys.contains("value") -> {
                        kpis += toKpi("value", row["value"], valueFormat)
                        if (keys.contains("delta")) kpis += toKpi("delta", row["delta"], valueFormat)
                    }
                }
            }
        }

        // Fallback genérico: série sem coluna 'value' rende um KPI "value" somando `y`.
        // Só dispara quando não houve value/delta.
        if (kpis.isEmpty() && series.isNotEmpty()) {
            // Null y values are skipped, so y values of 2.0, null and 3.5 give a "value" KPI of
            // 5.5.
            val total = series.mapNotNull { it.y }.sum()
            kpis += toKpi("value", total, valueFormat)
        }

        return Projections(kpis, series, cells, flows)
    }

    private fun toKpi(role: String, raw: Any?, valueFormat: String): WidgetKpi {
        val v = WidgetJson.asDouble(raw)
        // v is null when raw is not numeric, and the null is still handed to PtBrFormatter for the
        // text.
        return WidgetKpi(role, v, PtBrFormatter.format(v, valueFormat))
    }

    private fun toSeriesPoint(row: Map<String, Any?>, valueFormat: String): WidgetSeriesPoint {
        // A missing x becomes an empty string, which is still passed to formatDate for the label.
        val x = row["x"]?.toString().orEmpty()
        val y = WidgetJson.asDouble(row["y"])
        return WidgetSeriesPoint(
            x = x,
            xLabel = PtBrFormatter.formatDate(x),
            y = y,
            yText = PtBrFormatter.format(y, valueFormat),
            label = row["label"]?.toString(),
        )
    }

    private fun toCell(row: Map<String, Any?>, valueFormat: String): WidgetMatrixCell {
        val value = WidgetJson.asDouble(row["value"])
        return WidgetMatrixCell(
            x = row["x"]?.toString().orEmpty(),
            y = row["y"]?.toString().orEmpty(),
            value = value,
            valueText = PtBrFormatter.format(value, valueFormat),
            label = row["label"]?.toString(),
        )
    }

    private fun toFlow(row: Map<String, Any?>, valueFormat: String): WidgetFlowBar {
        val x = row["x"]?.toString().orEmpty()
        val inflow = WidgetJson.asDouble(row["inflow"])
        val outflow = WidgetJson.asDouble(row["outflow"])
        // An explicit net column wins; otherwise net = inflow − outflow, so 100 in and 40 out give
        // 60. Net is null if either side is missing, and then netText is null too, unlike
        // inflowText and outflowText.
        val net = WidgetJson.asDouble(row["net"]) ?: if (inflow != null && outflow != null) inflow - outflow else null
        return WidgetFlowBar(
            x = x,
            xLabel = PtBrFormatter.formatDate(x),
            inflow = inflow,
            inflowText = PtBrFormatter.format(inflow, valueFormat),
            outflow = outflow,
            outflowText = PtBrFormatter.format(outflow, valueFormat),
            net = net,
            netText = net?.let { PtBrFormatter.format(it, valueFormat) },
            label = row["label"]?.toString(),
        )
    }

    /**
     * Data fields start empty, with asOf, updateMessage and errorReason set to null; each caller
     * overrides only what its state supplies through copy.
     */
    private fun baseSnapshot(
        def: WidgetDefinition,
        size: String?,
        state: WidgetRenderState,
        v: Visuals,
        tap: ResolvedTap,
    ) = WidgetSnapshot(
        widgetId = def.id,
        kind = def.kind,
        title = def.title,
        size = size,
        state = state,
        colors = v.colors,
        colorInts = v.colorInts,
        flags = v.flags,
        texts = v.texts,
        numbers = v.numbers,
        enums = v.enums,
        resolvedQueries = emptyMap(),
        kpis = emptyList(),
        series = emptyList(),
        cells = emptyList(),
        flows = emptyList(),
        asOf = null,
        tap = tap,
        updateMessage = null,
        errorReason = null,
    )
}
