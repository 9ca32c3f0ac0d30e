/*
 * Robolectric tests for the home-screen widgets. They pair and sync through the module, add
 * widgets with the shadow AppWidgetManager and WidgetConfigActivity, then read the views the
 * manager holds for each widget id. The helpers add, text, plot and button wrap that flow:
 * addWidget opens the configuration screen, applies the chosen tags, presses the add button, and
 * waits for a new view object when the screen finished with RESULT_OK. Assertions cover titles,
 * KPI texts, plot bitmaps, status, update and error tiles, stored WidgetBindings, and the intents
 * that taps and the refresh button fire. setUp moves the JVM default time zone so local time is
 * mid-afternoon, and tearDown restores it.
 */
package com.valrelin.homewidgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.valrelin.homewidgets.render.ChassisViewModel
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import stubs.keystore.AndroidKeyStoreProvider
import testing.ModuleHarness
import testing.TestWorkManager
import testing.ModuleHarness.Companion.awaitTrue

/**
 * NATIVE graphics mode makes the plot bitmaps hold real pixels, which the paint assertions sample.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetsWidgetTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHarness(app)
  private lateinit var workManager: TestWorkManager
  private val manager = AppWidgetManager.getInstance(app)
  private lateinit var identity: Map<String, Any?>
  /**
   * Captured at construction so tearDown can restore the default zone that setUp replaces.
   */
  private val zone = TimeZone.getDefault()

  @Before
  fun setUp() {
    AndroidKeyStoreProvider.install()
    // The start callback discards work, so no worker body runs in these tests.
    workManager = TestWorkManager(app) {}
    // The heatmap's active hours are 07:00-23:00: run where it is mid-afternoon now.
    val utcHour = java.time.LocalTime.now(ZoneOffset.UTC).hour
    // Picks the offset that makes local time 15:00, kept within -12..+11 hours: at 03:00 UTC,
    // floorMod(24, 24) - 12 = -12, and 03:00 - 12 h gives 15:00; at 20:00 UTC, floorMod(7, 24) -
    // 12 = -5, giving 15:00.
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(15 - utcHour + 12, 24) - 12)))
    // Each update then yields a new View object, which the identity checks (!==) in addWidget and
    // the refresh test rely on.
    shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
    identity = HomeWidgetsSessionTest.identity("http://127.0.0.1:${BackendStub.start()}")
    host.load(HomeWidgetsModule())
    host.call("HomeWidgets.configureIdentity", identity)
  }

  @After
  fun tearDown() {
    workManager.quiesce()
    TimeZone.setDefault(zone)
    BackendStub.stop()
  }

  private fun pairAndSync() {
    host.call("HomeWidgets.depositSession", mapOf("accessToken" to "pending", "refreshPayload" to mapOf("deviceId" to "dev-1", "secret" to "s3cret-dev-1")))
    // A successful sync reports vocabulary version 3 and no error.
    assertEquals(mapOf("ok" to true, "vocabularyVersion" to 3, "error" to null), host.call("HomeWidgets.sync", identity))
  }

  /** The launcher adds a widget and opens its configuration screen; [fill] picks the choices. */
  private fun addWidget(fill: (View) -> Unit): Pair<Int, Activity> {
    // The widget starts with the loading layout; `before` is kept so a later repaint can be
    // detected by identity.
    val id = shadowOf(manager).createWidget(HomeWidgetProvider::class.java, R.layout.home_widget_loading)
    val before = shadowOf(manager).getViewFor(id)
    val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
    val screen = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
    fill(screen.window.decorView)
    // The add button is found by its label; the safe call lets this pass on screens that show no
    // add button.
    button(screen.window.decorView, R.string.home_widget_config_add)?.performClick()
    // Waits for a repaint only when the screen finished with RESULT_OK; a cancelled screen returns
    // at once.
    if (shadowOf(screen).resultCode == Activity.RESULT_OK) awaitTrue { shadowOf(manager).getViewFor(id) !== before }
    return id to screen
  }

  /**
   * Clicks the views tagged "widget:<id>" and "size:<size>", then any extra tags such as
   * "param:channel=online"; a missing tag fails through !!.
   */
  private fun add(widget: String, size: String, vararg tags: String) = addWidget { root ->
    (listOf("widget:$widget", "size:$size") + tags).forEach { root.findViewWithTag<View>(it)!!.performClick() }
  }.first

  /**
   * Returns null when the view exists but is not VISIBLE; a view missing from the layout fails
   * through !!.
   */
  private fun text(id: Int, viewId: Int): String? =
    shadowOf(manager).getViewFor(id)!!.findViewById<TextView>(viewId)!!.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

  /**
   * Null when the plot is hidden or its drawable is not a BitmapDrawable.
   */
  private fun plot(id: Int) = shadowOf(manager).getViewFor(id)!!.findViewById<ImageView>(R.id.home_widget_plot)!!
    .takeIf { it.visibility == View.VISIBLE }?.drawable as? BitmapDrawable

  private fun button(root: View, label: Int): Button? {
    // Depth-first search for the first Button whose text equals the given string resource.
    fun find(v: View): Button? = if (v is Button && v.text == app.getString(label)) v
      else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(root)
  }

  @Test
  fun syncAfterTheReactContextIsGoneAnswersAnError() {
    // A harness with no React context: the module is registered directly, and sync must answer
    // code error instead of throwing.
    val gone = ModuleHarness(null)
    gone.appContext.registry.register(HomeWidgetsModule())
    assertEquals("error", gone.call("HomeWidgets.sync", identity)["code"])
  }

  @Test
  fun syncAndWidgetsAddedOnTheHomeScreenArePaintedLive() {
    pairAndSync()
    // The synced bundle lists four widget ids, in this order.
    assertEquals(listOf("sales-week", "orders-heatmap", "cash-flow", "margin-forecast"), host.call("HomeWidgets.widgetIds", identity)["ids"])

    val sales = add("sales-week", "4x2", "param:channel=online")
    // The configuration screen stores the widget's binding, including the chosen param, under its
    // widget id.
    assertEquals(WidgetBinding("sales-week", "4x2", mapOf("channel" to "online")), WidgetBindings.get(app, sales))
    assertEquals("Vendas da semana", text(sales, R.id.home_widget_title))
    assertTrue(text(sales, R.id.home_widget_kpi_primary)!!.startsWith("R$ "))
    // In a normal paint the status line is hidden.
    assertNull(text(sales, R.id.home_widget_status))
    val heatmap = addWidget { root ->
      root.findViewWithTag<View>("widget:orders-heatmap")!!.performClick()
      root.findViewWithTag<View>("size:4x4")!!.performClick()
      // A date param is typed into its EditText, not picked by tag.
      root.findViewWithTag<EditText>("param:since")!!.setText("2026-11-01")
    }.first
    val flows = add("cash-flow", "4x2")
    val small = add("sales-week", "2x2")
    for (id in listOf(sales, heatmap, flows, small)) {
      val bitmap = plot(id)!!.bitmap
      // Painted, not blank: the plot holds more than one colour.
      assertTrue((0 until bitmap.width).map { bitmap.getPixel(it, bitmap.height / 2) }.toSet().size > 1)
    }
    // A 2x2 plot is narrower than a 4x2 one.
    assertTrue(plot(small)!!.bitmap.width < plot(sales)!!.bitmap.width)
    // A different channel gives other numbers.
    assertTrue(text(small, R.id.home_widget_kpi_primary) != text(sales, R.id.home_widget_kpi_primary))

    // The update-app tile for a widget newer than this app's vocabulary.
    val newer = add("margin-forecast", "2x2")
    // margin-forecast shows the default update message and no plot.
    assertEquals(ChassisViewModel.DEFAULT_UPDATE_MESSAGE, text(newer, R.id.home_widget_update_tile))
    assertNull(plot(newer))
  }

  @Test
  fun outageGivesStaleAndErrorTilesAndRefreshAndTapsFireTheirIntents() {
    pairAndSync()
    val sales = add("sales-week", "4x2", "param:channel=store")
    val kpi = text(sales, R.id.home_widget_kpi_primary)
    // The outage starts after the first good paint, so last-good rows exist for this widget.
    BackendStub.outage = true

    // Refresh button: a broadcast to the provider that repaints live, now from the last good rows.
    val refresh = shadowOf(manager).getViewFor(sales)!!
    refresh.findViewById<View>(R.id.home_widget_refresh)!!.performClick()
    awaitTrue { shadowOf(manager).getViewFor(sales) !== refresh }
    // While the backend is down, the widget shows a stale "Atualizado " line, the KPI from the
    // first paint, and a visible refresh button.
    assertTrue(text(sales, R.id.home_widget_status)!!.startsWith("Atualizado "))
    assertEquals(kpi, text(sales, R.id.home_widget_kpi_primary))
    assertNotNull(text(sales, R.id.home_widget_refresh))

    val flows = add("cash-flow", "4x4")
    // cash-flow is first added during the outage and has no cache, so it shows "Sem conexão" and a
    // dash instead of its KPI.
    assertEquals("Sem conexão", text(flows, R.id.home_widget_status))
    assertEquals("—", text(flows, R.id.home_widget_kpi_primary))

    // repaint reports two widgets painted: the two added in this test.
    assertEquals(mapOf("ok" to true, "painted" to 2), host.call("HomeWidgets.repaint"))
    assertTrue(text(sales, R.id.home_widget_status)!!.startsWith("Atualizado "))

    // A tap opens the app on the widget's route and query.
    shadowOf(manager).getViewFor(sales)!!.findViewById<View>(R.id.home_widget_root)!!.performClick()
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals("shellmobile", opened.data!!.scheme)
    assertEquals("sales", opened.data!!.host)
    assertEquals("store", opened.data!!.getQueryParameter("channel"))

    // Removing the widget forgets its binding.
    shadowOf(manager).getAppWidgetProviderFor(sales).onDeleted(app, intArrayOf(sales))
    assertNull(WidgetBindings.get(app, sales))
  }

  @Test
  fun configurationScreenNeedsAPairedDeviceASyncedBundleAndRequiredParams() {
    // With the identity preferences cleared, the screen cancels, shows the unpaired message and
    // offers a close button.
    app.getSharedPreferences("home_widgets_identity", 0).edit().clear().commit()
    val (_, unpaired) = addWidget {}
    assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaired).resultCode)
    assertNotNull(button(unpaired.window.decorView, R.string.home_widget_config_close))
    assertTrue(texts(unpaired).contains(app.getString(R.string.home_widget_config_unpaired)))

    // Identity restored but nothing synced yet: the screen shows the empty message.
    host.call("HomeWidgets.configureIdentity", identity)
    val (_, empty) = addWidget {}
    assertTrue(texts(empty).contains(app.getString(R.string.home_widget_config_empty)))

    pairAndSync()
    // orders-heatmap is chosen without its since param, so adding is refused: the screen cancels,
    // shows the required message and stores no binding.
    val (id, screen) = addWidget { root -> root.findViewWithTag<View>("widget:orders-heatmap")!!.performClick() }
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    assertTrue(texts(screen).contains(app.getString(R.string.home_widget_config_required)))
    assertEquals(app.getString(R.string.home_widget_config_date_hint), screen.window.decorView.findViewWithTag<EditText>("param:since")!!.hint)
    assertNull(WidgetBindings.get(app, id))
  }

  /**
   * At xxxhdpi a 4x4 plot is wider than 800 px; the test expects it to be written as a PNG under
   * the cache dir's home_widgets folder.
   */
  @Test
  @Config(qualifiers = "xxxhdpi")
  fun aLargePlotIsDeliveredThroughTheFileProvider() {
    pairAndSync()
    val sales = add("sales-week", "4x4")
    val image = plot(sales)!!.bitmap
    assertTrue(app.cacheDir.resolve("home_widgets/plot_sales-week.png").isFile)
    assertTrue(image.width > 800)
  }

  /**
   * Collects the text of every TextView in the window, including Buttons and EditTexts,
   * depth-first.
   */
  private fun texts(screen: Activity): List<String> {
    fun all(v: View): List<String> = when (v) {
      is android.view.ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
      is TextView -> listOf(v.text.toString())
      else -> emptyList()
    }
    return all(screen.window.decorView)
  }
}
