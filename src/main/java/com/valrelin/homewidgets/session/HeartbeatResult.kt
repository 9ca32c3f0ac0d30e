package com.valrelin.homewidgets.session

/** The action the heartbeat cycle took. */
sealed class HeartbeatResult {
    /** Heartbeat recorded; [command] is the pendingCommand (if any) acted on. */
    data class Ok(val command: String?) : HeartbeatResult()

    /** Revoked, no token, or a non-2xx reply that isn't terminal — retry next cycle. */
    data class Skipped(val reason: String) : HeartbeatResult()

    /** The session was unrecoverable (or a wipe/disable pendingCommand fired). */
    data class Unpaired(val reason: String) : HeartbeatResult()
}
