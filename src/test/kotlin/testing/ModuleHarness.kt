package testing

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Loads modules into the Expo stand-in as the host does, and calls their functions by name. */
class ModuleHarness(context: Context?) {
  val appContext = AppContext(context)
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

  init {
    // Events may arrive from the call threads, hence the thread-safe list.
    appContext.eventListener = { _, event, body -> events += event to body }
  }

  fun load(vararg modules: Module): ModuleHarness {
    // Every module is registered before any OnCreate runs, so an OnCreate can look up a module
    // loaded with it.
    modules.map { appContext.registry.register(it) }.forEach { it.post("OnCreate") }
    return this
  }

  fun holder(module: String): ModuleHolder = appContext.registry[module]!!

  /**
   * Calls `Module.function` on a background thread, as Expo runs async functions, and waits for its
   * promise, running the main looper meanwhile.
   */
  @Suppress("UNCHECKED_CAST")
  fun call(name: String, vararg args: Any?): Map<String, Any?> {
    val done = CountDownLatch(1)
    var value: Any? = null
    // If the function throws or never resolves, the latch stays up and the wait fails with "timed
    // out" after 20 s.
    Thread { holder(name.substringBefore('.')).call(name.substringAfter('.'), args.toList()) { value = it; done.countDown() } }.start()
    awaitTrue { done.count == 0L }
    return value as Map<String, Any?>
  }

  companion object {
    /** Waits up to 20 s for [condition], running the main looper as Android would. */
    fun awaitTrue(condition: () -> Boolean) {
      val end = System.currentTimeMillis() + 20_000
      while (!condition() && System.currentTimeMillis() < end) {
        // Runs what the code under test posted to the main looper, which nothing else drains in a
        // test.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
      assertTrue("timed out", condition())
    }
  }
}

/**
 * A fresh WorkManager for the test's application: [work] receives the work it starts, and its own
 * tasks run on one thread that [quiesce] drains, so none touches the database after the test.
 */
class TestWorkManager(private val context: Context, work: Executor) {
  init {
    // Drops any instance left by an earlier test, since WorkManager.initialize throws when one
    // already exists.
    WorkManagerImpl.setDelegate(null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    WorkManager.initialize(context, Configuration.Builder().setExecutor(work).setTaskExecutor(tasks).build())
  }

  /** Stops the work started and waits for every task that follows. */
  fun quiesce() {
    WorkManager.getInstance(context).cancelAllWork()
    // A task may post to the main looper and that post queue another task; three passes drain such
    // chains up to that depth.
    repeat(3) {
      shadowOf(Looper.getMainLooper()).idle()
      // Returns only after every task queued before it, the executor having a single thread.
      tasks.submit {}.get()
    }
  }

  private companion object {
    // Shared and never shut down: a late callback of an earlier test's WorkManager still finds it.
    val tasks = Executors.newSingleThreadExecutor()
  }
}
