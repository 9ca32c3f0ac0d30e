package com.valrelin.homewidgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.net.Uri
import androidx.core.content.FileProvider
import com.valrelin.homewidgets.render.BinderBudget
import com.valrelin.homewidgets.render.DrawOp
import com.valrelin.homewidgets.render.PlotModel
import com.valrelin.homewidgets.render.TextAlign
import java.io.File

/**
 * The Android raster backend: executes a backend-agnostic [PlotModel] on a [Canvas] at the
 * size given by a [BinderBudget.Plan], and delivers the result either as a bitmap or as a
 * FileProvider content URI.
 */
class CanvasRenderer(private val context: Context) {

  /**
   * Rasterize [model] at the plan's pixel size and deliver it the way the plan says.
   * [widgetId] names the cache file on the FILE_PROVIDER path.
   */
  fun render(widgetId: String, model: PlotModel, plan: BinderBudget.Plan): Output {
    // RGB_565 stores no alpha at 2 bytes per pixel, e.g. 400×200 px = 160,000 bytes, so op alpha
    // only blends over earlier ops and the output is opaque.
    val bitmap = Bitmap.createBitmap(plan.widthPx, plan.heightPx, Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    // Scale model units -> canvas pixels so the plot fills its box.
    canvas.scale(
      plan.widthPx.toFloat() / model.widthPx.coerceAtLeast(1),
      plan.heightPx.toFloat() / model.heightPx.coerceAtLeast(1),
    )
    draw(canvas, model)
    return when (plan.delivery) {
      BinderBudget.Delivery.DIRECT -> Output.Direct(bitmap)
      BinderBudget.Delivery.FILE_PROVIDER -> Output.FileUri(writeToFile(widgetId, bitmap))
    }
  }

  /** Execute the op list in order. Alpha colors carry their own transparency. */
  private fun draw(canvas: Canvas, model: PlotModel) {
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Ops are painted in list order, so later ops cover earlier ones.
    for (op in model.ops) {
      when (op) {
        is DrawOp.Fill -> {
          fillPaint.color = op.color
          // A cornerPx of 0 draws square corners.
          canvas.drawRoundRect(
            op.rect.left,
            op.rect.top,
            op.rect.right,
            op.rect.bottom,
            op.cornerPx,
            op.cornerPx,
            fillPaint,
          )
        }
        is DrawOp.Stroke -> {
          strokePaint.color = op.color
          strokePaint.strokeWidth = op.widthPx
          canvas.drawLine(op.x0, op.y0, op.x1, op.y1, strokePaint)
        }
        is DrawOp.Polyline -> {
          strokePaint.color = op.color
          strokePaint.strokeWidth = op.widthPx
          // The round join stays on the shared stroke paint for later ops. A single drawLine
          // segment has no join, so Stroke ops look the same.
          strokePaint.strokeJoin = Paint.Join.ROUND
          val path = Path()
          op.points.forEachIndexed { i, p ->
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
          }
          canvas.drawPath(path, strokePaint)
        }
        is DrawOp.FillPath -> {
          // Trace the points, then close the strip back along the baseline.
          fillPaint.color = op.color
          val path = Path()
          op.points.forEachIndexed { i, p ->
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
          }
          // With no points the path stays empty and drawPath draws nothing.
          if (op.points.isNotEmpty()) {
            path.lineTo(op.points.last().x, op.baselineY)
            path.lineTo(op.points.first().x, op.baselineY)
            path.close()
          }
          canvas.drawPath(path, fillPaint)
        }
        is DrawOp.Label -> {
          textPaint.color = op.color
          // The canvas is already scaled to model units, so sizePx is used verbatim.
          textPaint.textSize = op.sizePx
          textPaint.textAlign = when (op.align) {
            TextAlign.START -> Paint.Align.LEFT
            TextAlign.CENTER -> Paint.Align.CENTER
            TextAlign.END -> Paint.Align.RIGHT
          }
          // op.y is the text's vertical center: shift by the measured bounds' center
          // to get the baseline.
          val bounds = Rect()
          textPaint.getTextBounds(op.text, 0, op.text.length, bounds)
          // E.g. bounds top -10, bottom 2 gives exactCenterY -4, so the baseline is op.y + 4.
          val baselineY = op.y - bounds.exactCenterY()
          canvas.drawText(op.text, op.x, baselineY, textPaint)
        }
      }
    }
  }

  /** Write the rasterized bitmap as PNG to the app cache and return its FileProvider URI. */
  private fun writeToFile(widgetId: String, bmp: Bitmap): Uri {
    val dir = File(context.cacheDir, "home_widgets")
    // The result is ignored; mkdirs also returns false when the directory already exists.
    dir.mkdirs()
    // Stable name: each render for a widget overwrites the last.
    val file = File(dir, "plot_$widgetId.png")
    // PNG is lossless; the quality argument is ignored.
    file.outputStream().use { out ->
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority is
    // configured to serve this cache path.
    val authority = "${context.packageName}.homewidgets.fileprovider"
    return FileProvider.getUriForFile(context, authority, file)
  }

  /** Which delivery path was used — informs which RemoteViews call to make. */
  sealed class Output {
    /** Use `RemoteViews.setImageViewBitmap(...)`. */
    data class Direct(val bitmap: Bitmap) : Output()

    /** Use `RemoteViews.setImageViewUri(...)` after granting read access to the URI. */
    data class FileUri(val uri: Uri) : Output()
  }
}
