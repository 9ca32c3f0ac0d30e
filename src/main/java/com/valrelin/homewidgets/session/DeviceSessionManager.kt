package com.valrelin.homewidgets.session

import org.json.JSONObject

/**
 * The device-token lifecycle, built on injected seams (storage, HTTP, endpoints, unpair/command sinks, clock)
 * so the decisions can be tested without a framework:
 *
 *   - refresh re-posts the stored refresh payload to [SessionEndpoints.deviceLoginUrl]; a 401/403/404/410
 *     is definitive and (when escalated) unpairs the device;
 *   - refresh is scheduled from the access token's JWT `exp` minus a clock-skew margin;
 *   - the heartbeat carries the last processed pendingCommand;
 *   - `wipe`/`disable` commands tear the session down via [UnpairSink]; other commands go to [CommandSink].
 *
 * STORAGE: the whole credential (access token + refresh payload) is persisted as one JSON blob in the single
 * [SessionStore], so access token and refresh payload are always written together.
 *
 * THREAD-SAFETY: the mutating entry points (deposit, refresh, heartbeat, unpair) are `@Synchronized` on the
 * manager, so a credential read-modify-write is never interleaved with another one.
 */
class DeviceSessionManager(
    private val store: SessionStore,
    private val http: SessionHttp,
    private val endpoints: SessionEndpoints,
    private val unpairSink: UnpairSink,
    private val commandSink: CommandSink,
    private val clock: SessionClock = SessionClock { System.currentTimeMillis() },
    /** Refresh this many ms BEFORE the access token's `exp`, so a token never expires mid-request (clock-skew guard). */
    private val skewMs: Long = 60_000,
    /** The floor on a refresh delay — a token whose `exp` is already inside the skew window must not drive a hot loop. */
    private val minDelayMs: Long = 5_000,
    /** Delay before retrying after a transient refresh failure. */
    private val retryDelayMs: Long = 30_000,
    /** The access-token lifetime assumed when the token has no readable JWT `exp`. */
    private val fallbackTtlMs: Long = 900_000,
) {

    /** The last pendingCommand acted on; sent back with the next heartbeat. */
    @Volatile
    private var lastProcessedCommand: String? = null

    /** Set once the session is torn down; refresh and heartbeat no-op until a fresh credential is deposited. */
    @Volatile
    private var revoked: Boolean = false

    /** Refresh rejections that mean the credential is dead ⇒ revoke + unpair. */
    private val definitiveStatuses = setOf(401, 403, 404, 410)

    /** Pending commands that tear the session down instead of reaching [commandSink]. */
    private val unpairCommands = setOf("wipe", "disable")

    /**
     * Stores a freshly paired credential. Returns false when [rawJson] has no usable `accessToken`.
     * A new credential re-arms the session: the revocation flag is cleared.
     */
    @Synchronized
    fun depositCredentials(rawJson: String): Boolean {
        val c = parse(rawJson) ?: return false
        // The incoming credential replaces the stored one whole; nothing from a previous pairing
        // is merged in.
        persist(c)
        revoked = false
        // Cleared so the first heartbeat of the new session sends `{}` rather than acknowledging a
        // command from the old one.
        lastProcessedCommand = null // a fresh credential is a fresh session — drop any stale processed-command marker
        return true
    }

    /** The CURRENT device token, or null when no pairing has landed. */
    fun deviceToken(): String? = load()?.accessToken

    /** Alias of [deviceToken]. */
    fun sessionToken(): String? = deviceToken()

    /**
     * Delay (ms) until the next proactive refresh: the token's JWT `exp` minus [skewMs], floored at
     * [minDelayMs]. When there is no token or no readable `exp`, the expiry is assumed to be [fallbackTtlMs]
     * from now.
     */
    fun nextRefreshDelayMs(): Long {
        val t = deviceToken()
        val now = clock.nowMs()
        // With no token, or an opaque one, this reduces to fallbackTtlMs - skewMs, so 900_000 -
        // 60_000 = 840_000 ms with the defaults.
        val expMs = Jwt.expiryMs(t) ?: (now + fallbackTtlMs)
        // Example: exp 120_000 ms ahead gives 60_000; exp 30_000 ms ahead gives -30_000, floored
        // to 5_000; an already expired token is also floored to 5_000.
        return (expMs - skewMs - now).coerceAtLeast(minDelayMs)
    }

    /**
     * Refresh the device token by re-POSTing the stored refresh payload to [SessionEndpoints.deviceLoginUrl]
     * (a 2xx hands back a new access token and optionally a new refresh payload, both persisted).
     * A 401/403/404/410 is [RefreshResult.DefinitiveRejected]; any other failure is [RefreshResult.Transient].
     *
     * [escalateDefinitive] gates only the consequences of a definitive rejection: setting the revocation flag
     * and firing [unpairSink].
     */
    @Synchronized
    fun refreshNow(escalateDefinitive: Boolean = true): RefreshResult {
        // The reason string differs from a fresh rejection, so callers can tell a repeat call from
        // the first one that escalated.
        if (revoked) return RefreshResult.DefinitiveRejected("already-revoked") // terminal until re-pair — don't re-refresh the dead session
        val creds = load() ?: return RefreshResult.NoCredential
        // No bearer token is sent, because the refresh payload alone authenticates and the access
        // token may already be expired.
        val reply = http.postJson(endpoints.deviceLoginUrl, bearer = null, body = creds.refreshPayloadJson)
        return when {
            reply.status in definitiveStatuses -> {
                val reason = "device-refresh-rejected-${reply.status}"
                // Without escalation the revoked flag stays clear, so a later escalating call can
                // still unpair.
                if (escalateDefinitive) { revoked = true; unpairSink.onUnpair(reason) }
                RefreshResult.DefinitiveRejected(reason)
            }
            // A 2xx without a body falls to the else branch and is reported as Transient.
            reply.status in 200..299 && reply.body != null -> {
                val access = extractAccessToken(reply.body)
                    ?: return RefreshResult.Transient("refresh-missing-token")
                // An absent refresh payload keeps the previous one; access token and payload are
                // still written together as one blob.
                persist(DeviceCredentials(access, extractRefreshPayload(reply.body) ?: creds.refreshPayloadJson))
                RefreshResult.Refreshed(access)
            }
            else -> RefreshResult.Transient("refresh-http-${reply.status}")
        }
    }

    /**
     * Heartbeat: POST to [SessionEndpoints.heartbeatUrl] with the CURRENT device token + the last processed
     * pendingCommand, then act on the reply. `wipe`/`disable` ⇒ tear the session down via [unpairSink]; any
     * other pending command goes to [commandSink]. A 403/404 unpairs; a 401 runs a refresh and replays the
     * heartbeat once, unpairing if the replay is still rejected. Any other non-2xx reply ⇒ skipped.
     */
    @Synchronized
    fun runHeartbeat(): HeartbeatResult {
        if (revoked) return HeartbeatResult.Skipped("revoked") // torn down — no wasted heartbeat POST on a dead session; re-pair re-arms
        // The token is read before the revoked check can change, so the first beat runs with the
        // stored credential.
        var token = deviceToken() ?: return HeartbeatResult.Skipped("no-token")
        var reply = beat(token)
        if (reply.status !in 200..299) {
            when (reply.status) {
                403, 404 -> {
                    // The server no longer knows this device — tear the session down.
                    val reason = "heartbeat-${reply.status}"
                    revoked = true; unpairSink.onUnpair(reason)
                    return HeartbeatResult.Unpaired(reason)
                }
                401 -> {
                    // This re-entrant call is allowed because the lock is held by this same
                    // thread, so no other refresh can interleave.
                    val refreshed = refreshNow(escalateDefinitive = true)
                    if (refreshed !is RefreshResult.Refreshed) {
                        // A DEFINITIVE refresh rejection was already escalated by refreshNow (it set `revoked` + fired unpairSink),
                        // so surface that as `Unpaired`; a TRANSIENT refresh failure ⇒ `Skipped` (retry next cycle).
                        return if (revoked) HeartbeatResult.Unpaired("heartbeat-401-refresh-rejected")
                        else HeartbeatResult.Skipped("heartbeat-401-refresh-transient")
                    }
                    token = refreshed.accessToken
                    // lastProcessedCommand is still the old value, so the replay acknowledges the
                    // same command as the failed beat.
                    reply = beat(token) // replay ONCE with the fresh token + the same lastProcessedCommand
                    if (reply.status !in 200..299) {
                        // Unlike the first attempt, a 401 counts as terminal here, because a token
                        // that was just refreshed cannot fix it.
                        if (reply.status == 401 || reply.status == 403 || reply.status == 404) {
                            val reason = "heartbeat-${reply.status}-post-refresh"
                            revoked = true; unpairSink.onUnpair(reason)
                            return HeartbeatResult.Unpaired(reason)
                        }
                        return HeartbeatResult.Skipped("heartbeat-http-${reply.status}-post-refresh")
                    }
                }
                else -> return HeartbeatResult.Skipped("heartbeat-http-${reply.status}")
            }
        }

        // Cleared only after a 2xx, so a failed beat resends the acknowledgement on the next
        // cycle.
        lastProcessedCommand = null // a 2xx completes the prior command
        val cmd = parsePendingCommand(reply.body)
        if (cmd != null) {
            when (cmd) {
                in unpairCommands -> {
                    // The command is recorded, but the revoked flag stops further heartbeats, so
                    // it is only sent after re-pairing clears it again.
                    revoked = true; unpairSink.onUnpair(cmd); lastProcessedCommand = cmd
                    return HeartbeatResult.Unpaired(cmd)
                }
                else -> {
                    // lastProcessedCommand is set only after the sink returns, so a throwing sink
                    // leaves the command unacknowledged.
                    commandSink.onCommand(cmd)
                    lastProcessedCommand = cmd
                }
            }
        }
        return HeartbeatResult.Ok(cmd)
    }

    /** POST the heartbeat carrying the last processed pendingCommand (`{}` when there is none). */
    private fun beat(token: String): HttpReply {
        val processed = lastProcessedCommand
        val body = if (processed == null) "{}"
        else """{"processedCommand":${JSONObject.quote(processed)}}"""
        return http.postJson(endpoints.heartbeatUrl, token, body)
    }

    /** Tear the session down once. */
    @Synchronized
    fun forceUnpair(reason: String) {
        if (revoked) return // already unpaired — one teardown, not one per call
        revoked = true
        // The sink runs while the manager lock is held, so it must not block on another thread
        // that is waiting for this manager.
        unpairSink.onUnpair(reason)
    }

    /** The CURRENT device token, or `null` when unpaired. */
    fun widgetToken(): String? = sessionToken()

    /** A synchronous refresh that never escalates to unpair; on success the NEW access token, else `null`. */
    fun widgetRefresh(): String? = when (refreshNow(escalateDefinitive = false)) {
        is RefreshResult.Refreshed -> deviceToken()
        else -> null
    }

    /**
     * Exchanges the CURRENT device token for a token with [scope] at [SessionEndpoints.tokenExchangeUrl].
     * A `null` exchange URL returns the current device token instead. Returns `null` when there is no device
     * token or the exchange fails.
     */
    fun exchangeToken(scope: String): String? {
        // This runs unsynchronized and never refreshes; an expired device token is sent to the
        // exchange as it stands.
        val url = endpoints.tokenExchangeUrl ?: return deviceToken()
        val cur = deviceToken() ?: return null
        val reply = http.postJson(url, cur, """{"scope":${JSONObject.quote(scope)}}""")
        return if (reply.status in 200..299 && reply.body != null) extractAccessToken(reply.body) else null
    }

    private fun load(): DeviceCredentials? = store.readCredentials()?.let { parse(it) }

    private fun persist(c: DeviceCredentials) {
        // JSONObject(refreshPayloadJson) throws if the payload isn't an object; parse always
        // yields an object string, as does a successful refresh.
        val json = JSONObject().put("accessToken", c.accessToken).put("refreshPayload", JSONObject(c.refreshPayloadJson))
        store.writeCredentials(json.toString())
    }

    /** Parses `{ "accessToken":"…", "refreshPayload":{…} }`. A missing `refreshPayload` becomes `{}`; a missing/empty `accessToken` or invalid JSON yields `null`. */
    private fun parse(rawJson: String): DeviceCredentials? = try {
        val obj = JSONObject(rawJson)
        val access = obj.optString("accessToken", "")
        // An empty token is treated the same as a missing one, so it is never stored.
        if (access.isEmpty()) null
        else DeviceCredentials(access, obj.optJSONObject("refreshPayload")?.toString() ?: "{}")
    } catch (e: Exception) { null }

    private fun extractAccessToken(body: String): String? = try {
        JSONObject(body).optString("accessToken", "").ifEmpty { null }
    } catch (e: Exception) { null }

    /** The rotated refresh payload from a refresh reply, or `null` when absent (the caller then keeps the prior payload). */
    private fun extractRefreshPayload(body: String): String? = try {
        JSONObject(body).optJSONObject("refreshPayload")?.toString()
    } catch (e: Exception) { null }

    private fun parsePendingCommand(body: String?): String? {
        if (body == null) return null
        return try {
            // An empty pendingCommand counts as no command, so it never reaches either sink.
            JSONObject(body).optString("pendingCommand", "").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }
}
