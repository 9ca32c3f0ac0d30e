package com.valrelin.homewidgets

/**
 * Callbacks the host app can set: [onCommand] receives command payloads, [onUnpair] is invoked
 * on an unpair.
 */
object SessionSignals {
    /**
     * Volatile so a callback set on one thread is seen by callers on another.
     */
    @Volatile var onCommand: ((String) -> Unit)? = null
    @Volatile var onUnpair: ((String) -> Unit)? = null
}
