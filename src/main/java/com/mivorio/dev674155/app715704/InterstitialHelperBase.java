package com.mivorio.dev674155.app715704;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	private static AudioServiceReceiver stateReceiver;
	static boolean active;
	static boolean awaitingItem;
	static Context appContext;
	static AudioItem currentItem;
	private Runnable pendingAction;
	boolean canShow = true;

	/**
	 * Stores the given action and tries to load the interstitial for the given
	 * Activity. Depending on the state and on whether the load succeeded, the
	 * action is run right away.
	 * 
	 * @param activity
	 *            An <code>Activity</code> to load the interstitial for.
	 * @param action
	 *            A <code>Runnable</code> to run once the interstitial allows it.
	 * @return <code>true</code> if the Interstitial could be loaded; <code>
	 *         false</code> if not. 
	 */
	public final boolean showInterstitial(Activity activity, Runnable action) {
		pendingAction = action;

		if (getState() == InterstitialState.RUN_BEFORE_LOAD) {
			runPendingAction();
			AdManager.refresh();
		}
		
		// Try to start loading the interstitial for the activity
		boolean interstitialLoaded = loadFor(activity);
		
		if (interstitialLoaded) {
			if (getState() == InterstitialState.RUN_AFTER_LOAD) {
				runPendingAction();
				AdManager.refresh();
			}
		} else {
			// If the interstitial was not loaded, run the action now
			runPendingAction();
			AdManager.refresh();
		}
		
		return interstitialLoaded;
	}

	protected abstract boolean isReadyFor(Activity context);
	protected abstract boolean loadFor(Activity context);
	protected abstract boolean isLoaded();
	protected void onEnter(Activity activity) {}
	protected abstract int getState();
	
	protected final void onActivityPaused() {
		if (getState() == InterstitialState.RUN_ON_PAUSE || getState() == InterstitialState.RUN_ON_PAUSE_OR_RESUME) {
			runPendingAction();
		}
		AdManager.refresh();
	}
	
	protected final void onActivityResumed() {
		if (getState() == InterstitialState.RUN_ON_PAUSE_OR_RESUME) {
			runPendingAction();
		}
		AdManager.refresh();
	}
	
	static void registerReceiver(final Context context) {
		// Create the receiver and filter
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			// Register the receiver to receive player state changes
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterReceiver(final Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Paused:
					if (awaitingItem) {
						currentItem = intent.getParcelableExtra("com.mivorio.dev674155.app715704.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;
				default:
					break;
				}
			}
		}		
	}
}
