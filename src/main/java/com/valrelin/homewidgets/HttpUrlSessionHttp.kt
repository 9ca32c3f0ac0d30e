/*
 * Posts a JSON body to a session endpoint and returns the status and any body as an HttpReply.
 * Sending goes through replyAfter, so an IOException while writing still yields the status the
 * server gave. Other failures, such as a malformed URL, become status -1 with no body.
 */
package com.valrelin.homewidgets

import com.valrelin.homewidgets.session.HttpReply
import com.valrelin.homewidgets.session.SessionHttp

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * A [SessionHttp] backed by [HttpURLConnection]. Posts a JSON body (optionally with a Bearer)
 * and surfaces the raw status + body. Exceptions are mapped to `status = -1`.
 */
class HttpUrlSessionHttp(
    private val connectTimeoutMs: Int = 8000,
    private val readTimeoutMs: Int = 8000,
) : SessionHttp {

    override fun postJson(url: String, bearer: String?, body: String): HttpReply {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                if (bearer != null) {
                    setRequestProperty("Authorization", "Bearer $bearer")
                }
            }
            // The writer is closed inside the lambda, so the body is flushed before replyAfter
            // reads the status.
            val reply = conn.replyAfter {
                OutputStreamWriter(it.outputStream, Charsets.UTF_8).use { writer -> writer.write(body) }
            }
            HttpReply(reply.status, reply.body)
        } catch (e: Exception) {
            HttpReply(-1, null)
        } finally {
            // This runs on success and failure alike, after the body has been read.
            conn?.disconnect()
        }
    }
}
