/*
 * An Android Animation that adds no transformation of its own. On each frame, it reports the
 * interpolated progress to its ScreenFragment through dispatchTransitionProgressEvent, passing
 * true as the second argument while the fragment is not resumed.
 */
package screens;

import kotlin.jvm.internal.Intrinsics;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.swmansion.rnscreens.ScreenFragment;

public final class ScreenTransitionAnimation extends Animation {
    private final ScreenFragment fragment;

    public ScreenTransitionAnimation(ScreenFragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "mFragment");
        this.fragment = fragment;
    }

    @Override // android.view.animation.Animation
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Intrinsics.checkNotNullParameter(t, "t");
        super.applyTransformation(interpolatedTime, t);
        this.fragment.dispatchTransitionProgressEvent(interpolatedTime, !this.fragment.isResumed());
    }
}
