/*
 * The start: runs AuraModule as its host, Expo's runtime in an app, does, here on Robolectric (the
 * Android host) with the device stand-in. It makes the demo media, creates the module, gives it the
 * app's context, reads its definition, then makes the calls that a JSON file lists, in order, and
 * prints each result or rejection, and each "progress" event as it arrives.
 *
 *   mvn -q test -Dtest=Start -Dcalls=example/calls.json
 *
 * The calls file is a JSON array of { "fn": name, "args": [...] }, with optional "as": key to keep
 * the result, "$key" in a string argument for a kept result, "background": true for an async call
 * that is not awaited before the next one (it is awaited at the end), and "afterMs" to wait first.
 */
package example

import app.media.AuraModule
import expo.await
import java.io.File
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
  private val kept = HashMap<String, String>()

  @Test fun run() {
    Media.demo(File("target/media"))
    val module = AuraModule()
    module.appContext.reactContext = RuntimeEnvironment.getApplication()
    module.eventListener = { name, body -> println("    event $name ${JSONObject(body)}") }
    val definition = module.definition()
    println("${definition.name}: events ${definition.events}, functions ${definition.functions.keys}")
    val calls = JSONArray(File(System.getProperty("calls")).readText())
    val background = mutableListOf<Pair<String, CompletableFuture<Any?>>>()
    for (i in 0 until calls.length()) {
      val call = calls.getJSONObject(i)
      val name = call.getString("fn")
      val args = call.optJSONArray("args") ?: JSONArray()
      val values = List(args.length()) { args.get(it).let { a -> if (a is String) fill(a) else a } }
      Thread.sleep(call.optLong("afterMs", 0))
      println("$name ${JSONArray(values)}")
      val function = definition.functions[name]
      if (function == null) {
        println("  $name: unknown function")
        continue
      }
      val promise = function.call(values)
      if (call.optBoolean("background")) background += name to promise else report(name, promise, call.optString("as"))
    }
    for ((name, promise) in background) report(name, promise, "")
  }

  private fun report(name: String, promise: CompletableFuture<Any?>, key: String) {
    try {
      val result = await(promise)
      val shown = JSONObject.wrap(result)?.toString() ?: "null"
      if (key.isNotEmpty()) kept[key] = shown
      println("  $name resolved: $shown")
    } catch (e: Throwable) {
      println("  $name rejected: $e")
    }
  }

  private fun fill(arg: String) = Regex("\\$(\\w+)").replace(arg) { kept[it.groupValues[1]] ?: it.value }
}
