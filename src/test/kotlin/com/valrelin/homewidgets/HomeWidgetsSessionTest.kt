/*
 * Robolectric tests that drive the HomeWidgets module through ModuleHarness calls against a local
 * BackendStub, checking how a device session is deposited, stored, refreshed and ended. Each test
 * starts from setUp, which installs the keystore provider, starts the backend, loads the module
 * and configures its identity, in that order, before any session call is made. Background work
 * goes through TestWorkManager, whose start callback parks each Runnable in a queue so a test can
 * run a worker's body on its own thread. Results come back as maps, and events the module emits
 * are read from host.events as name-to-payload pairs.
 */
package com.valrelin.homewidgets

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStub
import stubs.keystore.AndroidKeyStoreProvider
import testing.ModuleHarness
import testing.TestWorkManager
import testing.ModuleHarness.Companion.awaitTrue

@RunWith(RobolectricTestRunner::class)
class HomeWidgetsSessionTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Every module call goes through this harness; its events list keeps what the module emitted, in
   * order, so last() is the most recent event.
   */
  private val host = ModuleHarness(app)
  private lateinit var workManager: TestWorkManager
  /**
   * The TestWorkManager callback adds work here instead of running it; only
   * scheduledWorkerRefreshesAndBeatsAgainstTheBackend takes and runs an entry.
   */
  private val started = LinkedBlockingQueue<Runnable>()
  /**
   * Deposit payload shared by the tests: the "pending" access token is not a three-part token, and
   * the tests expect the first heartbeat with it to be rejected and refreshed; the "s3cret" marker
   * is searched for on disk.
   */
  private val paired = mapOf("accessToken" to "pending", "refreshPayload" to mapOf("deviceId" to "dev-1", "secret" to "s3cret-dev-1"))

  @Before
  fun setUp() {
    // Installed first, before the module is loaded and before any call that stores an encrypted
    // credential.
    AndroidKeyStoreProvider.install()
    // The work WorkManager starts waits in [started].
    workManager = TestWorkManager(app) { started.add(it) }
    // BackendStub.start returns the port; the same URL serves as both publicBaseUrl and the
    // device-api service in identity().
    val url = "http://127.0.0.1:${BackendStub.start()}"
    host.load(HomeWidgetsModule())
    host.call("HomeWidgets.configureIdentity", identity(url))
  }

  @After
  fun tearDown() {
    // Tear-down order: quiesce work, post OnDestroy to the module's holder, then stop the backend.
    workManager.quiesce()
    host.holder("HomeWidgets").post("OnDestroy")
    BackendStub.stop()
  }

  /**
   * Looks up the single unique work name the module schedules; get() blocks until WorkManager
   * answers.
   */
  private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("home-widgets-device-session").get()

  @Test
  fun depositSessionStoresTheCredentialEncryptedAndSchedulesTheWorker() {
    // An empty refreshPayload is rejected with invalid-credentials, and no token is stored.
    assertEquals("invalid-credentials", host.call("HomeWidgets.depositSession", mapOf("refreshPayload" to mapOf<String, Any>()))["code"])
    assertNull(host.call("HomeWidgets.sessionToken")["token"])

    assertEquals(true, host.call("HomeWidgets.depositSession", paired)["ok"])
    assertEquals("pending", host.call("HomeWidgets.sessionToken")["token"])
    // At least one entry of the unique work is not cancelled, so the worker is scheduled after a
    // good deposit.
    assertTrue(work().any { it.state != WorkInfo.State.CANCELLED })
    val stored = File(app.dataDir, "shared_prefs/home_widgets_device_session.xml")
    // Every stored preference value, as text, and the raw XML file if it exists, must lack the
    // plain secret.
    app.getSharedPreferences("home_widgets_device_session", 0).all.values.forEach { assertFalse("$it".contains("s3cret")) }
    assertFalse(stored.exists() && stored.readText().contains("s3cret"))
  }

  @Test
  fun heartbeatRefreshesARejectedTokenAndDeliversCommands() {
    host.call("HomeWidgets.depositSession", paired)
    // With the deposited "pending" token, the next refresh is due in 840,000 ms, that is 14
    // minutes.
    assertEquals(840_000L, host.call("HomeWidgets.nextRefreshDelayMs")["delayMs"])
    BackendStub.queueCommand("print-test")

    // The stale token gets 401: the session signs in again with its refresh payload and replays.
    assertEquals(mapOf("ok" to true, "command" to "print-test"), host.call("HomeWidgets.runHeartbeat"))
    assertEquals("onCommand" to mapOf("command" to "print-test"), host.events.last())
    val token = host.call("HomeWidgets.sessionToken")["token"] as String
    // The refreshed token has three dot-separated segments.
    assertEquals(3, token.split(".").size)
    // After the refresh, the delay lies within a 10-second window between 530,000 and 540,000 ms,
    // about 9 minutes.
    assertTrue(host.call("HomeWidgets.nextRefreshDelayMs")["delayMs"] as Long in 530_000L..540_000L)

    // The next refresh is due before the worker's next run, 15 minutes away: it refreshes now.
    assertEquals(mapOf("ok" to true, "command" to null, "refreshed" to true), host.call("HomeWidgets.refreshNow"))
  }

  @Test
  fun wipeUnpairsWithAnEventOrASignalThatWaitsForTheApp() {
    host.call("HomeWidgets.depositSession", paired)
    BackendStub.queueCommand("wipe")
    // A queued wipe command ends the heartbeat with code unpaired, emits onUnpair with reason wipe
    // and clears the token.
    assertEquals("unpaired", host.call("HomeWidgets.runHeartbeat")["code"])
    assertEquals("onUnpair", host.events.last().first)
    assertEquals("wipe", host.events.last().second!!["reason"])
    assertNull(host.call("HomeWidgets.sessionToken")["token"])
    // The unpair reason stays pending until clearUnpair is called, even after
    // consumePendingSignals has read it.
    assertEquals("wipe", host.call("HomeWidgets.consumePendingSignals")["unpairReason"])
    host.call("HomeWidgets.clearUnpair")
    assertNull(host.call("HomeWidgets.consumePendingSignals")["unpairReason"])

    // With the app closed no event is sent: the command waits for consumePendingSignals.
    host.call("HomeWidgets.depositSession", paired)
    // Posting OnDestroy stands for the app being closed.
    host.holder("HomeWidgets").post("OnDestroy")
    BackendStub.queueCommand("sync-now")
    val before = host.events.size
    assertEquals(true, host.call("HomeWidgets.refreshNow")["ok"])
    assertEquals(before, host.events.size)
    assertEquals(listOf("sync-now"), host.call("HomeWidgets.consumePendingSignals")["commands"])
    // consumePendingSignals drains the command list, so a second call returns an empty list.
    assertEquals(emptyList<String>(), host.call("HomeWidgets.consumePendingSignals")["commands"])
  }

  @Test
  fun revokedDeviceAndForceUnpairEndTheSession() {
    // The device is revoked before the deposit, so the refresh after the heartbeat's 401 fails as
    // well.
    BackendStub.revoke("dev-1")
    host.call("HomeWidgets.depositSession", paired)
    assertEquals(mapOf("ok" to false, "code" to "unpaired", "message" to "heartbeat-401-refresh-rejected"), host.call("HomeWidgets.runHeartbeat"))
    assertEquals("device-refresh-rejected-401", host.events.last().second!!["reason"])

    host.call("HomeWidgets.depositSession", paired)
    // forceUnpair records the given reason and clears the token.
    assertEquals(mapOf("ok" to true), host.call("HomeWidgets.forceUnpair", "user"))
    assertEquals("user", host.call("HomeWidgets.consumePendingSignals")["unpairReason"])
    assertNull(host.call("HomeWidgets.sessionToken")["token"])
    // Every entry of the unique work must be cancelled; all{} is also true when no entry exists.
    assertTrue(work().all { it.state == WorkInfo.State.CANCELLED })
  }

  @Test
  fun scheduledWorkerRefreshesAndBeatsAgainstTheBackend() {
    BackendStub.queueCommand("from-worker")
    host.call("HomeWidgets.depositSession", paired)
    // WorkManager starts the periodic job's first period at once; its doWork runs here.
    awaitTrue { started.isNotEmpty() }
    // take() returns the Runnable parked by TestWorkManager; run() executes the worker's body on
    // the test thread.
    started.take().run()
    assertEquals("onCommand" to mapOf("command" to "from-worker"), host.events.last())
    assertEquals(3, (host.call("HomeWidgets.sessionToken")["token"] as String).split(".").size)
  }

  companion object {
    /**
     * Identity map shared with HomeWidgetsWidgetTest; both publicBaseUrl and the device-api
     * service point at the stub.
     */
    fun identity(url: String) = mapOf(
      "tenantId" to "t-demo", "themeId" to "aurora", "layoutId" to "home",
      "publicBaseUrl" to url, "services" to mapOf("device-api" to url),
    )
  }
}
