/*
 * An ExpoView that adds nothing beyond building from a ModuleViewContext.
 */
package expo;

import expo.modules.kotlin.views.ExpoView;

public final class KotlinModuleView extends ExpoView {
    public KotlinModuleView(ModuleViewContext context) {
        super(context);
    }
}
