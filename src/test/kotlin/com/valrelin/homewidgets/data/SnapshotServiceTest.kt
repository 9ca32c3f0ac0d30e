/*
 * Unit tests for SnapshotBuilder, WidgetSnapshotService and WidgetConfigSync, backed by an
 * in-memory WidgetStore and a canned HTTP client. One shared log records tenant switches,
 * definition and token writes, token refreshes and each GET with its token. The order of those
 * entries is asserted to prove the sequence of calls. Every service is built over a fixed clock,
 * so the ages that decide OK, STALE and ERROR are exact.
 */
package com.valrelin.homewidgets.data

import com.valrelin.homewidgets.data.ThemeMode.LIGHT
import com.valrelin.homewidgets.data.WidgetRenderState.*
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset.UTC
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class SnapshotServiceTest {
    private val vocab = WidgetVocabulary.parse(File("src/main/assets/widget-vocabulary.json").readText())
    private val id = WidgetIdentity("t1", "aurora", "home", "https://p", emptyMap())
    private val key = TenantScope.keyOf(id)
    private val t0 = Instant.parse("2024-03-14T12:00:00Z")
    private val log = mutableListOf<String>()
    /**
     * Definitions are keyed by tenant, while snapshots are keyed only by widget id.
     */
    private val defs = HashMap<String, String>(); private val snaps = HashMap<String, String>()
    private val store = object : WidgetStore {
        override fun currentTenantKey(): String? = null
        override fun switchTenant(tenantKey: String) { log += "switch $tenantKey" }
        override fun readDefinitions(tenantKey: String) = defs[tenantKey]
        override fun writeDefinitions(tenantKey: String, json: String) { log += "defs"; defs[tenantKey] = json }
        override fun readSnapshot(tenantKey: String, widgetId: String) = snaps[widgetId]
        override fun writeSnapshot(tenantKey: String, widgetId: String, json: String) { snaps[widgetId] = json }
        override fun readTokens(tenantKey: String): String? = null
        override fun writeTokens(tenantKey: String, json: String) { log += "tokens" }
    }
    private val tokens = object : TokenProvider {
        override fun currentToken() = "old"
        override fun refreshToken(): String? { log += "refresh"; return "new" }
    }
    /**
     * Logs each request as "GET <url> <token>" before delegating to the responder.
     */
    private fun http(respond: (String, String?) -> HttpResult) = WidgetHttpClient { u, b -> log += "GET $u $b"; respond(u, b) }
    /**
     * Builds a fresh service over the shared store, with its clock fixed at the given instant in
     * UTC.
     */
    private fun svc(at: Instant, res: HttpResult) = WidgetSnapshotService(vocab, store, http { _, _ -> res }, tokens, Clock.fixed(at, UTC), UTC)
    private val builder = SnapshotBuilder(vocab, ThemeResolver(DesignTokens(JSONObject())))
    /**
     * Widget w has a 30-minute stale window and one kpi query; future needs minVocab 4 and alien
     * uses kind pie, and the gate test expects both to go to UPDATE_APP.
     */
    private val bundle = """{"widgets":[{"id":"w","kind":"kpi-series","staleAfterMinutes":30,
        "queries":[{"id":"kpi","path":"/k","select":{"value":"value"}}]},
        {"id":"future","kind":"kpi-series","minVocab":4,"queries":[{"id":"kpi","path":"/k"}]},
        {"id":"alien","kind":"pie","queries":[{"id":"kpi","path":"/k"}]}]}"""

    @Test
    fun decideRenderDataOkStaleWithinWindowOrError() {
        val ok = QueryOutcome.Success(listOf(mapOf("value" to 1)))
        val mixed = mapOf("kpi" to ok, "s" to QueryOutcome.Failure("db-down", 500))
        val cache = mapOf("kpi" to listOf(mapOf<String, Any?>("value" to 9)))
        // The cache, when present, is stamped at t0 and judged at t0 + ageSec against a 30-minute
        // window.
        fun decide(o: Map<String, QueryOutcome>, c: Map<String, List<Map<String, Any?>>>?, ageSec: Long) =
            builder.decideRenderData(o, c, c?.let { t0 }, 30, t0.plusSeconds(ageSec)).let { listOf(it.state, it.rows, it.asOf, it.errorReason) }
        // When every query succeeds, the result is OK with the live rows, stamped with the current
        // time (t0 + 60 s).
        assertEquals(listOf(OK, mapOf("kpi" to ok.rows), t0.plusSeconds(60), null), decide(mapOf("kpi" to ok), cache, 60))
        // One failing query is enough to fall back to the whole cache: at 30 min 59 s the result
        // is STALE, asOf t0, with the failure's reason.
        assertEquals(listOf(STALE, cache, t0, "db-down"), decide(mixed, cache, 30 * 60 + 59))
        // At 31 minutes the cache has expired: ERROR, no rows, reason stale-expired.
        assertEquals(listOf(ERROR, emptyMap<String, Any>(), null, "stale-expired"), decide(mixed, cache, 31 * 60))
        // With no cache at all, the query's own failure reason is reported.
        assertEquals("db-down", decide(mixed, null, 0)[3])
    }

    @Test
    fun buildProjectsRowsWithValueFormat() {
        fun build(format: String, vararg rows: Map<String, Any?>) = builder.build(
            WidgetDefinition("w", "kpi-series", "W", emptyList(), emptyList(), mapOf("valueFormat" to format),
                30, null, WidgetTap("", emptyMap()), null),
            "2x2", LIGHT, GateDecision.Paint, PlannedTap("/r", emptyMap()),
            SnapshotBuilder.RenderData(mapOf("q" to rows.toList()), t0, OK, null),
        )
        val kpi = build("currency-brl", mapOf("value" to 1234.5, "delta" to -2))
        // currency-brl: 1234.5 gives "R$ 1.234,50" and a delta of -2 gives "-R$ 2,00".
        assertEquals(listOf("R$ 1.234,50", "-R$ 2,00"), kpi.kpis.map { it.text })
        val series = build("integer", mapOf("x" to "2024-03-14", "y" to 10), mapOf("x" to "2024-03-15", "y" to 5.4))
        // Date x values are shown as dd/MM, and integer format rounds 5.4 to 5.
        assertEquals(listOf("14/03" to "10", "15/03" to "5"), series.series.map { it.xLabel to it.yText })
        // With no value field, the KPI is the sum of the series: 10 + 5.4 = 15.4, shown as 15.
        assertEquals(listOf("value" to "15"), series.kpis.map { it.role to it.text }) // sum fallback
        assertEquals(WidgetMatrixCell("9", "seg", 3.0, "3", null), build("integer", mapOf("x" to "9", "y" to "seg", "value" to 3)).cells.single())
        val flow = build("compact", mapOf("x" to "w1", "inflow" to 3000, "outflow" to 1500)).flows.single()
        // compact: 3000 gives "3 mil" and 1500 gives "1,5 mil"; net = 3000 - 1500 = 1500.
        assertEquals(listOf("3 mil", "1,5 mil", "1,5 mil"), listOf(flow.inflowText, flow.outflowText, flow.netText))
        assertEquals(1500.0, flow.net!!, 0.0)
    }

    @Test
    fun gateSendsOverVersionOrUnknownKindToUpdateAppWithoutHttp() {
        defs[key] = bundle
        val s = svc(t0, HttpResult(200, "{}"))
        val states = listOf("future", "alien").map { s.snapshot(id, it, "2x2", LIGHT).state }
        assertEquals(listOf(UPDATE_APP, UPDATE_APP), states)
        // The gate answers before any HTTP call or cache write: both the log and snaps stay empty.
        assertTrue(log.isEmpty() && snaps.isEmpty())
    }

    @Test
    fun onlyLiveSuccessWritesLastGoodCacheThatLaterRendersReuse() {
        defs[key] = bundle
        val down = HttpResult(500, """{"error":"db-down"}""")
        // Each call builds a new service, but snaps lives in the test, so the cache carries over
        // between calls.
        fun show(at: Instant, res: HttpResult = down, cached: Boolean = false) = svc(at, res).let {
            if (cached) it.cachedSnapshot(id, "w", null, LIGHT) else it.snapshot(id, "w", null, LIGHT)
        }.let { listOf(it.state, it.asOf, it.errorReason, it.kpis.map { k -> k.raw }) }
        // A failure with no cache gives ERROR and writes nothing.
        assertEquals(listOf(ERROR, null, "db-down", emptyList<Double>()), show(t0))
        assertTrue(snaps.isEmpty())
        // A live success at t0 writes the last-good cache.
        assertEquals(listOf(OK, t0, null, listOf(42.0)), show(t0, HttpResult(200, """{"measures":{"value":42}}""")))
        val later = t0.plusSeconds(600)
        // Ten minutes later a failure renders the cached 42 as STALE, asOf t0.
        assertEquals(listOf(STALE, t0, "db-down", listOf(42.0)), show(later))
        val calls = log.size
        // cachedSnapshot reads only the cache, so it reports STALE with no error reason.
        assertEquals(listOf(STALE, t0, null, listOf(42.0)), show(later, cached = true))
        assertEquals("stale-expired", show(t0.plusSeconds(31 * 60), cached = true)[2])
        assertEquals(calls, log.size) // cachedSnapshot never fetches
    }

    @Test
    fun configSyncSwitchesTenantFirstStoresBundleAndRetriesOnce401() {
        val aurora = File("stubs/backend/widgets-aurora-home.json").readText()
        // The old token always gets 401; after a refresh, the widgets URL (ending in home) returns
        // the aurora bundle and design tokens get "{}".
        val h = http { u, b -> if (b == "old") HttpResult(401, null) else HttpResult(200, if (u.endsWith("home")) aurora else "{}") }
        assertEquals(SyncResult(true, 3, null), WidgetConfigSync(h, store, tokens).sync(id))
        val w = "https://p/__service/config-manager/api/widgets/aurora/home"
        val t = "https://p/__service/config-manager/api/design-tokens/aurora"
        // The tenant switch comes first; each GET is refreshed and retried once after 401, and the
        // bundle is stored before design tokens are fetched.
        assertEquals(listOf("switch $key", "GET $w old", "refresh", "GET $w new", "defs", "GET $t old", "refresh", "GET $t new", "tokens"), log)
        assertEquals(aurora, defs[key])

        // A widgets failure, 500 or a 401 that persists after retry, ends the sync before design
        // tokens are fetched, and nothing is stored.
        for ((res, error) in listOf(HttpResult(500, "{}") to "widgets: http-500", HttpResult(401, null) to "widgets: http-401")) {
            log.clear()
            assertEquals(SyncResult(false, null, error), WidgetConfigSync(http { _, _ -> res }, store, tokens).sync(id))
            assertEquals("switch $key", log.first())
            assertTrue("defs" !in log && "tokens" !in log)
        }
        // The log now holds only the last case, the persistent 401: two GETs.
        assertEquals(2, log.count { it.startsWith("GET") }) // 401: one refresh, one retry
    }
}
