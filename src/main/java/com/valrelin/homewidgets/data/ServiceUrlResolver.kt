package com.valrelin.homewidgets.data

import java.net.URLEncoder

/**
 * Builds backend URLs. Calls go through the portal origin's
 * `/__service/<name>/…` proxy.
 */
class ServiceUrlResolver(private val identity: WidgetIdentity) {

    /** The `/__service/<segment>` path segment for a logical service. */
    private fun segment(serviceId: String): String =
        identity.services[serviceId]?.takeIf { it.isNotBlank() } ?: serviceId

    /** Root-relative proxy path for a logical service + path (+ query). */
    fun proxyPath(serviceId: String, path: String, query: Map<String, String>): String {
        // A path given without a leading slash gets one, so "api/x" and "/api/x" build the same
        // URL.
        val p = if (path.startsWith("/")) path else "/$path"
        return "/__service/${segment(serviceId)}$p${encodeQuery(query)}"
    }

    /** Absolute URL = public portal base + proxy path. */
    fun absolute(serviceId: String, path: String, query: Map<String, String>): String =
        identity.publicBaseUrl.trimEnd('/') + proxyPath(serviceId, path, query)

    /**
     * An empty map gives no "?" at all, so the URL ends at the path.
     */
    private fun encodeQuery(query: Map<String, String>): String {
        if (query.isEmpty()) return ""
        // Entries are joined in the map's own iteration order.
        return "?" + query.entries.joinToString("&") { (k, v) ->
            "${enc(k)}=${enc(v)}"
        }
    }

    /**
     * Form encoding: a space becomes "+", and "&" and "=" inside keys or values are escaped, so
     * they cannot split pairs.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
