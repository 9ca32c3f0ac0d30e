package com.valrelin.homewidgets.data

/** The resolved tap target. */
data class ResolvedTap(
    val route: String,
    val query: Map<String, String>,
)
