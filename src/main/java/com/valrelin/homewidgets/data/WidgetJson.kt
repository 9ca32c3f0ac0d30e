/*
 * Turns widget JSON text into the app's model: parseBundle reads the root object and passes each
 * "widgets" entry to parseDefinition, which builds queries, tap, active hours and params and hands
 * each param to parseParam. Nested values go through normalize, which works with toScalarMap to
 * recursively replace org.json objects and arrays with Kotlin maps and lists. Missing fields fall
 * back to empty strings, empty collections or fixed defaults. Malformed JSON, or an array entry of
 * the wrong type, makes the org.json calls throw JSONException.
 */
package com.valrelin.homewidgets.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse dos JSON de widgets para o modelo do app, usando org.json.
 */
object WidgetJson {

    fun parseBundle(json: String): WidgetBundle {
        // The JSONObject constructor throws JSONException on text that is not a JSON object, and
        // this method does not catch it.
        val root = JSONObject(json)
        // A missing or non-array "widgets" gives a bundle with an empty widget list rather than an
        // error.
        val widgetsArr = root.optJSONArray("widgets") ?: JSONArray()
        val widgets = (0 until widgetsArr.length()).map { i ->
            parseDefinition(widgetsArr.getJSONObject(i))
        }
        return WidgetBundle(
            themeId = root.optString("themeId", ""),
            sublayout = root.optString("sublayout", ""),
            vocabularyVersion = root.optInt("vocabularyVersion", 1),
            widgets = widgets,
        )
    }

    fun parseDefinition(o: JSONObject): WidgetDefinition {
        val queriesArr = o.optJSONArray("queries") ?: JSONArray()
        val queries = (0 until queriesArr.length()).map { j ->
            val q = queriesArr.getJSONObject(j)
            WidgetQuery(
                id = q.optString("id", ""),
                serviceId = q.optString("serviceId", ""),
                path = q.optString("path", ""),
                params = toScalarMap(q.optJSONObject("params")),
                select = toStringMap(q.optJSONObject("select")),
            )
        }
        // Without a "tap" object the route is "" and the query map is empty, so tap itself is
        // never null.
        val tapObj = o.optJSONObject("tap")
        val tap = WidgetTap(
            route = tapObj?.optString("route", "") ?: "",
            query = toScalarMap(tapObj?.optJSONObject("query")),
        )
        val activeObj = o.optJSONObject("activeHours")
        // activeHours stays null when the key is absent, and days stays null rather than empty
        // when it is missing. getInt throws on a day that cannot be read as an int.
        val activeHours = activeObj?.let {
            WidgetActiveHours(
                from = it.optString("from", ""),
                to = it.optString("to", ""),
                days = it.optJSONArray("days")?.let { arr ->
                    (0 until arr.length()).map { k -> arr.getInt(k) }
                },
            )
        }
        val paramsArr = o.optJSONArray("params") ?: JSONArray()
        val params = (0 until paramsArr.length()).map { j ->
            parseParam(paramsArr.getJSONObject(j))
        }
        return WidgetDefinition(
            id = o.optString("id", ""),
            kind = o.optString("kind", ""),
            title = o.optString("title", ""),
            sizes = toStringList(o.optJSONArray("sizes")),
            queries = queries,
            visual = toScalarMap(o.optJSONObject("visual")),
            staleAfterMinutes = o.optInt("staleAfterMinutes", 0),
            activeHours = activeHours,
            tap = tap,
            minVocab = if (o.has("minVocab")) o.optInt("minVocab") else null,
            params = params,
        )
    }

    fun parseParam(o: JSONObject): WidgetParam {
        val optionsArr = o.optJSONArray("options") ?: JSONArray()
        // Options with an empty value are dropped, because takeIf yields null and mapNotNull skips
        // it. For example, ["a", {"value":"b"}] gives a/a and b/b, with the label falling back to
        // the value.
        val options = (0 until optionsArr.length()).mapNotNull { k ->
            // Literais são aceitos como atalho de {value,label}
            when (val opt = optionsArr.get(k)) {
                is JSONObject -> {
                    val value = opt.optString("value", "")
                    WidgetParamOption(value = value, label = opt.optString("label", value))
                        .takeIf { value.isNotEmpty() }
                }
                else -> {
                    val value = opt.toString()
                    WidgetParamOption(value = value, label = value).takeIf { value.isNotEmpty() }
                }
            }
        }
        return WidgetParam(
            key = o.optString("key", ""),
            label = o.optString("label", o.optString("key", "")),
            type = o.optString("type", "text"),
            required = o.optBoolean("required", false),
            default = if (o.has("default")) normalize(o.get("default")) else null,
            options = options,
        )
    }

    // ---- helpers ----

    fun toScalarMap(o: JSONObject?): Map<String, Any?> {
        if (o == null) return emptyMap()
        // linkedMapOf keeps entries in the order that keys() yields them.
        val result = linkedMapOf<String, Any?>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = normalize(o.get(key))
        }
        return result
    }

    fun toStringMap(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val result = linkedMapOf<String, String>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Values are stringified as they are, so a nested object or array is stored as its
            // JSON text rather than as a map.
            result[key] = o.get(key).toString()
        }
        return result
    }

    fun toStringList(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        // Every element is stringified, so [1, true] becomes ["1", "true"].
        return (0 until a.length()).map { a.get(it).toString() }
    }

    /** Converte JSONObject/JSONArray aninhados em Map/List; os escalares ficam como estão e
     *  qualquer outro valor vira String. */
    fun normalize(v: Any?): Any? = when (v) {
        // JSONObject.NULL is the org.json marker for JSON null. It must be matched here, or it
        // would reach the else branch and become text.
        null, JSONObject.NULL -> null
        is JSONObject -> toScalarMap(v)
        is JSONArray -> (0 until v.length()).map { normalize(v.get(it)) }
        is Number, is Boolean, is String -> v
        else -> v.toString()
    }

    /** Converte um número ou um texto (aceita vírgula decimal) em Double. */
    fun asDouble(v: Any?): Double? = when (v) {
        null -> null
        is Number -> v.toDouble()
        is String -> v.trim().replace(",", ".").toDoubleOrNull()
        else -> null
    }
}
