package expo;

import expo.modules.kotlin.views.m_2;

/**
 * Adds nothing to its superclass and only passes the context through.
 */
public final class KotlinModuleView extends m_2 {
    public KotlinModuleView(ModuleViewContext context) {
        super(context);
    }
}
