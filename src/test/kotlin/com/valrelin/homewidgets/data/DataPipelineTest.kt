/*
 * Plain JUnit tests of the data pipeline: QueryPlanner turns a widget definition into planned
 * queries, and DataFetcher runs them through a lambda HTTP client. The client records each URL and
 * the token it was called with, and the TokenProvider counts refreshes. These shared records
 * persist across fetches within a test, so later assertions count both fetches. The real
 * vocabulary asset is loaded from the working directory, so the tests must run from the module
 * root.
 */
package com.valrelin.homewidgets.data

import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Test

class DataPipelineTest {
    private val vocab = WidgetVocabulary.parse(File("src/main/assets/widget-vocabulary.json").readText())
    /**
     * Base URL with a trailing slash; the planner's service "sales" maps to "sales-api".
     */
    private val urls = ServiceUrlResolver(WidgetIdentity("t", "a", "h", "https://p.example/", mapOf("sales" to "sales-api")))
    /**
     * Each entry is a URL paired with the token the fetcher sent.
     */
    private val calls = mutableListOf<Pair<String, String?>>()
    private var refreshes = 0
    private val tokens = object : TokenProvider {
        override fun currentToken() = "old"
        override fun refreshToken(): String? { refreshes++; return "new" }
    }

    /**
     * A new DataFetcher is built on each call, but calls and refreshes keep accumulating.
     */
    private fun fetch(plan: List<PlannedQuery>, respond: (String, String?) -> HttpResult) =
        DataFetcher({ u, b -> calls += u to b; respond(u, b) }, tokens, urls, vocab).fetch(plan)
    /**
     * Minimal plan: service sales, kind kpi-series, path "/<id>", no params.
     */
    private fun plan(id: String, shape: String?, select: Map<String, String> = emptyMap()) =
        PlannedQuery(id, "sales", "kpi-series", "/$id", emptyMap(), shape, select, "")

    @Test
    fun plannedQueryResolvesParamsAndMacrosIntoEncodedServiceUrl() {
        // 2024-03-15T02:00Z is still Thursday 2024-03-14 in São Paulo.
        val zone = ZoneId.of("America/Sao_Paulo")
        // Local date is 2024-03-14: $today-6d gives 03-08, $month-start gives 03-01, and
        // $month-end-1M gives 2024-02-29, a leap day.
        val macros = DateMacros(Clock.fixed(Instant.parse("2024-03-15T02:00:00Z"), zone), zone, vocab)
        val params = linkedMapOf<String, Any?>(
            "from" to "\$today-6d", "ms" to "\$month-start", "me" to "\$month-end-1M", "bad" to "\$today-6q",
            "unk" to "\$nope", "ch" to "\$param.channel", "miss" to "\$param.gone", "n" to 7, "lit" to "a b&c",
        )
        val def = WidgetDefinition("w", "kpi-series", "W", emptyList(), listOf(WidgetQuery("series", "sales", "api/d", params, emptyMap())),
            emptyMap(), 30, null, WidgetTap("", emptyMap()), null)
        val p = QueryPlanner(vocab, macros, urls).plan(def, mapOf("channel" to "store")).single()
        // Expected query string: a bad unit (q) and an unknown macro pass through literally with $
        // encoded as %24, a missing $param becomes empty, 7 stays 7, and "a b&c" is form-encoded.
        val qs = "?from=2024-03-08&ms=2024-03-01&me=2024-02-29&bad=%24today-6q&unk=%24nope&ch=store&miss=&n=7&lit=a+b%26c"
        assertEquals("/__service/sales-api/api/d$qs", p.proxyPath)
        // With no shape given in the query, the planned shape is rows.
        assertEquals("rows", p.responseShape)
        fetch(listOf(p)) { _, _ -> HttpResult(200, "{}") }
        // The base URL's trailing slash and the proxy path's leading slash join as one.
        assertEquals("https://p.example/__service/sales-api/api/d$qs", calls.single().first)
        // A service missing from the map is used under its own name.
        assertEquals("/__service/x/y", urls.proxyPath("x", "/y", emptyMap())) // unmapped service
    }

    @Test
    fun unauthorizedRefreshesOnceAndRetriesOnce() {
        // Only the refreshed token "new" succeeds: the call with old gets 401, one refresh
        // follows, and the retry with new gets 200.
        val ok = fetch(listOf(plan("k", "single", mapOf("v" to "value")))) { _, b ->
            if (b == "new") HttpResult(200, """{"measures":{"value":1}}""") else HttpResult(401, null)
        }
        assertEquals(QueryOutcome.Success(listOf(mapOf("v" to 1))), ok["k"])
        assertEquals(listOf("old", "new"), calls.map { it.second })
        // When the retry also gets 401, the outcome is unauthorized with status 401; across the
        // two fetches this makes 4 calls and 2 refreshes.
        val denied = fetch(listOf(plan("k", "single"))) { _, _ -> HttpResult(401, null) }
        assertEquals(QueryOutcome.Failure("unauthorized", 401), denied["k"])
        assertEquals(4 to 2, calls.size to refreshes)
    }

    @Test
    fun rowsAreFlattenedFromDimsAndMeasuresAndMappedThroughSelect() {
        // dims and measures are flattened into one row, but "extra" is not, so select's note maps
        // to null; a null measure stays null.
        val body = """{"rows":[{"dims":{"day":"d1"},"measures":{"rev":10.5},"extra":{"note":"x"}},
            {"dims":{"day":"d2"},"measures":{"rev":null}}]}"""
        val out = fetch(listOf(plan("s", "rows", mapOf("x" to "day", "y" to "rev", "label" to "note")))) { _, _ -> HttpResult(200, body) }
        val rows = listOf(mapOf("x" to "d1", "y" to 10.5, "label" to null), mapOf("x" to "d2", "y" to null, "label" to null))
        assertEquals(QueryOutcome.Success(rows), out["s"])
    }

    @Test
    fun failuresCarryBodyErrorStatusOrShapeReason() {
        val replies = mapOf(
            "a" to HttpResult(500, """{"error":"db-down"}"""), "b" to HttpResult(502, "<html>"),
            "d" to HttpResult(200, "{}"), "e" to HttpResult(200, "{}"),
        )
        // Replies are chosen by the last path segment, which is the plan id.
        val out = fetch(listOf(plan("a", "rows"), plan("b", "rows"), plan("d", null), plan("e", "tabular"))) { u, _ ->
            replies.getValue(u.substringAfterLast('/'))
        }
        // In plan order: an error field in the body becomes the reason, a non-JSON 502 becomes
        // http-502, and a null or unknown shape becomes unknown-response-shape even on 200.
        assertEquals(
            listOf("db-down" to 500, "http-502" to 502, "unknown-response-shape" to 200, "unknown-response-shape" to 200),
            out.values.map { (it as QueryOutcome.Failure).let { f -> f.reason to f.status } },
        )
    }
}
