package com.valrelin.homewidgets.data

import org.json.JSONObject

/**
 * Resolves `$theme.X` references against [DesignTokens]. In dark mode a hit
 * under the `dark` overlay wins; otherwise the lookup falls back to the root.
 */
class ThemeResolver(
    private val tokens: DesignTokens,
    private val themeRefPrefix: String = "\$theme.",
) {
    /** The resolved leaf value, or null if the ref is not a `$theme.` ref or unresolved. */
    fun resolve(ref: String?, mode: ThemeMode): String? {
        if (ref == null || !ref.startsWith(themeRefPrefix)) return null
        // Empty segments are dropped, so "$theme.a..b" resolves like "$theme.a.b".
        val path = ref.substring(themeRefPrefix.length).split(".").filter { it.isNotEmpty() }
        if (path.isEmpty()) return null
        if (mode == ThemeMode.DARK) {
            // A dark hit returns early; a dark miss falls through to the root lookup.
            lookup(darkRoot(), path)?.let { return it }
        }
        return lookup(tokens.root, path)
    }

    fun resolveColor(ref: String?, mode: ThemeMode): Int? =
        ColorParser.toArgb(resolve(ref, mode))

    private fun darkRoot(): JSONObject? = tokens.root.optJSONObject(DesignTokens.DARK_OVERLAY_KEY)

    private fun lookup(from: JSONObject?, path: List<String>): String? {
        var node: Any? = from
        for (key in path) {
            // A missing key or a non-object in the middle of the path ends the lookup with null.
            node = (node as? JSONObject)?.opt(key) ?: return null
        }
        // Only scalar leaves resolve; an object, an array or JSON null gives null.
        return when (node) {
            null, JSONObject.NULL -> null
            is String -> node
            is Number, is Boolean -> node.toString()
            else -> null
        }
    }
}
