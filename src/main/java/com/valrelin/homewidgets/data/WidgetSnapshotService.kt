package com.valrelin.homewidgets.data

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Host-side snapshot provider. Joins the definition sync
 * ([WidgetConfigSync]) to the query engine ([DataFetcher]) and the
 * builder ([SnapshotBuilder]), owns the offline reads (definition
 * bundle / cached query rows from the local store), and applies version
 * precedence ([PrecedenceGate]) so no data is fetched for an
 * over-version widget.
 */
class WidgetSnapshotService(
    private val vocab: WidgetVocabulary,
    private val store: WidgetStore,
    private val http: WidgetHttpClient,
    private val tokenProvider: TokenProvider,
    private val clock: Clock,
    private val zone: ZoneId,
) {
    private val gate = PrecedenceGate(vocab)

    /** Sync the definition bundle for this user+tenant. */
    fun sync(identity: WidgetIdentity): SyncResult =
        WidgetConfigSync(http, store, tokenProvider).sync(identity)

    /** Offline: read the cached definition bundle — no network. Null
     *  when none was ever synced or it cannot be parsed. */
    fun cachedBundle(identity: WidgetIdentity): WidgetBundle? {
        val json = store.readDefinitions(TenantScope.keyOf(identity)) ?: return null
        // A corrupt stored bundle reads as absent rather than throwing, so callers see the same
        // result as a never-synced tenant.
        return runCatching { WidgetJson.parseBundle(json) }.getOrNull()
    }

    /** Host-facing list of widget keys for the current tenant. */
    fun widgetIds(identity: WidgetIdentity): List<String> =
        cachedBundle(identity)?.widgets?.map { it.id } ?: emptyList()

    /** Builds the resolved snapshot for [widgetId] at size+theme.
     *  Fetches live data; the render decision may fall back to the
     *  last-good cached rows, and a successful fetch refreshes that cache.
     */
    fun snapshot(
        identity: WidgetIdentity,
        widgetId: String,
        size: String?,
        mode: ThemeMode,
        paramValues: Map<String, Any?> = emptyMap(),
    ): WidgetSnapshot {
        val tenantKey = TenantScope.keyOf(identity)
        val bundle = cachedBundle(identity)
            ?: return errorSnapshot(widgetId, "no-config")
        // The first definition with a matching id wins; later duplicates are ignored.
        val definition = bundle.widgets.firstOrNull { it.id == widgetId }
            ?: return errorSnapshot(widgetId, "unknown-widget")
        val resolver = ThemeResolver(loadTokens(tenantKey), vocab.themeRefPrefix())
        val builder = SnapshotBuilder(vocab, resolver)
        val macros = DateMacros(clock, zone, vocab)
        val urls = ServiceUrlResolver(identity)
        val planner = QueryPlanner(vocab, macros, urls)

        val tapAction = planner.planTap(definition, paramValues)
        // The gate runs before any planning or fetch, so an over-version widget never reaches the
        // network; the tap action is planned first because the UpdateApp snapshot still needs it.
        val decision = gate.evaluate(definition, bundle.vocabularyVersion)
        if (decision is GateDecision.UpdateApp) {
            // over-version consumed nothing (no query plan, no fetch)
            return builder.build(
                definition, size, mode, decision, tapAction,
                SnapshotBuilder.RenderData(emptyMap(), null, WidgetRenderState.UPDATE_APP, null),
            )
        }

        // Plans and fetch come only after the gate returned something other than UpdateApp.
        val plans = planner.plan(definition, paramValues)
        val fetched = DataFetcher(http, tokenProvider, urls, vocab).fetch(plans)
        // Cached rows are read even after a fresh fetch so the builder can fall back to last-good
        // data when the fetch yields nothing usable.
        val cached = readCachedRows(tenantKey, widgetId)
        val data = builder.decideRenderData(
            outcomes = fetched,
            cachedRows = cached?.first,
            cachedAsOf = cached?.second,
            staleAfterMinutes = definition.staleAfterMinutes,
            now = clock.instant(),
        )
        val snapshot = builder.build(definition, size, mode, decision, tapAction, data)
        // Persist only a genuine live fetch's rows (the last-good cache).
        if (data.state == WidgetRenderState.OK) {
            // Only OK rows overwrite the last-good cache, so a failed or stale render never
            // replaces older good data; a null asOf falls back to the current clock time.
            writeCachedRows(tenantKey, widgetId, data.rows, data.asOf ?: clock.instant())
        }
        return snapshot
    }

    /**
     * Render a widget with no network — last-known cached rows only.
     * Over-version still short-circuits to UpdateApp before any cache
     * read. Uses the same size/theme/tap surface as [snapshot].
     */
    fun cachedSnapshot(
        identity: WidgetIdentity,
        widgetId: String,
        size: String?,
        mode: ThemeMode,
        paramValues: Map<String, Any?> = emptyMap(),
    ): WidgetSnapshot {
        val tenantKey = TenantScope.keyOf(identity)
        val bundle = cachedBundle(identity)
            ?: return errorSnapshot(widgetId, "no-config")
        val definition = bundle.widgets.firstOrNull { it.id == widgetId }
            ?: return errorSnapshot(widgetId, "unknown-widget")
        val builder = SnapshotBuilder(vocab, ThemeResolver(loadTokens(tenantKey), vocab.themeRefPrefix()))
        val macros = DateMacros(clock, zone, vocab)
        val tapAction = QueryPlanner(vocab, macros, ServiceUrlResolver(identity))
            .planTap(definition, paramValues)
        val decision = gate.evaluate(definition, bundle.vocabularyVersion)
        if (decision is GateDecision.UpdateApp) {
            // Over-version short-circuits before any cache read.
            return builder.build(
                definition, size, mode, decision, tapAction,
                SnapshotBuilder.RenderData(emptyMap(), null, WidgetRenderState.UPDATE_APP, null),
            )
        }
        // A missing or unreadable cache entry arrives as null rows and null as-of, leaving the
        // builder to choose the render state.
        val cached = readCachedRows(tenantKey, widgetId)
        // No fetch: decide from the cached rows only.
        val data = builder.decideRenderData(
            outcomes = emptyMap(),
            cachedRows = cached?.first,
            cachedAsOf = cached?.second,
            staleAfterMinutes = definition.staleAfterMinutes,
            now = clock.instant(),
        )
        return builder.build(definition, size, mode, decision, tapAction, data)
    }

    /** Build snapshots for every widget kind in the bundle, each at its
     *  first declared size. */
    fun snapshotAll(
        identity: WidgetIdentity,
        mode: ThemeMode,
    ): List<WidgetSnapshot> {
        // With no bundle the result is an empty list, not error snapshots; a widget with no sizes
        // is built with a null size.
        val bundle = cachedBundle(identity) ?: return emptyList()
        // Each widget goes through the live path, so one call may fetch once per widget and may
        // rewrite each widget's cache.
        return bundle.widgets.map { widget ->
            snapshot(identity, widget.id, widget.sizes.firstOrNull(), mode)
        }
    }

    /** The last-good cached data timestamp, for host "last refreshed"
     *  display. */
    fun lastKnownAt(identity: WidgetIdentity, widgetId: String): Instant? =
        readCachedRows(TenantScope.keyOf(identity), widgetId)?.second

    /** Tenant design tokens, or an empty token set when none are stored
     *  or they cannot be parsed. */
    private fun loadTokens(tenantKey: String): DesignTokens =
        store.readTokens(tenantKey)?.let {
            // Unparseable tokens fall back to an empty token set, so rendering continues without
            // tenant theming.
            runCatching { DesignTokens.parse(it) }.getOrNull()
        } ?: DesignTokens(JSONObject())

    private fun readCachedRows(
        tenantKey: String,
        widgetId: String,
    ): Pair<Map<String, List<Map<String, Any?>>>, Instant>? {
        val json = store.readSnapshot(tenantKey, widgetId) ?: return null
        // Any malformed field (missing asOf or queries, non-array query, non-object row) makes the
        // whole entry read as null.
        return runCatching {
            val root = JSONObject(json)
            // asOf is stored as epoch milliseconds; for example, 1000 maps back to one second
            // after the epoch.
            val asOf = Instant.ofEpochMilli(root.getLong("asOf"))
            val queriesJson = root.getJSONObject("queries")
            val rows = mutableMapOf<String, List<Map<String, Any?>>>()
            val keys = queriesJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val arr = queriesJson.getJSONArray(key)
                rows[key] = (0 until arr.length()).map { i ->
                    WidgetJson.toScalarMap(arr.getJSONObject(i))
                }
            }
            rows to asOf
        }.getOrNull()
    }

    private fun writeCachedRows(
        tenantKey: String,
        widgetId: String,
        rows: Map<String, List<Map<String, Any?>>>,
        asOf: Instant,
    ) {
        val queriesJson = JSONObject()
        rows.forEach { (key, list) ->
            val arr = JSONArray()
            list.forEach { row ->
                arr.put(JSONObject().apply {
                    // Null values are written as JSON null so the key survives the round trip
                    // instead of being dropped.
                    row.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
                })
            }
            queriesJson.put(key, arr)
        }
        val root = JSONObject()
        root.put("asOf", asOf.toEpochMilli())
        root.put("queries", queriesJson)
        store.writeSnapshot(tenantKey, widgetId, root.toString())
    }

    /**
     * Error snapshots carry empty text, empty maps and lists, and the reason string, so hosts can
     * render something without branching on null.
     */
    private fun errorSnapshot(widgetId: String, reason: String) = WidgetSnapshot(
        widgetId,
        "",
        "",
        null,
        WidgetRenderState.ERROR,
        emptyMap(),
        emptyMap(),
        emptyMap(),
        emptyMap(),
        emptyMap(),
        emptyMap(),
        emptyMap(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        null,
        ResolvedTap("", emptyMap()),
        null,
        reason,
    )
}
