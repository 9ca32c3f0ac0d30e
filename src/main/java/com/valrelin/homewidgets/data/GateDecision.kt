package com.valrelin.homewidgets.data

/**
 * Outcome of the render gate: either paint, or stop and ask for an app
 * update.
 */
sealed class GateDecision {
    /**
     * Stateless, so a single shared instance is enough.
     */
    object Paint : GateDecision()

    /** Rendering is blocked; [reason] says why. */
    data class UpdateApp(val reason: String) : GateDecision()
}
