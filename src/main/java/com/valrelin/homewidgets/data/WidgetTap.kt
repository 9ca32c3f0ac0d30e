package com.valrelin.homewidgets.data

/** A value object bound to a tap. */
data class WidgetTap(val route: String, val query: Map<String, Any?>)
