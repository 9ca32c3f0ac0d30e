package com.valrelin.homewidgets.data

/**
 * Parse a color token string into a packed ARGB Int, or null when [value] is
 * not a recognised color. Accepts `#hex` (3, 6, or 8 digits) and
 * `rgb()`/`rgba()` with an optional alpha component.
 */
internal object ColorParser {

    // rgb(255, 255, 255) or rgba(255, 255, 255, 0.5): 0-255 channels, alpha 0-1.
    private val rgbRe = Regex(
        "^rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([0-9]*\\.?[0-9]+)\\s*)?\\)$",
        RegexOption.IGNORE_CASE,
    )

    fun toArgb(value: String?): Int? {
        if (value == null) return null
        val v = value.trim()
        if (v.startsWith("#")) return parseHex(v.substring(1))
        val m = rgbRe.find(v) ?: return null
        val r = m.groupValues[1].toIntOrNull() ?: return null
        val g = m.groupValues[2].toIntOrNull() ?: return null
        val b = m.groupValues[3].toIntOrNull() ?: return null
        val alphaGroup = m.groupValues[4]
        // A present alpha is clamped to 0..1 and rounded, so 0.5 gives 128 and 2.0 gives 255; an
        // absent alpha is opaque.
        val a = if (alphaGroup.isEmpty()) 255
        else Math.round(alphaGroup.toDouble().coerceIn(0.0, 1.0) * 255).toInt()
        // The regex only admits digits, so channels cannot be negative; values above 255 are
        // rejected here rather than clamped.
        if (r > 255 || g > 255 || b > 255) return null
        return argb(a, r, g, b)
    }

    private fun parseHex(hex: String): Int? {
        // 3-digit #rgb expands by doubling each digit, CSS-style.
        val full = when (hex.length) {
            // "abc" becomes "aabbcc".
            3 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return null
        }
        val digits = full.lowercase()
        // The explicit digit check keeps signs and other characters accepted by toInt(16) out of
        // the result.
        if (digits.any { it !in "0123456789abcdef" }) return null
        val r = digits.substring(0, 2).toInt(16)
        val g = digits.substring(2, 4).toInt(16)
        val b = digits.substring(4, 6).toInt(16)
        // Android ARGB byte order: (alpha << 24) | rgb. #hex8 is RGBA.
        val a = if (digits.length == 8) digits.substring(6, 8).toInt(16) else 0xFF
        return argb(a, r, g, b)
    }

    private fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        (a and 0xFF shl 24) or (r and 0xFF shl 16) or (g and 0xFF shl 8) or (b and 0xFF)
}
