/* Stand-in for Expo's module view: the host's Android view, built on the view context's Context. */
package expo.modules.kotlin.views

import android.widget.FrameLayout
import expo.ModuleViewContext

open class ExpoView(context: ModuleViewContext) : FrameLayout(context.context)
