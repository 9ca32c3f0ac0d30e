package com.valrelin.homewidgets

import java.io.IOException
import java.net.HttpURLConnection

/**
 * The HTTP status of this connection. If the first read throws an [IOException], the status is read
 * a second time; if that fails too, -1 is returned.
 */
fun HttpURLConnection.statusOrRecovered(): Int {
    return try {
        responseCode
    } catch (e: IOException) {
        try {
            responseCode
        } catch (e: Exception) {
            -1
        }
    }
}

/** Read the error body on an error status, or the success body on a 2xx status; null on failure. */
fun HttpURLConnection.bodyOrNull(status: Int): String? {
    return try {
        val source = (if (status in 200..299) inputStream else errorStream) ?: return null
        source.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        null
    }
}

/**
 * Run [send] on this connection, ignoring an [IOException] it throws, then return the status and body.
 */
inline fun HttpURLConnection.replyAfter(send: (HttpURLConnection) -> Unit): RawReply {
    try {
        send(this)
    } catch (e: IOException) {
        // The status read below still decides the reply.
    }
    val status = statusOrRecovered()
    return RawReply(status, bodyOrNull(status))
}
