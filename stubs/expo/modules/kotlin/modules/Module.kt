// Stand-in for the Expo modules host (it lives in the React Native app, with native JSI code, and is
// not rebuilt here). It keeps a module's definition so that a host can call its functions by name
// with arguments, hands each sendEvent to a listener that the host sets, and runs OnDestroy when the
// host destroys the module. Functions and async functions alike run on the caller's thread.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext {
  var reactContext: Context? = null
}

abstract class Module {
  val appContext = AppContext()
  var eventListener: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?>) = eventListener(name, body)

  abstract fun definition(): ModuleDefinitionData

  // The one-argument form stands here, outside the builder, so that a lambda without parameters
  // resolves to the builder's zero-argument form.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <R, P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val onDestroy: () -> Unit
) {
  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args.asList())

  fun destroy() = onDestroy()
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = Function(name, body)

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) = Function(name, body)

  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
