package com.mivorio.dev674155.app715704;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

// Holds only a weak reference to the view so that a pending Runnable
// does not keep the view alive after its activity is gone.

final class AnimationStarter implements Runnable {
    public AnimationStarter(final View view, final Animation animation) {
        super();
        viewRef = new WeakReference<View>(view);
        mAnimation = animation;
    }

    @Override
    public final void run() {
        // Returns null once the view has been collected, and the run then does nothing.
        final View view = viewRef.get();
        final Animation animation = mAnimation;
        if ((view != null) && (animation != null)) {
            // check to make sure view is still visible
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(animation);
            }
        }
    }

    private final WeakReference<View> viewRef;
    private final Animation mAnimation;
}
