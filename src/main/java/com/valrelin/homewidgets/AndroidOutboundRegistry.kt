package com.valrelin.homewidgets

import android.content.Context

/**
 * Registers the Android outbound side of the device session: the process-wide manager is built
 * with [AndroidUnpairSink] and [AndroidCommandSink] as its sinks, so an unpair or command raised
 * by any caller (module, worker, widget) reaches [SessionSignals] or waits in their queues.
 */
internal object AndroidOutboundRegistry {
  fun register(context: Context) {
    // Building the process-wide session is the whole effect; the returned instance is unused.
    DeviceSession.get(context)
  }
}
