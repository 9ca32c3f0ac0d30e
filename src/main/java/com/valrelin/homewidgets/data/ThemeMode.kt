package com.valrelin.homewidgets.data

/** Which colour mode a widget is rendered against. */
enum class ThemeMode { LIGHT, DARK }
