/*
 * Creates one module per test instance on the Robolectric application, collects its event bodies,
 * and exposes its functions by name.
 */
package app.media

import android.app.Application
import expo.await
import java.io.File
import java.util.Collections
import org.robolectric.RuntimeEnvironment

/** AuraModule as its host runs it, on the device stand-in. */
open class HostTest {
  val app: Application = RuntimeEnvironment.getApplication()
  val module = AuraModule().also { it.appContext.reactContext = app }
  val events: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())
  private val definition = module.definition().also { module.eventListener = { _, body -> events += body } }

  /**
   * start returns the promise without awaiting it, and call waits for its result; getValue throws
   * on an unknown name.
   */
  fun start(name: String, vararg args: Any?) = definition.functions.getValue(name).call(args.toList())

  fun call(name: String, vararg args: Any?) = await(start(name, *args))

  fun file(name: String) = File(app.cacheDir, name).path
}
