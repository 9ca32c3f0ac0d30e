package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.session.UnpairSink
import java.time.Instant

/**
 * Android [UnpairSink]: records the unpair reason and time, wipes the stored session,
 * and signals the live handler via [SessionSignals.onUnpair] if one is registered.
 */
class AndroidUnpairSink(context: Context) : UnpairSink {
  private val app = context.applicationContext

  override fun onUnpair(reason: String) {
    // Reason and time are stored before the wipe and the signal, so read() still reports the
    // unpair if no handler is registered or the handler throws.
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("reason", reason)
      .putString("at", Instant.now().toString())
      .apply()
    EncryptedSessionStore(app).clear()
    // A throwing handler is swallowed; the session is already wiped by this point.
    runCatching { SessionSignals.onUnpair?.invoke(reason) }
  }

  companion object {
    private const val PREFS = "home_widgets_unpair"

    /** Read a pending unpair (reason + iso timestamp) without clearing, or null. */
    fun read(context: Context): Pair<String, String>? {
      val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val reason = prefs.getString("reason", null) ?: return null
      // A missing timestamp reads as ""; only a missing reason means no pending unpair.
      return reason to (prefs.getString("at", "") ?: "")
    }

    /**
     * Connects [handler] to [SessionSignals.onUnpair] with the recorded unpair time, or with null
     * disconnects it, so later unpairs wait for [read].
     */
    fun set(context: Context, handler: ((reason: String, at: String) -> Unit)?) {
      val app = context.applicationContext
      SessionSignals.onUnpair = handler?.let { h -> { reason -> h(reason, read(app)?.second ?: "") } }
    }

    fun clear(context: Context) {
      // Removes both keys, so read() returns null afterwards.
      context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
  }
}
