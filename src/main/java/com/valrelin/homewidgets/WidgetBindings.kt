/*
 * Stores each home-screen widget's binding as a JSON string keyed by the decimal text of its
 * appWidgetId. Reading it back builds a WidgetBinding, with params converted through
 * WidgetJson.toScalarMap.
 */
package com.valrelin.homewidgets

import android.content.Context
import android.content.SharedPreferences
import com.valrelin.homewidgets.data.WidgetJson
import org.json.JSONObject

/** Persists appWidgetId -> WidgetBinding as JSON in SharedPreferences. */
object WidgetBindings {

    private const val PREFS = "home_widgets_bindings"

    fun put(context: Context, appWidgetId: Int, binding: WidgetBinding) {
        val params = JSONObject()
        // Null values become JSONObject.NULL because putting a plain null would remove the key
        // instead of recording it.
        binding.params.forEach { (k, v) -> params.put(k, v ?: JSONObject.NULL) }
        val obj = JSONObject()
            .put("widgetId", binding.widgetId)
            .put("size", binding.size)
            .put("params", params)
        prefs(context).edit().putString(appWidgetId.toString(), obj.toString()).apply()
    }

    fun get(context: Context, appWidgetId: Int): WidgetBinding? {
        val raw = prefs(context).getString(appWidgetId.toString(), null) ?: return null
        // Unparseable stored JSON yields null, the same as a missing entry; absent fields fall
        // back to an empty widgetId and the size "2x2".
        return runCatching {
            val obj = JSONObject(raw)
            WidgetBinding(
                widgetId = obj.optString("widgetId", ""),
                size = obj.optString("size", "2x2"),
                params = WidgetJson.toScalarMap(obj.optJSONObject("params")),
            )
        }.getOrNull()
    }

    fun remove(context: Context, appWidgetId: Int) {
        prefs(context).edit().remove(appWidgetId.toString()).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
