package com.valrelin.homewidgets

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.valrelin.homewidgets.data.WidgetSnapshot
import com.valrelin.homewidgets.render.BinderBudget
import com.valrelin.homewidgets.render.ChassisView
import com.valrelin.homewidgets.render.PlotContext
import com.valrelin.homewidgets.render.WidgetPainter

/**
 * Binds a [WidgetSnapshot] and its [ChassisView] into a [RemoteViews] at a chassis size:
 * title/subtitle/badge/KPIs/plot/status, the plot image delivery via [CanvasRenderer],
 * and the refresh + open-app PendingIntents.
 */
class ChassisBinder(private val context: Context) {

  /**
   * One renderer is reused for every bind from this binder.
   */
  private val renderer = CanvasRenderer(context)

  /**
   * [plotWidthPx]/[plotHeightPx] = the plot's display box in device px. Pass ≤0 to hide
   * the plot; the painter is then not called.
   */
  fun bind(
    appWidgetId: Int,
    size: String,
    snapshot: WidgetSnapshot,
    view: ChassisView,
    painter: WidgetPainter?,
    plotWidthPx: Int,
    plotHeightPx: Int,
    density: Float,
  ): RemoteViews {
    // Unknown size keys fall back to the 2×2 layout.
    val rv = RemoteViews(context.packageName, ChassisLayouts.layoutFor(size))

    rv.setTextViewText(R.id.home_widget_title, view.title)
    setTextOrGone(rv, R.id.home_widget_subtitle, view.subtitle)
    rv.setTextViewText(R.id.home_widget_badge, view.badgeText)
    setTextOrGone(rv, R.id.home_widget_status, view.statusLine)
    rv.setContentDescription(R.id.home_widget_root, view.contentDescription)

    // An update tile overrides KPIs, plot and status, but the refresh button and both tap intents
    // are still bound below.
    if (view.updateTile != null) {
      // Whole-tile replacement: one state line, KPIs + plot + status hidden so nothing
      // else competes with it.
      rv.setViewVisibility(R.id.home_widget_update_tile, View.VISIBLE)
      rv.setTextViewText(R.id.home_widget_update_tile, view.updateTile)
      rv.setViewVisibility(R.id.home_widget_plot, View.GONE)
      rv.setViewVisibility(R.id.home_widget_kpi_primary, View.GONE)
      rv.setViewVisibility(R.id.home_widget_kpi_secondary, View.GONE)
      rv.setViewVisibility(R.id.home_widget_status, View.GONE)
    } else {
      rv.setViewVisibility(R.id.home_widget_update_tile, View.GONE)
      bindKpis(rv, view)
      bindPlot(rv, appWidgetId, snapshot, view, painter, plotWidthPx, plotHeightPx, density)
    }

    rv.setViewVisibility(R.id.home_widget_refresh, if (view.showRefresh) View.VISIBLE else View.GONE)

    rv.setOnClickPendingIntent(
      R.id.home_widget_refresh,
      WidgetTapIntents.refresh(context, appWidgetId),
    )
    rv.setOnClickPendingIntent(
      R.id.home_widget_root,
      WidgetTapIntents.openApp(context, appWidgetId, snapshot.widgetId, snapshot.tap),
    )
    return rv
  }

  private fun bindKpis(rv: RemoteViews, view: ChassisView) {
    val primary = view.kpis.getOrNull(0)
    val secondary = view.kpis.getOrNull(1)
    // Hidden numbers win even when kpis is empty, so the "—" placeholder always shows.
    if (view.numbersHidden) {
      // Never show a real number on a hidden tile: a single "—" hint across both slots.
      rv.setViewVisibility(R.id.home_widget_kpi_primary, View.VISIBLE)
      rv.setTextViewText(R.id.home_widget_kpi_primary, "—")
      rv.setViewVisibility(R.id.home_widget_kpi_secondary, View.GONE)
      return
    }
    // A null or blank KPI hides its slot; KPIs beyond the second are never shown.
    setTextOrGone(rv, R.id.home_widget_kpi_primary, primary?.text)
    setTextOrGone(rv, R.id.home_widget_kpi_secondary, secondary?.text)
  }

  private fun bindPlot(
    rv: RemoteViews,
    appWidgetId: Int,
    snapshot: WidgetSnapshot,
    view: ChassisView,
    painter: WidgetPainter?,
    plotWidthPx: Int,
    plotHeightPx: Int,
    density: Float,
  ) {
    // Any of these conditions hides the plot before the painter runs.
    if (!view.plotVisible || painter == null || plotWidthPx <= 0 || plotHeightPx <= 0) {
      rv.setViewVisibility(R.id.home_widget_plot, View.GONE)
      return
    }
    val model = painter.paint(snapshot, PlotContext(plotWidthPx, plotHeightPx, snapshot.size))
    // A painter that returns no ops hides the plot rather than showing a blank image.
    if (model.ops.isEmpty()) {
      rv.setViewVisibility(R.id.home_widget_plot, View.GONE)
      return
    }
    // Device px / density = logical size of the display box.
    val logicalW = (plotWidthPx / density).toInt().coerceAtLeast(1)
    val logicalH = (plotHeightPx / density).toInt().coerceAtLeast(1)
    // The plan, not the box, fixes the bitmap's pixel size and delivery path.
    val plan = BinderBudget.plan(logicalW, logicalH, density)

    rv.setViewVisibility(R.id.home_widget_plot, View.VISIBLE)
    rv.setContentDescription(R.id.home_widget_plot, view.contentDescription)

    // On the file path, each bind rewrites the same cache file for this widgetId.
    val result = renderer.render(snapshot.widgetId, model, plan)
    when (result) {
      is CanvasRenderer.Output.Direct -> rv.setImageViewBitmap(R.id.home_widget_plot, result.bitmap)
      is CanvasRenderer.Output.FileUri -> {
        // Grant SystemUI read access to this content URI so it can decode the image.
        context.grantUriPermission(
          "com.android.systemui",
          result.uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        rv.setImageViewUri(R.id.home_widget_plot, result.uri)
      }
    }
  }

  private fun setTextOrGone(rv: RemoteViews, viewId: Int, text: String?) {
    // Blank text counts as absent and hides the view.
    if (text.isNullOrBlank()) {
      rv.setViewVisibility(viewId, View.GONE)
    } else {
      rv.setViewVisibility(viewId, View.VISIBLE)
      rv.setTextViewText(viewId, text)
    }
  }
}
