package com.mivorio.dev674155.app715704;

/**
 * When InterstitialHelperBase runs the pending action, by the helper's getState(): before loading
 * the interstitial, after it loaded, when the activity pauses, or when it pauses or resumes.
 * An interstitial that does not load lets the action run at once in every state.
 */
final class InterstitialState {
    static final int RUN_BEFORE_LOAD = 0;
    static final int RUN_AFTER_LOAD = 1;
    static final int RUN_ON_PAUSE = 2;
    static final int RUN_ON_PAUSE_OR_RESUME = 3;

    private InterstitialState() {}
}
