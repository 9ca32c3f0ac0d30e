package com.valrelin.homewidgets.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale pt-BR formatting, using the `valueFormat` names from the vocabulary’s `catalogs.valueFormat`.
 */
object PtBrFormatter {

    private val LOCALE: Locale = Locale.forLanguageTag("pt-BR")

    /**
     * The separators are set explicitly, so the output always uses '.' for grouping and ',' for
     * decimals.
     */
    private val symbols = DecimalFormatSymbols(LOCALE).apply {
        groupingSeparator = '.'
        decimalSeparator = ','
    }

    private fun df(pattern: String) = DecimalFormat(pattern, symbols)

    /** Render [value] using [valueFormat] (a `catalogs.valueFormat` name). Null ⇒ `—`. */
    fun format(value: Double?, valueFormat: String): String {
        if (value == null) return "—"
        return when (valueFormat) {
            "currency-brl" -> currency(value)
            "percent" -> df("#,##0.0").format(value * 100) + "%"
            "integer" -> df("#,##0").format(value)
            "decimal-1" -> df("#,##0.0").format(value)
            "compact" -> compact(value)
            // unknown format — fall back to plain decimal
            else -> df("#,##0.0").format(value)
        }
    }

    private fun currency(value: Double): String {
        val sign = if (value < 0) "-" else ""
        // The sign goes before the symbol, not inside the number: -1234.5 ⇒ "-R$ 1.234,50".
        return "${sign}R$ ${df("#,##0.00").format(kotlin.math.abs(value))}"
    }

    private fun compact(value: Double): String {
        val abs = kotlin.math.abs(value)
        val sign = if (value < 0) "-" else ""
        val (scaled, suffix) = when {
            // Thresholds use the absolute value, so negatives scale the same way: -2500000 ⇒ "-2,5
            // mi". They sit where the rounded value reaches the next suffix: 999960 ⇒ "1 mi".
            abs >= 999.95e6 -> value / 1e9 to " bi"
            abs >= 999.95e3 -> value / 1e6 to " mi"
            abs >= 999.5 -> value / 1e3 to " mil"
            else -> return "$sign${df("#,##0").format(abs)}"
        }
        val num = df("#,##0.0").format(kotlin.math.abs(scaled))
        // Drops a zero decimal: 3000 ⇒ "3 mil", while 3500 ⇒ "3,5 mil".
        val trimmed = if (num.endsWith(",0")) num.dropLast(2) else num
        return "$sign$trimmed$suffix"
    }

    /**
     * Format a date with [pattern] (default `dd/MM`). Accepts `YYYY-MM-DD`, or `YYYY-MM` (shown as
     * `MM/yyyy` when the pattern has a day). Unparseable input is returned as is; null/blank ⇒ empty.
     * The result is the calendar reference date — no timezone shift.
     */
    fun formatDate(value: String?, pattern: String = "dd/MM"): String {
        if (value.isNullOrBlank()) return ""
        val out = DateTimeFormatter.ofPattern(pattern, LOCALE)
        return runCatching { LocalDate.parse(value).format(out) }
            .getOrElse {
                // A month-only value can't fill a day field, so a pattern with 'd' is replaced by
                // MM/yyyy: "2024-03" ⇒ "03/2024".
                runCatching { YearMonth.parse(value).format(DateTimeFormatter.ofPattern("MM/yyyy".takeIf { pattern.contains("d") } ?: pattern, LOCALE)) }
                    .getOrElse { value }
            }
    }
}
