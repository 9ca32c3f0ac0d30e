package com.valrelin.homewidgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import com.valrelin.homewidgets.data.WidgetDefinition
import com.valrelin.homewidgets.render.ChassisRegistry

/**
 * The configuration screen the launcher opens when the widget is added: pick one of the cached
 * bundle's widgets, one of its sizes and its params. Add stores the [WidgetBinding], paints the
 * widget and returns RESULT_OK; Close cancels. R holds no layout for it, so its views are built here.
 * Choices carry tags (`widget:<id>`, `size:<size>`, `param:<key>`, `param:<key>=<value>`).
 */
class WidgetConfigActivity : Activity() {

  /**
   * Stays INVALID when the launcher's intent has no widget id.
   */
  private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
  private lateinit var column: LinearLayout
  /**
   * Only initialised when widgets are listed. choose and add are reachable only from the views
   * built in that branch.
   */
  private lateinit var details: LinearLayout
  private var chosen: WidgetDefinition? = null
  private var size: String? = null
  private val values = mutableMapOf<String, Any?>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    // Backing out leaves the widget unplaced.
    setResult(RESULT_CANCELED, result())
    column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    setContentView(ScrollView(this).apply { addView(column) })
    setTitle(R.string.home_widget_config_title)

    val identity = WidgetIdentityStore.read(this)
    // Empty when there is no identity or no cached bundle.
    val widgets = identity?.let { HomeWidgets.service(this).cachedBundle(it)?.widgets }.orEmpty()
    when {
      identity == null -> column.addView(text(getString(R.string.home_widget_config_unpaired)))
      widgets.isEmpty() -> column.addView(text(getString(R.string.home_widget_config_empty)))
      else -> {
        column.addView(text(getString(R.string.home_widget_config_pick)))
        // A widget with a blank title is listed by its id.
        column.addView(choices(widgets.map { "widget:${it.id}" to it.title.ifBlank { it.id } }) { tag ->
          choose(widgets.first { "widget:${it.id}" == tag })
        })
        details = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(details)
        column.addView(button(R.string.home_widget_config_add) { add() })
      }
    }
    column.addView(button(R.string.home_widget_config_close) { finish() })
  }

  /** Shows the sizes the chosen widget supports and its params, defaults filled in. */
  private fun choose(def: WidgetDefinition) {
    chosen = def
    values.clear()
    details.removeAllViews()
    // Only sizes the chassis can draw are offered. With none, size stays null and Add does
    // nothing.
    val sizes = def.sizes.filter { it in ChassisRegistry.default().sizes() }
    size = sizes.firstOrNull()
    details.addView(text(getString(R.string.home_widget_config_size)))
    details.addView(choices(sizes.map { "size:$it" to it }, checked = size?.let { "size:$it" }) { tag ->
      size = tag.removePrefix("size:")
    })
    for (param in def.params) {
      // Defaults are stored first, so an option param left untouched keeps its default.
      values[param.key] = param.default
      details.addView(text(param.label))
      if (param.options.isNotEmpty()) {
        val options = param.options.map { "param:${param.key}=${it.value}" to it.label }
        // The default is preselected only when it equals one option's value as text.
        details.addView(choices(options, checked = param.default?.let { "param:${param.key}=$it" }) { tag ->
          values[param.key] = tag.substringAfter('=')
        })
      } else {
        details.addView(EditText(this).apply {
          tag = "param:${param.key}"
          // A null default shows an empty field.
          setText(param.default?.toString().orEmpty())
          if (param.type == "date") {
            hint = getString(R.string.home_widget_config_date_hint)
            inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
          }
        })
      }
    }
  }

  /** Stores the binding, paints the widget and places it; a required param left empty stops it. */
  private fun add() {
    val def = chosen ?: return
    val chosenSize = size ?: return
    for (param in def.params) {
      // Text fields are read only now and override their defaults. Option params keep their last
      // pick.
      details.findViewWithTag<EditText>("param:${param.key}")?.let { values[param.key] = it.text.toString() }
    }
    // A null or blank required value stops the add. The notice is inserted at the top, once per
    // press.
    if (def.params.any { it.required && values[it.key]?.toString().isNullOrBlank() }) {
      column.addView(text(getString(R.string.home_widget_config_required)), 0)
      return
    }
    // Params whose value is still null are left out of the binding.
    WidgetBindings.put(this, appWidgetId, WidgetBinding(def.id, chosenSize, values.filterValues { it != null }))
    // The provider paints it live, as on its refresh button.
    WidgetTapIntents.refresh(this, appWidgetId).send()
    setResult(RESULT_OK, result())
    finish()
  }

  private fun result() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

  private fun text(value: String) = TextView(this).apply { text = value }

  private fun button(label: Int, onClick: () -> Unit) =
    Button(this).apply { setText(label); setOnClickListener { onClick() } }

  /** A radio group of (tag, label) choices. */
  private fun choices(items: List<Pair<String, String>>, checked: String? = null, onPick: (String) -> Unit) =
    RadioGroup(this).apply {
      for ((itemTag, label) in items) {
        addView(RadioButton(context).apply {
          // Each button needs its own id for the RadioGroup to keep a single one checked.
          id = View.generateViewId()
          tag = itemTag
          text = label
          isChecked = itemTag == checked
          setOnClickListener { onPick(itemTag) }
        })
      }
    }
}
