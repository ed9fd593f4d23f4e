/*
 * Stand-in for Expo's module runtime (the host that loads AuraModule inside a React Native app):
 * the module base class and its app context, with only what AuraModule uses.
 */
package expo.modules.kotlin.modules

import android.content.Context
import expo.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class Module {
  val appContext = AppContext()

  /** Whoever listens to the module's events on the host side. */
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }
}

class AppContext {
  /** The app's android Context; null until the app is up. */
  var reactContext: Context? = null

  /** The background coroutine scope that modules run their jobs on. */
  val backgroundCoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
}
