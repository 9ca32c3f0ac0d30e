// The start: plays the Expo host (and Android's launcher and devices) under Robolectric. It starts
// the backend stub, loads the real modules, runs their OnCreate, then runs the calls given on the
// command line in order and prints every resolved value and every event a module sent.
//
// A call is `Module.function` or `Module.function [json, args]`. Host steps start with `@`:
//   @foreground         a new, different activity enters the foreground (@foreground same: the same one again)
//   @destroy            the foreground activity is destroyed
//   @close / @open      the app's modules are destroyed (OnDestroy) / loaded again (OnCreate)
//   @queue CMD          the backend queues CMD as the next heartbeat's pendingCommand
//   @revoke DEVICE      the backend revokes a device        @outage on|off   data services fail or not
//   @wait MS            time passes
//   @work               Android runs the scheduled background work now
//   @widget add WIDGET SIZE [key=value ...]   the launcher adds a widget and its configuration screen is filled in
//   @widget cancel      a widget is added and its configuration screen closed
//   @widget show|refresh|open ID              what it shows (plot saved as PNG) / tap its refresh button / tap it
import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.valrelin.homewidgets.DeviceSessionWorker
import com.valrelin.activitycontracts.ActivityContractsModule
import com.valrelin.homewidgets.HomeWidgetProvider
import com.valrelin.homewidgets.HomeWidgetsModule
import com.valrelin.homewidgets.R
import com.valrelin.homewidgets.WidgetConfigActivity
import com.valrelin.platformconfig.PlatformConfigModule
import com.valrelin.printerspp.PrinterSppModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import stubs.backend.BackendStub
import stubs.keystore.AndroidKeyStoreProvider

/**
 * JUnitCore builds Host itself and passes no arguments, so the command line reaches the test
 * through the "example.calls" system property as a JSON array. The exit code is 1 when any failure
 * was printed.
 */
