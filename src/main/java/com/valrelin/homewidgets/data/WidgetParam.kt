/*
 * One widget parameter from WidgetJson.parseParam, with its default already normalized.
 */
package com.valrelin.homewidgets.data

data class WidgetParam(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val default: Any?,
    val options: List<WidgetParamOption>,
)
