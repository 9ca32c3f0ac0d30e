package com.valrelin.homewidgets.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs planned queries: one GET per planned query, with each response row
 * mapped to field ids via the query's `select`. Formatting is paint-time
 * work.
 */
class DataFetcher(
    private val http: WidgetHttpClient,
    private val tokenProvider: TokenProvider,
    private val urls: ServiceUrlResolver,
    private val vocab: WidgetVocabulary,
) {

    fun fetch(planned: List<PlannedQuery>): Map<String, QueryOutcome> {
        val out = mutableMapOf<String, QueryOutcome>()
        // Queries run one after another; a later entry with the same queryId replaces an earlier
        // outcome.
        for (p in planned) out[p.queryId] = fetchOne(p)
        return out
    }

    private fun fetchOne(p: PlannedQuery): QueryOutcome {
        val url = urls.absolute(p.serviceId, p.path, p.query)
        var res = http.get(url, tokenProvider.currentToken())
        // Only the first 401 triggers a refresh; a null fresh token leaves the original 401 in
        // place, which then fails as unauthorized.
        if (res.status == 401) {
            // Refresh the token once and retry a single time.
            val fresh = tokenProvider.refreshToken()
            if (fresh != null) res = http.get(url, fresh)
            if (res.status == 401) {
                return QueryOutcome.Failure("unauthorized", res.status)
            }
        }
        // A 2xx response without a body counts as a failure, not an empty result.
        if (res.status !in 200..299 || res.body == null) {
            return QueryOutcome.Failure(errorMessage(res), res.status)
        }
        val shape = p.responseShape ?: return QueryOutcome.Failure(
            "unknown-response-shape", res.status
        )
        // Malformed JSON or a non-object row surfaces as a Failure carrying the HTTP status
        // instead of escaping fetch.
        return try {
            parse(res.body, shape, p.select)
        } catch (e: Exception) {
            QueryOutcome.Failure("parse-error: ${e.message ?: e.javaClass.simpleName}", res.status)
        }
    }

    private fun parse(body: String, shape: String, select: Map<String, String>): QueryOutcome {
        val sig = vocab.rowsAtFor(shape) ?: return QueryOutcome.Failure(
            "unknown-response-shape", 200
        )
        val root = JSONObject(body)
        // A shape without rowsAt treats the whole document as a single row; a missing array gives
        // zero rows.
        val rows: List<Map<String, Any?>> = if (sig.rowsAt == null) {
            listOf(flatten(root))
        } else {
            val arr = root.optJSONArray(sig.rowsAt) ?: JSONArray()
            (0 until arr.length()).map { flatten(arr.getJSONObject(it)) }
        }
        return QueryOutcome.Success(rows.map { applySelect(it, select) })
    }

    // Merges the content of each nested object named by the vocabulary's
    // flatten keys into one flat row; all other keys of the row are ignored.
    private fun flatten(row: JSONObject): Map<String, Any?> {
        val flat = mutableMapOf<String, Any?>()
        // When two flatten keys share an inner key, the later key in the vocabulary's order wins.
        for (key in vocab.rowFlattenFrom()) {
            val nested = row.optJSONObject(key) ?: continue
            val it = nested.keys()
            while (it.hasNext()) {
                val k = it.next()
                flat[k] = WidgetJson.normalize(nested.get(k))
            }
        }
        return flat
    }

    private fun applySelect(flat: Map<String, Any?>, select: Map<String, String>): Map<String, Any?> {
        val row = mutableMapOf<String, Any?>()
        for ((fieldId, source) in select) {
            // Missing source fields map to null.
            row[fieldId] = flat[source]
        }
        return row
    }

    private fun errorMessage(res: HttpResult): String {
        // A negative status marks a request that never got an HTTP response.
        if (res.status < 0) return "network-error"
        val body = res.body ?: return "http-${res.status}"
        return try {
            // The body's error key is used when present; otherwise, or on non-JSON bodies, the
            // message falls back to the status.
            JSONObject(body).optString(vocab.errorBodyKey(), "http-${res.status}")
        } catch (e: Exception) {
            "http-${res.status}"
        }
    }
}
