package com.valrelin.homewidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.valrelin.homewidgets.data.ResolvedTap

/** The PendingIntents a painted widget fires: its refresh button and a tap that opens the app. */
object WidgetTapIntents {

  const val ACTION_REFRESH = "com.valrelin.homewidgets.action.REFRESH"
  const val EXTRA_WIDGET_ID = "com.valrelin.homewidgets.extra.WIDGET_ID"

  /** A broadcast to [HomeWidgetProvider] that repaints [appWidgetId] live. */
  fun refresh(context: Context, appWidgetId: Int): PendingIntent {
    val intent = Intent(context, HomeWidgetProvider::class.java)
      .setAction(ACTION_REFRESH)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
    // The widget id is the request code. These intents differ only in extras, so with one shared
    // code FLAG_UPDATE_CURRENT would overwrite another widget's id.
    return PendingIntent.getBroadcast(
      context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * Opens the app on the tap's route and query as a `platform_app_scheme` deep link, or just opens
   * the app when the tap has no route.
   */
  fun openApp(context: Context, appWidgetId: Int, widgetId: String, tap: ResolvedTap?): PendingIntent {
    val res = context.resources
    // getIdentifier returns 0 when the app defines no such string. The package name is then used
    // as the scheme.
    val schemeId = res.getIdentifier("platform_app_scheme", "string", context.packageName)
    val scheme = if (schemeId != 0) res.getString(schemeId) else context.packageName
    val intent = if (tap == null || tap.route.isBlank()) {
      // Without a launch intent, a bare "<scheme>://" link is used.
      context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://"))
    } else {
      // Leading slashes are trimmed: the route "/orders" becomes "<scheme>://orders".
      val link = Uri.parse("$scheme://${tap.route.trimStart('/')}").buildUpon()
      tap.query.forEach { (k, v) -> link.appendQueryParameter(k, v) }
      Intent(Intent.ACTION_VIEW, link.build())
    }
    // The package is set so the link can only open this app.
    intent.setPackage(context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
      .putExtra(EXTRA_WIDGET_ID, widgetId)
    // The widget id is the request code so each widget keeps its own tap target, as with refresh.
    return PendingIntent.getActivity(
      context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
