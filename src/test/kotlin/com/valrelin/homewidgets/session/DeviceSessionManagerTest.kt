/*
 * Checks DeviceSessionManager against an in-memory SessionStore and a scripted SessionHttp, with
 * the unpair and command callbacks appending to lists and the clock fixed at now. Every request is
 * recorded as URL, bearer and body, then answered by the next queued HttpReply, so each test
 * queues its replies before the call that uses them. When nothing is queued, removeFirst throws,
 * so any extra request fails the test.
 */
package com.valrelin.homewidgets.session

import com.valrelin.homewidgets.session.HeartbeatResult.*
import com.valrelin.homewidgets.session.RefreshResult.*
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test

class DeviceSessionManagerTest {
    private var stored: String? = null
    private val posts = mutableListOf<Triple<String, String?, String>>()
    private val replies = ArrayDeque<HttpReply>()
    private val unpairs = mutableListOf<String>(); private val commands = mutableListOf<String>()
    private val now = 1_700_000_000_000L
    private val store = object : SessionStore {
        override fun readCredentials() = stored
        override fun writeCredentials(json: String) { stored = json }
        override fun clear() { stored = null }
    }
    private val http = object : SessionHttp {
        override fun postJson(url: String, bearer: String?, body: String): HttpReply {
            posts += Triple(url, bearer, body); return replies.removeFirst()
        }
    }
    /**
     * As heartbeat401RefreshesAndReplaysOnce asserts, refreshes go to "L" with no bearer and
     * heartbeats go to "B" with the current access token.
     */
    private val mgr = DeviceSessionManager(store, http, SessionEndpoints("L", "B"), { unpairs += it }, { commands += it }, { now })

