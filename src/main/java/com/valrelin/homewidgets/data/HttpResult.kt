package com.valrelin.homewidgets.data

/**
 * Minimal HTTP result: status code and optional response body.
 */
data class HttpResult(val status: Int, val body: String?)
