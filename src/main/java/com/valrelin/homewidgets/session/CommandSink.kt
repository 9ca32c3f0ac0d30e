package com.valrelin.homewidgets.session

/**
 * Receives a heartbeat `pendingCommand` the app should act on.
 *
 * `wipe`/`disable` never reach here — [DeviceSessionManager] routes them to [UnpairSink] instead. Every other
 * command string is passed through unchanged, so the command set is not enumerated by this interface.
 */
fun interface CommandSink {
    /**
     * Runs while the manager lock is held; it must not call back into the manager from another
     * thread.
     */
    fun onCommand(type: String)
}
