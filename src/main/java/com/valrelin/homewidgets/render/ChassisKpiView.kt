package com.valrelin.homewidgets.render

/**
 * Resolved KPI slot content: [role] is the contract role of the slot and [text] the final
 * string written to it.
 */
data class ChassisKpiView(val role: String, val text: String)
