// Stand-in for Expo's Android runtime (expo.modules.kotlin), which no reachable registry serves:
// only the members this project's modules call, plus what the host needs to load and drive them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

/** What Expo hands every module: the Android context, the foreground activity and the module registry. */
class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
  val registry = ModuleRegistry(this)

  /** Where [Module.sendEvent] delivers (JavaScript's listeners); null when nothing listens. */
  var eventListener: ((module: String, event: String, body: Map<String, Any?>?) -> Unit)? = null
}

/** The loaded modules, in load order. */
class ModuleRegistry(private val appContext: AppContext) : Iterable<ModuleHolder> {
  private val holders = mutableListOf<ModuleHolder>()

  fun register(module: Module): ModuleHolder {
    module.appContext = appContext
    return ModuleHolder(module).also { holders += it }
  }

  fun unregister(holder: ModuleHolder) { holders -= holder }

  operator fun get(name: String): ModuleHolder? = holders.firstOrNull { it.name == name }

  override fun iterator(): Iterator<ModuleHolder> = holders.iterator()
}

/** One loaded module: its definition, built once, and the dispatch of calls and lifecycle events to it. */
class ModuleHolder(val module: Module) {
  val definition: ModuleDefinitionData = module.definition()
  val name: String get() = definition.name

  /** How many times the module's activity contracts were registered. */
  var contractRegistrations = 0
    private set

  fun registerContracts() { contractRegistrations++ }

  /** Runs the module's own blocks for a lifecycle event ("OnCreate", "OnActivityEntersForeground", ...). */
  fun post(event: String) = definition.lifecycle[event]?.forEach { it() }

  /** Calls an AsyncFunction by name with already-decoded arguments (numbers, strings, booleans, maps, lists). */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val fn = definition.functions[function]
      ?: throw IllegalArgumentException("$name has no function '$function'")
    fn(args, promise)
  }
}
