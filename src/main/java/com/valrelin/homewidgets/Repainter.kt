package com.valrelin.homewidgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import com.valrelin.homewidgets.data.ThemeMode
import com.valrelin.homewidgets.data.WidgetIdentity
import com.valrelin.homewidgets.render.ActiveHoursGate
import com.valrelin.homewidgets.render.ChassisRegistry
import com.valrelin.homewidgets.render.ChassisViewModel
import com.valrelin.homewidgets.render.PainterRegistry
import com.valrelin.homewidgets.session.HeartbeatResult
import expo.modules.kotlin.Promise
import java.time.LocalDateTime
import java.time.ZoneId

/** Paints the installed home-screen widgets, and runs the module's heartbeat. */
internal object Repainter {

  /** The installed widget ids of [HomeWidgetProvider]. */
  private fun installedIds(context: Context): IntArray =
    AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, HomeWidgetProvider::class.java))

  /** `repaint`: every installed widget painted from cache only; resolves how many were painted. */
  fun repaintAll(context: Context, promise: Promise) {
    promise.resolve(try {
      val identity = WidgetIdentityStore.read(context)
      // A missing identity is an answer, not an error.
      if (identity == null) mapOf("ok" to false, "code" to "no-identity", "message" to "identidade não configurada")
      else mapOf("ok" to true, "painted" to paintAll(context, identity, live = false))
    } catch (e: Exception) {
      mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
    })
  }

  /** Paints every installed, bound widget; returns how many were painted. */
  fun paintAll(context: Context, identity: WidgetIdentity, live: Boolean): Int =
    installedIds(context).count { paint(context, it, identity, live) }

  /**
   * Paints one installed widget: its binding → snapshot (live, or from cache when [live] is false
   * or outside its active hours) at the resolved chassis size → view model → RemoteViews. A widget
   * with no binding yet keeps its loading layout and returns false.
   */
  fun paint(context: Context, appWidgetId: Int, identity: WidgetIdentity, live: Boolean): Boolean {
    val binding = WidgetBindings.get(context, appWidgetId) ?: return false
    val service = HomeWidgets.service(context)
    // With no cached bundle, definition is null: the size is resolved against the binding's own
    // size only, and no active hours apply.
    val definition = service.cachedBundle(identity)?.widgets?.firstOrNull { it.id == binding.widgetId }
    val chassis = ChassisRegistry.default()
    val size = chassis.resolveSize(binding.size, definition?.sizes ?: listOf(binding.size))
    val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    val mode = if (night == Configuration.UI_MODE_NIGHT_YES) ThemeMode.DARK else ThemeMode.LIGHT
    // A live fetch needs both the caller's request and the definition's active hours. Otherwise
    // the cached snapshot is used.
    val fetch = live && ActiveHoursGate.isActive(definition?.activeHours, LocalDateTime.now())
    val snapshot = if (fetch) service.snapshot(identity, binding.widgetId, size, mode, binding.params)
    else service.cachedSnapshot(identity, binding.widgetId, size, mode, binding.params)

    val painters = PainterRegistry.default()
    val zone = ZoneId.systemDefault()
    val view = ChassisViewModel.of(snapshot, zone, service.lastKnownAt(identity, binding.widgetId), painters.hasPainter(snapshot.kind))
    // The plot box: the widget's size in dp (its launcher options, else its cells), less padding,
    // times the spec's plot share of the height.
    val manager = AppWidgetManager.getInstance(context)
    val options = manager.getAppWidgetOptions(appWidgetId)
    // The size is "COLSxROWS", e.g. "4x2" gives 4 columns and 2 rows. Any other shape throws.
    val (cols, rows) = size.split("x").map { it.toInt() }
    // Unset launcher options read 0, so the cell fallback applies: 70 dp per cell less 30, e.g.
    // 4x2 gives 250 × 110 dp.
    val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: (70 * cols - 30)
    val heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).takeIf { it > 0 } ?: (70 * rows - 30)
    val density = context.resources.displayMetrics.density
    // Sizes with no chassis spec give the plot half the height.
    val fraction = chassis.specFor(size)?.plotHeightFraction ?: 0.5f
    // 24 dp of padding comes off each side. E.g. 250 × 110 dp at density 2 with fraction 0.5 gives
    // a 452 × 86 px plot.
    val plotWidthPx = ((widthDp - 24) * density).toInt()
    val plotHeightPx = ((heightDp - 24) * fraction * density).toInt()

    val views = ChassisBinder(context).bind(
      appWidgetId, size, snapshot, view, painters.painterFor(snapshot.kind), plotWidthPx, plotHeightPx, density,
    )
    manager.updateAppWidget(appWidgetId, views)
    return true
  }

  /** `runHeartbeat`: runs the session heartbeat and resolves its result. */
  fun runHeartbeat(context: Context, promise: Promise) {
    promise.resolve(try {
      heartbeatAnswer(DeviceSession.get(context).runHeartbeat())
    } catch (e: Exception) {
      mapOf("ok" to false, "code" to "error", "message" to (e.message ?: e.javaClass.simpleName))
    })
  }

  /**
   * A success answer carries the command; skipped and unpaired answers carry a code and the
   * reason.
   */
  fun heartbeatAnswer(result: HeartbeatResult): Map<String, Any?> = when (result) {
    is HeartbeatResult.Ok -> mapOf("ok" to true, "command" to result.command)
    is HeartbeatResult.Skipped -> mapOf("ok" to false, "code" to "skipped", "message" to result.reason)
    is HeartbeatResult.Unpaired -> mapOf("ok" to false, "code" to "unpaired", "message" to result.reason)
  }
}
