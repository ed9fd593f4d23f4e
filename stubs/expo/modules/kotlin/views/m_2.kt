/* Stand-in for Expo's module view: the host's Android view, built on the view context's Context. */
package expo.modules.kotlin.views

import android.widget.FrameLayout
import expo.ModuleViewContext

open class m_2(context: ModuleViewContext) : FrameLayout(context.context)
