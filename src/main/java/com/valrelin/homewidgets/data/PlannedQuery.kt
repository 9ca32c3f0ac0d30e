package com.valrelin.homewidgets.data

/**
 * A single planned query: its params resolved and the proxy path built from the service, path and
 * resolved params.
 */
data class PlannedQuery(
    val queryId: String,
    val serviceId: String,
    val kind: String,
    /** The query's path, as defined. */
    val path: String,
    /** Resolved query params. */
    val query: Map<String, String>,
    /** Response shape from the vocabulary for this kind and query; null when none is defined. */
    val responseShape: String?,
    val select: Map<String, String>,
    /** Path the host resolves to a full URL and calls. */
    val proxyPath: String,
)
