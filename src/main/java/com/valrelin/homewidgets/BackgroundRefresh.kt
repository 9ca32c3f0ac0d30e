package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.session.RefreshResult
import expo.modules.kotlin.Promise
import java.util.concurrent.TimeUnit

/**
 * The headless refresh the background worker runs: refresh the session when the next refresh is
 * due soon, then send a heartbeat.
 */
internal object BackgroundRefresh {

  // Refresh first when the next refresh is due within this many ms: before the worker's next
  // periodic run.
  private val NEAR_EXP_MS = TimeUnit.MINUTES.toMillis(DeviceSessionWorker.PERIOD_MINUTES)

  /** Runs the refresh once and tells what happened, in the module's answer shape. */
  fun runOnce(context: Context): Map<String, Any?> {
    val session = DeviceSession.get(context)
    // A delay of zero or less, already overdue, also counts as near.
    val nearExp = session.nextRefreshDelayMs() <= NEAR_EXP_MS
    // When no refresh is due, refresh stays null and `refreshed` is reported false.
    val refresh = if (nearExp) session.refreshNow(escalateDefinitive = true) else null
    if (refresh is RefreshResult.DefinitiveRejected) {
      // The session was definitively rejected; skip the heartbeat.
      return mapOf("ok" to false, "code" to "unpaired", "message" to refresh.reason)
    }
    // The heartbeat's answer plus a `refreshed` flag.
    return Repainter.heartbeatAnswer(session.runHeartbeat()) + ("refreshed" to (refresh is RefreshResult.Refreshed))
  }

  /** `refreshNow`: the same refresh, now; always resolves [promise]. */
  fun run(context: Context, promise: Promise) {
    promise.resolve(try {
      runOnce(context)
    } catch (e: Exception) {
      // Any exception becomes an error answer, so the promise is never left pending.
      mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
    })
  }
}
