/*
 * Stand-in for Expo's module definition DSL: Name, Events, Function and AsyncFunction with typed
 * arguments, and .runOnQueue(scope) to run an async body on a coroutine scope. The host reads the result of
 * Module.definition() and calls its functions by name with the arguments that JS passes.
 */
package expo

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowLooper
import org.json.JSONArray
import org.json.JSONObject

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, JsFunction>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun Function(name: String, body: () -> Any?) = add(name, false, emptyList()) { body() }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, emptyList()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }

  fun add(name: String, async: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) =
    JsFunction(async, types, body).also { functions[name] = it }
}

class JsFunction(val async: Boolean, private val types: List<KType>, private val body: (List<Any?>) -> Any?) {
  private var scope: CoroutineScope? = null

  /** Runs the async body on [scope] instead of the host's background worker. */
  fun runOnQueue(scope: CoroutineScope) { this.scope = scope }

  /** Calls the function with JS arguments; the future is its promise. */
  fun call(args: List<Any?>): CompletableFuture<Any?> {
    val promise = CompletableFuture<Any?>()
    val run: () -> Unit = {
      try { promise.complete(body(types.indices.map { convert(args.getOrNull(it), types[it]) })) }
      catch (e: Throwable) { promise.completeExceptionally(e) }
    }
    val scope = scope
    when {
      !async -> run()
      scope != null -> scope.launch { run() }
      else -> worker.execute(run)
    }
    return promise
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null || value == JSONObject.NULL) {
      require(type.isMarkedNullable) { "a required argument is missing" }
      return null
    }
    return when (type.classifier as KClass<*>) {
      Int::class -> (value as Number).toInt()
      Double::class -> (value as Number).toDouble()
      List::class -> if (value is JSONArray) List(value.length()) { value.get(it) } else value
      else -> value
    }
  }

  companion object {
    private val worker = Executors.newCachedThreadPool()
  }
}

/** Waits for a promise, while the main thread runs its looper as the app's does. */
fun await(promise: CompletableFuture<Any?>): Any? {
  while (!promise.isDone) {
    ShadowLooper.idleMainLooper()
    Thread.sleep(2)
  }
  return try { promise.get() } catch (e: ExecutionException) { throw e.cause!! }
}