fun main(args: Array<String>) {
  System.setProperty("example.calls", JSONArray(args.toList()).toString())
  val result = JUnitCore.runClasses(Host::class.java)
  result.failures.forEach { println("host failed: ${it.trace}") }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
  private val app = RuntimeEnvironment.getApplication()
  private val appContext = AppContext(app)
  private val printers = mapOf("00:11:22:33:44:55" to "Impressora Balcão", "66:77:88:99:AA:BB" to "Impressora Cozinha")
  private var lastWidget = 0

  @Test
  fun run() {
    // Android's part: the keystore, WorkManager's startup provider, Bluetooth with bonded printers.
    AndroidKeyStoreProvider.install()
    // Acquiring the client makes Robolectric create the androidx-startup provider, which
    // initializes WorkManager before any module schedules work. The client itself is not needed,
    // so it is closed at once.
    app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")?.close()
    // Without BLUETOOTH_CONNECT, the bonded devices and their names below could not be read.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setBondedDevices(printers.map { (address, name) ->
      ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    }.toSet())
    // Each update then yields a new View object. awaitRepaint compares views by identity, so
    // without this a repaint could go unseen.
    shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true)
    println("backend stub on 127.0.0.1:${BackendStub.start(8787)}")

    // The activity is set before open(), so every module's OnCreate already sees a current
    // activity.
    appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    appContext.eventListener = { module, event, body -> println("event $module.$event ${JSONObject.wrap(body)}") }
    open()
    // The backend stub is stopped even when a step throws.
    try {
      val calls = JSONArray(System.getProperty("example.calls") ?: "[]")
      for (i in 0 until calls.length()) step(calls.getString(i).trim())
    } finally {
      BackendStub.stop()
    }
  }

  private fun step(line: String) {
    println("\n> $line")
    // Splits at the first whitespace only, so JSON arguments stay whole: "Mod.fn [1, {"a": 2}]"
    // gives head "Mod.fn" and rest "[1, {"a": 2}]".
    val (head, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
    val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
    when (head) {
      "@foreground" -> {
        // Any word but "same", including none, builds a new activity.
        if (words.firstOrNull() != "same") appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        post("OnActivityEntersForeground")
        println("contract registrations: " + appContext.registry.joinToString { "${it.name}=${it.contractRegistrations}" })
      }
      "@destroy" -> post("OnActivityDestroys")
      "@close" -> appContext.registry.toList().forEach { it.post("OnDestroy"); appContext.registry.unregister(it) }
      "@open" -> open()
      "@queue" -> BackendStub.queueCommand(rest)
      "@revoke" -> BackendStub.revoke(rest)
      "@outage" -> BackendStub.outage = rest == "on"
      "@wait" -> Thread.sleep(rest.toLong())
      "@work" -> {
        // Only enqueued or running work is run. Finished or cancelled entries are only listed.
        val scheduled = work().filter { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
        println("scheduled work: " + work().joinToString { "${it.state}" })
        // Android's job scheduler runs the scheduled job now: the worker's own doWork.
        if (scheduled.isNotEmpty()) {
          val wm = WorkManagerImpl.getInstance(app)
          val params = WorkerParameters(
            scheduled[0].id, Data.EMPTY, scheduled[0].tags, WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, EmptyCoroutineContext, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
          )
          // doWork runs here on this thread, outside WorkManager's executor, and only the first
          // scheduled entry runs.
          println("work ran: ${DeviceSessionWorker(app, params).doWork()}")
        }
      }
      "@widget" -> widget(words)
      else -> call(head, if (rest.isBlank()) JSONArray() else JSONArray(rest))
    }
  }

  private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("home-widgets-device-session").get()

  private fun open() {
    // All modules are registered before any OnCreate is posted, in this order. Event delivery
    // follows the same order.
    listOf<Module>(PlatformConfigModule(), ActivityContractsModule(), PrinterSppModule(), HomeWidgetsModule())
      .map { appContext.registry.register(it) }
      .forEach { it.post("OnCreate") }
  }

  private fun post(event: String) = appContext.registry.forEach { it.post(event) }

  private fun call(name: String, args: JSONArray) {
    // The module name is the text before the first dot. An unknown module is reported and the call
    // skipped.
    val holder: ModuleHolder = appContext.registry[name.substringBefore('.')] ?: return println("no module ${name.substringBefore('.')}")
    val done = CountDownLatch(1)
    var value: Any? = null
    // Expo runs async functions off the main thread.
    Thread {
      try {
        holder.call(name.substringAfter('.'), (0 until args.length()).map { decode(args.get(it)) }) { value = it; done.countDown() }
      } catch (e: IllegalArgumentException) {
        value = "rejected: ${e.message}"
        done.countDown()
      }
    }.start()
    // A function that never resolves gives "(no answer)" after 30 s instead of hanging the run.
    await { done.count == 0L }
    println(if (done.count == 0L) "= ${JSONObject.wrap(value)}" else "(no answer)")
    if (name == "PrinterSpp.printRfcomm") printerReceived()
  }

  /** The printer's side: the bytes that reached the socket, then a fresh socket for the next job. */
  private fun printerReceived() {
    // Robolectric keeps the socket it hands out in a static field. Null means no print job opened
    // one, so nothing is read.
    val socket = ReflectionHelpers.getStaticField<BluetoothSocket?>(ShadowBluetoothDevice::class.java, "bluetoothSocket") ?: return
    val sink = shadowOf(socket).outputStreamSink
    val bytes = ByteArray(sink.available()).also { sink.read(it) }
    println("printer received ${bytes.size} bytes: ${String(bytes)}")
    // A closed socket is cleared so the next job gets a fresh one rather than the closed one.
    if (!socket.isConnected) ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
  }

  private fun widget(words: List<String>) {
    val manager = AppWidgetManager.getInstance(app)
    // The second word is taken as a widget id; when it is absent or not a number, the last added
    // widget is used.
    val id = words.getOrNull(1)?.toIntOrNull() ?: lastWidget
    when (words.firstOrNull()) {
      "add", "cancel" -> {
        lastWidget = shadowOf(manager).createWidget(HomeWidgetProvider::class.java, R.layout.home_widget_loading)
        // The loading view is kept so awaitRepaint can tell when the provider's paint replaces it.
        val before = shadowOf(manager).getViewFor(lastWidget)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, lastWidget)
        val screen = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        val root = screen.window.decorView
        println("configuration screen for widget $lastWidget: ${texts(root)}")
        if (words[0] == "add") {
          // Choices with no matching tag are skipped, so the screen's own message about a missing
          // param shows instead.
          words.getOrNull(1)?.let { root.findViewWithTag<View>("widget:$it")?.performClick() }
          words.getOrNull(2)?.let { root.findViewWithTag<View>("size:$it")?.performClick() }
          // Each key=value tries a radio option first, then a text field. A word without '=' uses
          // the whole word as both key and value.
          for ((key, value) in words.drop(3).map { it.substringBefore('=') to it.substringAfter('=') }) {
            root.findViewWithTag<View>("param:$key=$value")?.performClick()
              ?: root.findViewWithTag<EditText>("param:$key")?.setText(value)
          }
        }
        button(root, if (words[0] == "add") R.string.home_widget_config_add else R.string.home_widget_config_close).performClick()
        // Placed only when the screen returned RESULT_OK. On Close or a missing required param,
        // its texts are printed.
        val placed = shadowOf(screen).resultCode == Activity.RESULT_OK
        println(if (placed) "widget $lastWidget placed" else "widget $lastWidget not placed: ${texts(root)}")
        if (placed) { awaitRepaint(lastWidget, before); show(lastWidget) }
      }
      "show" -> show(id)
      "refresh" -> {
        val before = shadowOf(manager).getViewFor(id)
        // The !! fails the run when the widget has no view or no refresh button yet.
        before!!.findViewById<View>(R.id.home_widget_refresh)!!.performClick()
        awaitRepaint(id, before)
        show(id)
      }
      "open" -> {
        shadowOf(manager).getViewFor(id)!!.findViewById<View>(R.id.home_widget_root)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        println("opened: ${started?.action} ${started?.data} package=${started?.`package`}")
      }
    }
  }

  /** What the widget's RemoteViews show, and its plot saved as a PNG. */
  private fun show(id: Int) {
    val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id) ?: return println("no widget $id")
    println("widget $id shows: ${texts(view)}")
    val plot = view.findViewById<ImageView>(R.id.home_widget_plot)
    val bitmap = (plot?.drawable as? BitmapDrawable)?.bitmap
    if (plot?.visibility == View.VISIBLE && bitmap != null) {
      val file = File("target/example/widget-$id.png").apply { parentFile.mkdirs() }
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("plot ${bitmap.width}x${bitmap.height} saved to $file")
    }
  }

  /**
   * Depth-first, skipping hidden subtrees and blank texts. Button labels are bracketed to tell
   * them apart.
   */
  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(if (view is Button) "[${view.text}]" else view.text.toString())
    else -> emptyList()
  }

  private fun button(root: View, label: Int): View {
    val text = app.getString(label)
    // Buttons are matched by their exact label from resources. The !! fails the run when none
    // matches.
    fun find(v: View): View? = if (v is Button && v.text == text) v
      else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(root)!!
  }

  private fun awaitRepaint(id: Int, before: View?) = await { shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id) !== before }

  /** Waits up to 30 s while running the main looper, as Android would. */
  private fun await(done: () -> Boolean) {
    // Returns silently on timeout, so callers check their condition again afterwards.
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) {
      // idle runs the main looper's tasks that are due now. The sleep lets background threads make
      // progress.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
  }

  /**
   * JSON null becomes Kotlin null, and objects and arrays become maps and lists recursively, so
   * modules receive plain Kotlin values.
   */
  private fun decode(v: Any?): Any? = when (v) {
    JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { decode(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { decode(v.get(it)) }
    else -> v
  }
}
