package com.valrelin.homewidgets.data

import org.json.JSONObject

/**
 * Resolved design tokens. [root] is the parsed token document.
 */
class DesignTokens(val root: JSONObject) {

    /**
     * The overlay is looked up in root under this key; its absence means light tokens only.
     */
    companion object {
        // Top-level key of the optional dark overlay.
        const val DARK_OVERLAY_KEY = "dark"

        /** Parse resolved tokens JSON. Throws on malformed input. */
        fun parse(json: String): DesignTokens = DesignTokens(JSONObject(json))
    }
}
