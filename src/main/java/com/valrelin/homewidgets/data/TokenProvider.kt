package com.valrelin.homewidgets.data

/**
 * Supplies the bearer token for outbound calls.
 */
interface TokenProvider {
    /** The current bearer token, or null when not authenticated. */
    fun currentToken(): String?

    /**
     * Re-fetches the token (e.g. after a 401). Return the new token, or null if
     * the session is unrecoverable. The client retries exactly once with this.
     */
    fun refreshToken(): String?
}
