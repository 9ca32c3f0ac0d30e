package com.valrelin.homewidgets

import android.content.Context
import com.valrelin.homewidgets.data.WidgetIdentity
import com.valrelin.homewidgets.data.WidgetJson
import org.json.JSONObject

/** Persists the device's [WidgetIdentity] (all five fields) as JSON in SharedPreferences. */
object WidgetIdentityStore {

  private const val PREFS = "home_widgets_identity"
  private const val KEY = "identity"

  fun write(context: Context, identity: WidgetIdentity) {
    val json = JSONObject()
      .put("tenantId", identity.tenantId)
      .put("themeId", identity.themeId)
      .put("layoutId", identity.layoutId)
      .put("publicBaseUrl", identity.publicBaseUrl)
      .put("services", JSONObject(identity.services))
    // apply writes to disk in the background. A read in this process sees the new value at once.
    prefs(context).edit().putString(KEY, json.toString()).apply()
  }

  /** The stored identity, or null when none was written or it cannot be parsed. */
  fun read(context: Context): WidgetIdentity? {
    val raw = prefs(context).getString(KEY, null) ?: return null
    // A stored value that cannot be parsed reads as null, the same as none stored.
    return runCatching { HomeWidgets.identityFrom(WidgetJson.toScalarMap(JSONObject(raw))) }.getOrNull()
  }

  /**
   * The application context is used, so the preferences never hold an activity.
   */
  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
