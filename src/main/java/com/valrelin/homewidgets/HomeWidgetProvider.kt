package com.valrelin.homewidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

/** The home-screen widget: paints on update, forgets a deleted widget's binding, repaints on its refresh button. */
class HomeWidgetProvider : AppWidgetProvider() {

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    paintInBackground(context, appWidgetIds)
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    // Dropping the binding makes later paints skip this id, since paint returns false without one.
    appWidgetIds.forEach { WidgetBindings.remove(context, it) }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // The refresh action is handled here. Every other action goes to AppWidgetProvider's own
    // dispatch.
    if (intent.action == WidgetTapIntents.ACTION_REFRESH) {
      val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
      // A refresh broadcast without a widget id is ignored.
      if (id != AppWidgetManager.INVALID_APPWIDGET_ID) paintInBackground(context, intArrayOf(id))
    } else {
      super.onReceive(context, intent)
    }
  }

  /** Live painting does network I/O, so it runs off the main thread, keeping the broadcast alive until done. */
  private fun paintInBackground(context: Context, appWidgetIds: IntArray) {
    // finish is in finally, so a failing paint still ends the pending broadcast.
    val pending = goAsync()
    val app = context.applicationContext
    Thread {
      try {
        // Without a stored identity nothing is painted and the widgets keep their current views.
        val identity = WidgetIdentityStore.read(app)
        if (identity != null) appWidgetIds.forEach { Repainter.paint(app, it, identity, live = true) }
      } finally {
        pending?.finish()
      }
    }.start()
  }
}
