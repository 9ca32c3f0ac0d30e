package com.valrelin.homewidgets.data

/** The tap target: the route + query params with `$param`/raw references resolved. */
data class PlannedTap(
    val route: String,
    val query: Map<String, String>,
)
