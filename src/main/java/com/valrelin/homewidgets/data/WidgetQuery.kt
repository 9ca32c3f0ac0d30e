/*
 * A query from WidgetJson.parseDefinition; params hold normalized values, select holds strings.
 */
package com.valrelin.homewidgets.data

data class WidgetQuery(
    val id: String,
    val serviceId: String,
    val path: String,
    val params: Map<String, Any?>,
    val select: Map<String, String>,
)
