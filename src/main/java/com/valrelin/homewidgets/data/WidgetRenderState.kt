/*
 * Enumerates the four render states a widget can take.
 */
package com.valrelin.homewidgets.data

enum class WidgetRenderState {
    OK,
    STALE,
    ERROR,
    UPDATE_APP,
}
