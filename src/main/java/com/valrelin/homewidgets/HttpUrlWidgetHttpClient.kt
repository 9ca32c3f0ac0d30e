/*
 * Issues a GET that asks for JSON and adds a bearer Authorization header when a token is given,
 * then folds the outcome into an HttpResult. The status is read first and passed to the body read.
 * The connection is disconnected whether or not reading succeeds, and any exception becomes status
 * -1 with a null body.
 */
package com.valrelin.homewidgets

import com.valrelin.homewidgets.data.HttpResult
import com.valrelin.homewidgets.data.WidgetHttpClient
import java.net.HttpURLConnection
import java.net.URL

/**
 * [WidgetHttpClient] over [HttpURLConnection] with fixed timeouts. Any failure while opening or
 * reading the connection maps to a `-1` status with no body.
 */
class HttpUrlWidgetHttpClient(
    private val connectTimeoutMs: Int = 8000,
    private val readTimeoutMs: Int = 8000,
) : WidgetHttpClient {

    override fun get(url: String, bearer: String?): HttpResult = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            val status = conn.statusOrRecovered()
            HttpResult(status, conn.bodyOrNull(status))
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        HttpResult(-1, null)
    }
}
