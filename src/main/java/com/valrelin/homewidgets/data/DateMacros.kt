/*
 * Turns macro strings (a vocabulary anchor plus an optional signed offset) into date, month, year,
 * datetime or zone-id text using the injected clock and zone. `resolve` matches the longest
 * fitting anchor, parses and checks the offset, then `render` picks the anchor's base date and
 * `shift` applies the offset. `$now` instead shifts the full zoned datetime through
 * `unitToChrono`. Anchors and allowed units are read from the vocabulary on every call.
 */
package com.valrelin.homewidgets.data

import java.time.Clock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Resolve `$macro[(±N<unit>)]` filter strings into concrete
 * dates/datetimes. `ZonedDateTime.plus(amount, unit)` applies calendar
 * arithmetic; a day-of-month overflow clamps to the target month's last day
 * (java.time behaviour). Unknown anchors / units resolve to null.
 */
class DateMacros(
    private val clock: Clock,
    private val zone: ZoneId,
    private val vocab: WidgetVocabulary,
) {
    /**
     * Requires exactly one sign, digits and a single letter: "-3d" gives sign "-", count 3 and
     * unit 'd', which becomes n = -3.
     */
    private val offsetRe = Regex("^([+-])(\\d+)([A-Za-z])$")

    private val date = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val month = DateTimeFormatter.ofPattern("yyyy-MM")
    private val year = DateTimeFormatter.ofPattern("yyyy")

    /**
     * True for text starting with "$" except text starting with "${".
     */
    fun looksLikeMacro(v: String): Boolean = v.startsWith("$") && !v.startsWith("\${")

    /** The resolved ISO form, or null for an unknown anchor/unit. */
    fun resolve(value: String): String? {
        // Longest anchor first so `$month-start` is not taken as `$month`.
        for (anchor in vocab.macroAnchors().sortedByDescending { it.length }) {
            if (!value.startsWith(anchor)) continue
            val rest = value.substring(anchor.length)
            if (rest.isEmpty()) return render(anchor, 0, 'd')
            // An unparseable suffix is not an error here; the loop moves on to shorter anchors
            // that may still match.
            val m = offsetRe.find(rest) ?: continue
            val unit = m.groupValues[3][0]
            // A unit the regex accepts but the vocabulary does not list rejects the whole value.
            if (unit.toString() !in vocab.macroOffsetUnits()) return null
            val sign = if (m.groupValues[1] == "-") -1 else 1
            val n = m.groupValues[2].toLong() * sign
            return render(anchor, n, unit)
        }
        return null
    }

    private fun now(): ZonedDateTime = ZonedDateTime.ofInstant(Instant.now(clock), zone)

    /**
     * Unknown units leave the date unshifted.
     */
    private fun shift(base: LocalDate, n: Long, unit: Char): LocalDate = when (unit) {
        'y' -> base.plusYears(n)
        'M' -> base.plusMonths(n)
        'w' -> base.plusWeeks(n)
        'd' -> base.plusDays(n)
        else -> base
    }

    private fun render(anchor: String, n: Long, unit: Char): String {
        val today = now().toLocalDate()
        // Any vocabulary anchor not listed below renders as its own text.
        return when (anchor) {
            "\$now" -> now().plus(n, unitToChrono(unit)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            "\$today" -> shift(today, n, unit).format(date)
            "\$yesterday" -> shift(today.minusDays(1), n, unit).format(date)
            "\$week-start" -> shift(mondayOf(today), n, unit).format(date)
            "\$week-end" -> shift(mondayOf(today).plusDays(6), n, unit).format(date)
            "\$month" -> shift(today.withDayOfMonth(1), n, unit).format(month)
            "\$month-start" -> shift(today.withDayOfMonth(1), n, unit).format(date)
            "\$month-end" -> {
                // Shifting the first of the month before taking its last day avoids clamping: from
                // 2024-01-31, `$month-end+1M` gives 2024-02-01 and then 2024-02-29.
                val ms = shift(today.withDayOfMonth(1), n, unit)
                ms.withDayOfMonth(ms.lengthOfMonth()).format(date)
            }
            "\$year" -> shift(today.withDayOfYear(1), n, unit).format(year)
            "\$year-start" -> shift(today.withDayOfYear(1), n, unit).format(date)
            "\$year-end" -> shift(LocalDate.of(today.year, 12, 31), n, unit).format(date)
            "\$timezone" -> zone.id
            else -> anchor
        }
    }

    // Monday of the ISO week (java.time DayOfWeek: MONDAY=1..SUNDAY=7).
    private fun mondayOf(d: LocalDate): LocalDate =
        d.minusDays((d.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())

    /**
     * Any unit other than y, M or w falls back to days.
     */
    private fun unitToChrono(unit: Char): ChronoUnit = when (unit) {
        'y' -> ChronoUnit.YEARS
        'M' -> ChronoUnit.MONTHS
        'w' -> ChronoUnit.WEEKS
        else -> ChronoUnit.DAYS
    }
}
