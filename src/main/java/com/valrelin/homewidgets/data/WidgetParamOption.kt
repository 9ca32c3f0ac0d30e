package com.valrelin.homewidgets.data

/** One choice of a [WidgetParam]: the value sent and the label shown. */
data class WidgetParamOption(val value: String, val label: String)
