/*
 * Keeps widget definitions, tokens and per-widget snapshots as JSON strings in one private
 * SharedPreferences file. Each key is prefixed with the tenant key and "::", and a separate marker
 * key holds the active tenant. Data written for a tenant lasts only until a switch to a different
 * tenant, because that switch deletes every key outside the new tenant's prefix.
 */
package com.valrelin.homewidgets

import android.content.Context
import android.content.SharedPreferences
import com.valrelin.homewidgets.data.WidgetStore

/**
 * [WidgetStore] backed by SharedPreferences. One key per (tenant,kind): definitions json, tokens
 * json, per-widget snapshot json. All scoped under a tenant prefix so a switch can clear data.
 */
class PrefsWidgetStore(context: Context) : WidgetStore {

    private val prefs: SharedPreferences = context.getSharedPreferences("home_widgets_cache", Context.MODE_PRIVATE)
    private val currentKey = "__current_tenant__"

    private fun defsKey(t: String) = "$t::definitions"
    private fun tokensKey(t: String) = "$t::tokens"
    private fun snapKey(t: String, w: String) = "$t::snapshot::$w"

    override fun currentTenantKey(): String? = prefs.getString(currentKey, null)

    /**
     * Clears data only when a tenant was already recorded and it differs from the new one; the
     * first call, or a repeat of the same tenant, just writes the marker.
     */
    override fun switchTenant(tenantKey: String) {
        val current = currentTenantKey()
        if (current != null && current != tenantKey) {
            val editor = prefs.edit()
            // Example: switching from "a" to "b" removes "a::tokens" and "a::snapshot::w1" but
            // keeps "b::definitions" and the marker itself.
            prefs.all.keys
                .filter { it != currentKey && !it.startsWith("$tenantKey::") }
                .forEach { editor.remove(it) }
            editor.apply()
        }
        prefs.edit().putString(currentKey, tenantKey).apply()
    }

    override fun readDefinitions(tenantKey: String): String? = prefs.getString(defsKey(tenantKey), null)
    override fun writeDefinitions(tenantKey: String, json: String) {
        prefs.edit().putString(defsKey(tenantKey), json).apply()
    }

    override fun readTokens(tenantKey: String): String? = prefs.getString(tokensKey(tenantKey), null)
    override fun writeTokens(tenantKey: String, json: String) {
        prefs.edit().putString(tokensKey(tenantKey), json).apply()
    }

    override fun readSnapshot(tenantKey: String, widgetId: String): String? =
        prefs.getString(snapKey(tenantKey, widgetId), null)

    override fun writeSnapshot(tenantKey: String, widgetId: String, json: String) {
        prefs.edit().putString(snapKey(tenantKey, widgetId), json).apply()
    }
}
