package com.valrelin.homewidgets.data

/**
 * A whole config document: `{themeId, sublayout, vocabularyVersion, widgets[]}`.
 */
data class WidgetBundle(
    val themeId: String,
    val sublayout: String,
    val vocabularyVersion: Int,
    val widgets: List<WidgetDefinition>,
)
