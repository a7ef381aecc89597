/*
 * Exercises three helpers that no page uses. For AspectRatioImageView, measure nests the view in
 * two FrameLayouts, the outer one with the id android.R.id.list and 400x400 layout params, so the
 * aspectParent attribute can name it. AnimationStarter is run directly against a view's
 * visibility. For InterstitialHelperBase, the Interstitial subclass appends each load and each run
 * of the pending action to a log, so each assertion checks the order of calls that a state
 * produces.
 */
package com.mivorio.dev674155.app715704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The rules of the small views and helpers that no page uses yet. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 100x50 drawable, measured in the given specs. */
    private AspectRatioImageView measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
        // The attributes from the builder reach the constructor, where aspectMatch and the
        // aspectParent settings are read.
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 100x50 drawable gives a 2:1 ratio: a width of 300 yields a height of 150, and a height
        // of 100 yields a width of 200.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        // This id is what the aspectParent attribute names in the capped case.
        ancestor.setId(android.R.id.list);
        // The ancestor is never measured or laid out, so only these layout params carry its width
        // of 400; half of that is the cap of 200.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static AttributeSetBuilder match(String flags) {
        // The flags are "width", "height" or both joined with "|".
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, flags);
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() throws Exception {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

        // Width fixed at exactly 300, height at most 1000: the height follows the width, 300 / 2 =
        // 150.
        AspectRatioImageView widthBound = measure(match("width"), exactly300, upTo1000);
        assertEquals(300, widthBound.getMeasuredWidth());
        assertEquals(150, widthBound.getMeasuredHeight());

        // Height fixed at exactly 100: the width follows, 100 * 2 = 200.
        AspectRatioImageView heightBound = measure(match("height"), upTo1000, MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, heightBound.getMeasuredWidth());
        assertEquals(100, heightBound.getMeasuredHeight());

        // half the 400 wide ancestor caps the width at 200
        AspectRatioImageView capped = measure(match("width|height")
                .addAttribute(R.attr.aspectParent, "@android:id/list")
                .addAttribute(R.attr.aspectParentRatioX, "0.5"), exactly300, exactly300);
        // Both sides match and 300 exceeds 400 * 0.5 = 200, so the width drops to 200 and the
        // height to 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // an id that names no ancestor caps nothing, also in a window, whose root has no View parent
        AspectRatioImageView uncapped = measure(match("width|height")
                .addAttribute(R.attr.aspectParent, "@android:id/empty")
                .addAttribute(R.attr.aspectParentRatioX, "0.5"), exactly300, exactly300);
        // Attaching the ancestor to the launched page's content makes the walk up the tree reach
        // the window's root, whose parent is not a View.
        Activity home = AppLauncher.launch().get();
        ((ViewGroup) home.findViewById(android.R.id.content)).addView((View) uncapped.getParent().getParent());
        // Measured again once attached, so the search for the ancestor runs through the window.
        uncapped.measure(exactly300, exactly300);
        // No cap applies, so the size is the same as with the width bound alone.
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(150, uncapped.getMeasuredHeight());
    }

    @Test
    public void animationStarterSkipsAGoneView() {
        View view = new View(context);
        Animation animation = new AlphaAnimation(0f, 1f);
        // A GONE view gets no animation from run.
        view.setVisibility(View.GONE);
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());

        // An INVISIBLE view does get it, so only GONE is skipped.
        view.setVisibility(View.INVISIBLE);
        new AnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());
    }

    /** An interstitial helper in a state, whose load succeeds or fails; shows at once with a logging action. */
    private static final class Interstitial extends InterstitialHelperBase {
        /**
         * Returned by getState; it decides when the pending action runs.
         */
        private final int state;
        /**
         * Serves as both the result of loadFor and the answer of isLoaded.
         */
        private final boolean loads;
        final StringBuilder log = new StringBuilder();

        Interstitial(int state, boolean loads) {
            this.state = state;
            this.loads = loads;
            // Requested with a null activity while still in the constructor, so the log of each
            // new instance already holds the calls that the state makes at once.
            showInterstitial(null, () -> log.append("action "));
        }

        @Override
        protected boolean isReadyFor(Activity activity) {
            return true;
        }

        @Override
        protected boolean loadFor(Activity activity) {
            log.append("load ");
            return loads;
        }

        @Override
        protected boolean isLoaded() {
            return loads;
        }

        @Override
        protected int getState() {
            return state;
        }
    }

    @Test
    public void interstitialRunsThePendingActionAsItsStateSays() {
        assertEquals("action load ", new Interstitial(InterstitialState.RUN_BEFORE_LOAD, true).log.toString());
        assertEquals("load action ", new Interstitial(InterstitialState.RUN_AFTER_LOAD, true).log.toString());
        // A load that fails makes RUN_ON_PAUSE run the action right after the load instead of
        // waiting for a pause.
        assertEquals("load action ", new Interstitial(InterstitialState.RUN_ON_PAUSE, false).log.toString());

        Interstitial onPause = new Interstitial(InterstitialState.RUN_ON_PAUSE, true);
        onPause.onActivityResumed();
        // With a load that succeeds, RUN_ON_PAUSE does nothing on resume.
        assertEquals("load ", onPause.log.toString());
        onPause.onActivityPaused();
        onPause.onActivityPaused();
        // The first pause runs the action; the second one leaves the log unchanged, so it runs
        // once.
        assertEquals("load action ", onPause.log.toString());

        Interstitial onResume = new Interstitial(InterstitialState.RUN_ON_PAUSE_OR_RESUME, true);
        onResume.onActivityResumed();
        // RUN_ON_PAUSE_OR_RESUME runs the action on resume.
        assertEquals("load action ", onResume.log.toString());
    }
}
