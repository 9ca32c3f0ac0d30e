/*
 * Alignment options for label text. Matrix2dPainter centres its cell labels.
 */
package com.valrelin.homewidgets.render

enum class TextAlign { START, CENTER, END }
