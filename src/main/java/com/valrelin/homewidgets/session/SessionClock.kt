/*
 * Single-method interface, so a lambda can supply current milliseconds.
 */
package com.valrelin.homewidgets.session

/** Relógio injetável. */
fun interface SessionClock {
  fun nowMs(): Long
}
