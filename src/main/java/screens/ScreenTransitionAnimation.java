package screens;

import R9.m_2;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.swmansion.rnscreens.B_2;

/**
 * An Animation that leaves the transformation as the default and passes each frame's interpolated
 * progress, from 0 to 1, to the fragment.
 */
public final class ScreenTransitionAnimation extends Animation {
    private final B_2 fragment;

    public ScreenTransitionAnimation(B_2 fragment) {
        m_2.f(fragment, "mFragment");
        this.fragment = fragment;
    }

    @Override // android.view.animation.Animation
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        m_2.f(t, "t");
        super.applyTransformation(interpolatedTime, t);
        this.fragment.j2(interpolatedTime, !this.fragment.u0());
    }
}
