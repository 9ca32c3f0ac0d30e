package com.valrelin.homewidgets.render

import com.valrelin.homewidgets.data.WidgetActiveHours
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Decides whether a widget is inside its [WidgetActiveHours] window. Pure, total, defensive
 * against a malformed HH:MM (a bad config renders rather than blanking).
 */
internal object ActiveHoursGate {

    /**
     * True when [now] falls inside [activeHours]. Null hours = always active. An inverted
     * window (`from > to`) wraps midnight (`in = t >= from || t < to`). A `from == to` window
     * is zero-length — treated as always-active. Weekdays are 1=Mon..7=Sun; a null or empty
     * `days` means every day. An unparseable `from`/`to` fails open.
     */
    fun isActive(activeHours: WidgetActiveHours?, now: LocalDateTime): Boolean {
        if (activeHours == null) return true
        // A malformed bound returns true, so a bad config keeps the widget shown.
        val from = parseTime(activeHours.from) ?: return true
        val to = parseTime(activeHours.to) ?: return true
        // This check runs before the order test, so equal bounds never reach the wrapping branch,
        // where nothing would match.
        if (from == to) return true // zero-length window ⇒ always active
        // Out-of-range day numbers are dropped, so a list holding only invalid days becomes empty
        // and allows every day.
        val dayAllowed = activeHours.days?.mapNotNull { isoDay(it) }?.toSet()
        val time = now.toLocalTime()
        return if (from < to) {
            // Normal same-day window [from, to), gated by the day it opens on.
            !time.isBefore(from) && time.isBefore(to) && dayAllowed(dayAllowed, now.dayOfWeek)
        } else {
            // Wrapping window [from, midnight) ∪ [midnight, to). The evening tail (>= from)
            // belongs to the day it opened on; the small-hours tail (< to) belongs to the
            // previous day.
            when {
                !time.isBefore(from) -> dayAllowed(dayAllowed, now.dayOfWeek)
                // For example, 22:00–06:00 on Fridays makes Saturday 03:00 active, because the
                // check uses Friday.
                time.isBefore(to) -> dayAllowed(dayAllowed, now.dayOfWeek.minus(1)) // early-hours tail
                else -> false
            }
        }
    }

    /** A null or empty day-set means every day is allowed; else membership decides. */
    private fun dayAllowed(days: Set<DayOfWeek>?, day: DayOfWeek): Boolean =
        days == null || days.isEmpty() || day in days

    /** Parse `H:mm`/`HH:mm`, null on anything malformed (the fail-open path). */
    private fun parseTime(hhmm: String): LocalTime? = runCatching {
        // "9" parses as 09:00; extra parts after the minutes are ignored, and out-of-range hours
        // or minutes make `LocalTime.of` throw, which leads to null.
        val parts = hhmm.split(":")
        LocalTime.of(parts[0].toInt(), if (parts.size > 1) parts[1].toInt() else 0)
    }.getOrNull()

    /** ISO 1=Mon..7=Sun → [DayOfWeek]; out-of-range values yield null and are dropped. */
    private fun isoDay(n: Int): DayOfWeek? = if (n in 1..7) DayOfWeek.of(n) else null
}
