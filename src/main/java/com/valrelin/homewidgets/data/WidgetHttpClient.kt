package com.valrelin.homewidgets.data

/** Injectable HTTP seam for fetching widget data. */
fun interface WidgetHttpClient {
    /**
     * A fun interface, so tests can pass a lambda taking the URL and bearer token.
     */
    fun get(url: String, bearer: String?): HttpResult
}
