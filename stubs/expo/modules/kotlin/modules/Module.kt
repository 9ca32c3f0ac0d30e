// Stand-in for Expo's Android runtime (expo.modules.kotlin.modules), which no reachable registry
// serves: only the members this project's modules call. Functions really dispatch: a call by name
// converts its arguments to the lambda's parameter types and runs the module's own lambda.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends a declared event to JavaScript. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    val moduleName = appContext.registry.firstOrNull { it.module === this }?.name ?: javaClass.simpleName
    appContext.eventListener?.invoke(moduleName, name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val lifecycle: Map<String, List<() -> Unit>>,
  val functions: Map<String, (List<Any?>, Promise) -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val lifecycle = mutableMapOf<String, MutableList<() -> Unit>>()
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) = on("OnCreate", body)
  fun OnDestroy(body: () -> Unit) = on("OnDestroy", body)
  fun OnActivityDestroys(body: () -> Unit) = on("OnActivityDestroys", body)
  fun OnActivityEntersForeground(body: () -> Unit) = on("OnActivityEntersForeground", body)

  /**
   * Expo's builder also accepts AsyncFunction bodies that return their result and has overloads
   * for more parameters; this stub declares only zero to three parameters, with each body ending
   * in a Promise.
   */
  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { args, promise -> arity(name, args, 0); body(promise) }
  }

  inline fun <reified P0 : Any> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) {
    val t0 = P0::class.javaObjectType
    functions[name] = { args, promise ->
      arity(name, args, 1)
      body(convert(name, args, 0, t0) as P0, promise)
    }
  }

  inline fun <reified P0 : Any, reified P1 : Any> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> Unit) {
    val t0 = P0::class.javaObjectType
    val t1 = P1::class.javaObjectType
    functions[name] = { args, promise ->
      arity(name, args, 2)
      body(convert(name, args, 0, t0) as P0, convert(name, args, 1, t1) as P1, promise)
    }
  }

  inline fun <reified P0 : Any, reified P1 : Any, reified P2 : Any> AsyncFunction(name: String, noinline body: (P0, P1, P2, Promise) -> Unit) {
    val t0 = P0::class.javaObjectType
    val t1 = P1::class.javaObjectType
    val t2 = P2::class.javaObjectType
    functions[name] = { args, promise ->
      arity(name, args, 3)
      body(convert(name, args, 0, t0) as P0, convert(name, args, 1, t1) as P1, convert(name, args, 2, t2) as P2, promise)
    }
  }

  private fun on(event: String, body: () -> Unit) { lifecycle.getOrPut(event) { mutableListOf() } += body }

  @PublishedApi internal fun arity(name: String, args: List<Any?>, count: Int) {
    require(args.size == count) { "$name takes $count argument(s), got ${args.size}" }
  }

  /** Converts one decoded JavaScript value to the parameter's type, as Expo's converters do. */
  @PublishedApi internal fun convert(name: String, args: List<Any?>, index: Int, type: Class<*>): Any {
    val value = args[index]
    val converted: Any? = when {
      value is Number && type == Integer::class.java -> value.toInt()
      value is Number && type == java.lang.Long::class.java -> value.toLong()
      value is Number && type == java.lang.Double::class.java -> value.toDouble()
      value is Map<*, *> && Map::class.java.isAssignableFrom(type) -> value
      value is List<*> && List::class.java.isAssignableFrom(type) -> value
      type.isInstance(value) -> value
      else -> null
    }
    return converted ?: throw IllegalArgumentException(
      "$name: argument ${index + 1} cannot be cast to ${type.simpleName}: $value"
    )
  }

  internal fun build() = ModuleDefinitionData(name, events, lifecycle, functions)
}
