/* Stand-in for the context that Expo's runtime hands to a module view it creates. */
package expo

import android.content.Context

class ModuleViewContext(val context: Context)