    private fun pair(token: String = "t0") =
        assertTrue(mgr.depositCredentials("""{"accessToken":"$token","refreshPayload":{"rt":"r0"}}"""))
    private fun reply(vararg s: Int, body: String? = null) = s.forEach { replies.add(HttpReply(it, body)) }
    private fun token(t: String) = reply(200, body = """{"accessToken":"$t"}""")
    /**
     * Only the middle part matters here: base64url JSON claims without padding, between fixed
     * first and last parts.
     */
    private fun jwt(claims: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"

    @Test
    fun depositRejectsDocumentWithoutAccessToken() {
        for (bad in listOf("{}", """{"accessToken":""}""", "not json")) assertFalse(bad, mgr.depositCredentials(bad))
        assertNull(stored)
        pair("t0")
        assertEquals("t0", mgr.deviceToken())
    }

    @Test
    fun nextRefreshDelayIsJwtExpMinusSkewFlooredOrFallback() {
        pair(jwt("""{"exp":${now / 1000 + 120}}"""))
        // The expected values fit a 60 s skew: 120 s left gives 60 000 ms, while 30 s left gives
        // −30 s, which is raised to the 5 000 ms floor below.
        assertEquals(60_000L, mgr.nextRefreshDelayMs())
        pair(jwt("""{"exp":${now / 1000 + 30}}"""))
        assertEquals(5_000L, mgr.nextRefreshDelayMs())
        pair(jwt("""{"sub":"d1"}"""))
        // A token with no exp claim takes the 840 000 ms fallback.
        assertEquals(840_000L, mgr.nextRefreshDelayMs())
    }

    @Test
    fun refreshPersistsTokenAndKeepsOldPayloadWhenReplyHasNone() {
        pair()
        token("t1")
        assertEquals(Refreshed("t1"), mgr.refreshNow())
        assertEquals(Triple("L", null, """{"rt":"r0"}"""), posts[0])
        reply(200, body = """{"accessToken":"t2","refreshPayload":{"rt":"r2"}}""")
        mgr.refreshNow()
        reply(500)
        mgr.refreshNow()
        // The second refresh still sends r0 because t1's reply had no refreshPayload, and the
        // third sends r2 taken from the second reply.
        assertEquals(listOf("r0", "r0", "r2").map { """{"rt":"$it"}""" }, posts.map { it.third })
        // The 500 left the last refreshed token in place.
        assertEquals("t2", mgr.deviceToken())
    }

    @Test
    fun refreshDefinitiveUnpairsOnlyWhenEscalatedOthersAreTransient() {
        pair()
        for (s in listOf(401, 403, 404, 410)) {
            // With false, a definitive rejection is returned but the unpair callback is not
            // called, so unpairs stays empty until the default call below.
            reply(s); assertEquals(DefinitiveRejected("device-refresh-rejected-$s"), mgr.refreshNow(false))
        }
        reply(503)
        assertEquals(Transient("refresh-http-503"), mgr.refreshNow())
        reply(200, body = "{}")
        assertEquals(Transient("refresh-missing-token"), mgr.refreshNow())
        reply(410)
        mgr.refreshNow()
        assertEquals(listOf("device-refresh-rejected-410"), unpairs)
        assertEquals(DefinitiveRejected("already-revoked"), mgr.refreshNow())
        // The four rejections, the 503, the missing token and the 410 make 7 posts; the
        // already-revoked call sent nothing.
        assertEquals(7, posts.size)
    }

    @Test
    fun heartbeatCommandGoesToSinkAndIsAcknowledgedUntilA2xx() {
        pair()
        reply(200, body = """{"pendingCommand":"sync"}""")
        assertEquals(Ok("sync"), mgr.runHeartbeat())
        reply(500)
        assertEquals(Skipped("heartbeat-http-500"), mgr.runHeartbeat())
        reply(200, 200, body = "{}")
        assertEquals(Ok(null), mgr.runHeartbeat())
        mgr.runHeartbeat()
        val ack = """{"processedCommand":"sync"}"""
        // The acknowledgement rides on each heartbeat after the command until one gets a 2xx, so
        // the failed 500 makes it repeat once.
        assertEquals(listOf("{}", ack, ack, "{}"), posts.map { it.third })
        assertEquals(listOf("sync"), commands)
    }

    @Test
    fun wipeDisable403And404UnpairAndLaterBeatsSkipUntilNewDeposit() {
        for (cmd in listOf("wipe", "disable")) {
            pair()
            reply(200, body = """{"pendingCommand":"$cmd"}""")
            assertEquals(Unpaired(cmd), mgr.runHeartbeat())
            val sent = posts.size
            // Once unpaired, a heartbeat is answered without any request until pair() deposits new
            // credentials.
            assertEquals(Skipped("revoked"), mgr.runHeartbeat())
            assertEquals(sent, posts.size)
        }
        assertEquals("{}", posts.last().third) // re-pair dropped the old acknowledgement
        for (s in listOf(403, 404)) {
            pair(); reply(s)
            assertEquals(Unpaired("heartbeat-$s"), mgr.runHeartbeat())
        }
        assertEquals(listOf("wipe", "disable", "heartbeat-403", "heartbeat-404"), unpairs)
        // Neither wipe nor disable reaches the command sink.
        assertTrue(commands.isEmpty())
    }

    @Test
    fun heartbeat401RefreshesAndReplaysOnce() {
        pair()
        reply(401); token("t1"); reply(200, body = "{}")
        assertEquals(Ok(null), mgr.runHeartbeat())
        assertEquals(listOf("B" to "t0", "L" to null, "B" to "t1"), posts.map { it.first to it.second })
        reply(401, 500)
        assertEquals(Skipped("heartbeat-401-refresh-transient"), mgr.runHeartbeat())
        reply(401); token("t2"); reply(401)
        assertEquals(Unpaired("heartbeat-401-post-refresh"), mgr.runHeartbeat())
        // Three posts for the replayed success, two for the transient refresh (which is not
        // replayed) and three for the rejected replay.
        assertEquals(8, posts.size)
        pair(); reply(401, 403)
        assertEquals(Unpaired("heartbeat-401-refresh-rejected"), mgr.runHeartbeat())
        // For the rejected refresh, the callback gets the refresh's own reason, while runHeartbeat
        // returns the heartbeat's.
        assertEquals(listOf("heartbeat-401-post-refresh", "device-refresh-rejected-403"), unpairs)
    }

    @Test
    fun forceUnpairTearsDownOnce() {
        pair()
        mgr.forceUnpair("user"); mgr.forceUnpair("again")
        // The second call is ignored, and no heartbeat is sent after it.
        assertEquals(listOf("user"), unpairs)
        assertEquals(Skipped("revoked"), mgr.runHeartbeat())
        assertTrue(posts.isEmpty())
    }
}
