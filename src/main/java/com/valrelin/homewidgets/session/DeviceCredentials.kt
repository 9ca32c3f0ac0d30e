package com.valrelin.homewidgets.session

/**
 * The device credential: the short-lived `accessToken` plus the `refreshPayload` object that is posted
 * verbatim to refresh it.
 *
 * Persisted as one JSON blob through [SessionStore] (see [DeviceSessionManager]).
 */
data class DeviceCredentials(
    val accessToken: String,
    val refreshPayloadJson: String,
)
