package com.valrelin.homewidgets.session

import java.util.Base64

import org.json.JSONObject

/**
 * Reads claims from a JWT access token so the manager can schedule the proactive refresh against the token's
 * own `exp`. Decode-only, no signature verification. Returns null for an opaque/malformed token.
 */
internal object Jwt {

    /** The JWT `exp` claim as epoch-MILLISECONDS, or null when absent/unparseable. */
    fun expiryMs(token: String?): Long? {
        val json = decode(token) ?: return null
        if (!json.has("exp")) return null
        val exp = json.opt("exp")
        // `exp` is in seconds per the JWT standard; for example 1_700_000_000 becomes
        // 1_700_000_000_000 ms. A string `exp` yields null.
        return (exp as? Number)?.let { it.toLong() * 1_000L }
    }

    /** The JWT `sub` claim, or null. */
    fun subject(token: String?): String? {
        val json = decode(token) ?: return null
        return json.optString("sub", "").ifEmpty { null }
    }

    /** The decoded claims JSON, or null for an opaque (non-JWT) or garbled token. */
    private fun decode(token: String?): JSONObject? {
        if (token.isNullOrEmpty()) return null
        return try {
            val parts = token.split(".")
            // Only the payload segment is read; a two-part token without a signature is also
            // accepted.
            if (parts.size < 2 || parts[1].isEmpty()) return null
            // The URL decoder accepts unpadded input, so stripping the padding lets both padded
            // and unpadded segments decode.
            val payload = Base64.getUrlDecoder().decode(padless(parts[1]))
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (e: Exception) {
            null // opaque / garbled token
        }
    }

    /** Strips trailing `=` padding from a base64url segment. */
    private fun padless(value: String): String = value.trimEnd('=')
}
