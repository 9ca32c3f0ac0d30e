package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.session.CommandSink

/**
 * Android [CommandSink]: if a live handler is registered via [SessionSignals.onCommand]
 * the command fires into it; otherwise it is queued so it can be drained on the next
 * foreground launch.
 */
class AndroidCommandSink(context: Context) : CommandSink {
  private val app = context.applicationContext

  override fun onCommand(type: String) {
    // If the handler throws, the command is queued as though no handler were registered.
    val live = runCatching {
      val cb = SessionSignals.onCommand
      cb?.invoke(type)
      cb != null
    }.getOrDefault(false)
    if (!live) {
      // Queue for drain-on-foreground (newline-joined).
      val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val existing = prefs.getString(KEY, "") ?: ""
      // Entries are newline-separated, so a type containing a newline comes back from drain as
      // several commands.
      val next = if (existing.isEmpty()) type else "$existing\n$type"
      prefs.edit().putString(KEY, next).apply()
    }
  }

  companion object {
    private const val PREFS = "home_widgets_pending_commands"
    private const val KEY = "pending"

    /**
     * Connects [handler] to [SessionSignals.onCommand], or with null disconnects it, so later
     * commands are queued for [drain]. Commands already queued stay queued.
     */
    @Suppress("UNUSED_PARAMETER")
    fun set(context: Context, handler: ((command: String) -> Unit)?) {
      SessionSignals.onCommand = handler
    }

    /** Take and clear the queued commands, oldest first. */
    fun drain(context: Context): List<String> {
      val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val raw = prefs.getString(KEY, "") ?: ""
      // The write is skipped when nothing is queued.
      if (raw.isNotEmpty()) prefs.edit().remove(KEY).apply()
      // Blank entries are dropped, so an empty or whitespace-only type is never returned.
      return raw.split("\n").filter { it.isNotBlank() }
    }
  }
}
