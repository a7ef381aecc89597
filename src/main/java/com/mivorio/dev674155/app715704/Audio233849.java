/*
 * Runs a playlist screen: a list of tracks, a bar of music controls (play, pause, previous, next,
 * seek bar, shuffle and repeat indicators) and a track-info dialog, with playback handed to a
 * bound AudioService. The playlist is either built at once from resource arrays or, when those
 * need expanding, loaded or expanded by Audio233849_PlaylistManager, whose broadcasts come back to
 * PlaylistManagerReceiver; AudioServiceReceiver keeps the controls in step with the player.
 * onStart binds the service and registers the receivers, and onStop undoes both, so service and
 * broadcast handling only run between the two. Shuffle and repeat modes live in SharedPreferences
 * and are copied onto whichever Playlist objects exist. Track info follows one chain: a
 * context-menu choice sets pendingTrack, the progress dialog's preparation starts a fetch, and
 * showTrackInfo fills the info fields and opens the info dialog.
 */
package com.mivorio.dev674155.app715704;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio233849 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener, View.OnClickListener {
	/**
	 * Background colour for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	private static boolean firstRun = true;
	/**
	 * Passed to AppLabel.get to build the fallback share text when no track can be described;
	 * stays -1 in this class.
	 */
	int shareLabelId = -1;
	/**
	 * Together with pendingItemIndex, remembers which ringtone action (1 ringtone, 2 notification
	 * sound, 3 alarm) and which row are waiting across the write-settings screen and the
	 * permission prompt; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager; it decides
	 * between loading through the manager and building the playlist directly, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list; after a service connection it may be the very same object
	 * the service plays.
	 */
	private Playlist playlist;
	private CacheStore playlistHelper;
	/**
	 * When set, the next service connection or refreshList starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean reloadPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Records a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View infoView;
	/**
	 * Scroll offset of the info dialog's description, so a recreated dialog can return to where
	 * the user was; showTrackInfo resets it to 0.
	 */
	int infoScrollY;
	/**
	 * These strings hold the info dialog's text between the fetch and onPrepareDialog, and are
	 * saved in the instance state so the dialog can be refilled after recreation.
	 */
	String infoTrackTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	boolean showingTrackInfo;

	/**
	 * The track whose info is being fetched; set by the context menu before the progress dialog
	 * opens and cleared when the fetch ends or is cancelled. Saved as a parcelable so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;

	/**
	 * isNewStatusHtml compares a live track's uri against this value; when they match,
	 * onPrepareDialog shows an empty result instead of fetching. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastStatusHtml;

	/**
	 * Tint for the active controls and texts; secondaryColor tints the inactive shuffle and repeat
	 * indicators. Both are replaced by applyThemeColors during onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int primaryColor;
	private int secondaryColor;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Yields "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts both tints at the same value and both bind flags false; the real tints come from
	 * applyThemeColors later in onCreate.
	 */
	public Audio233849() {
		super();
		primaryColor = -536870913;
		secondaryColor = primaryColor;
		serviceBound = false;
		bindRequested = false;
	}

	/**
	 * On connection it stores the service, refreshes the seek bar, resumes blinking for a paused
	 * player, then reconciles playlists: an empty service playlist receives the activity's one
	 * without autoplay, and a matching one replaces the activity's object. Indicators are redrawn
	 * last from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Requires the service's onBind to return a ServiceBinder whose serviceReference
			// yields an AudioService; anything else fails the casts.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or a zero-size one gets the activity's playlist, with
				// autoplay off so nothing starts by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the activity and the service share one Playlist object. Mode
					// changes applied to one are seen by the other, which is why setPlaylistMode
					// checks hasSameOrder before shuffling a second time.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A reload that was waiting for the service now starts the first track.
				if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
			}
			// Indicators follow the stored preferences, not the service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the cache service and asks it to load this screen's cache file.
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio233849_cache.dat");
		}

		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			playlistHelper = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheTask;

	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the visible one
	 * instead of queuing another.
	 */
	private Toast toast = null;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused player's
	 * time blinks. It is started for the Paused state and stopped, with the label forced visible,
	 * for Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * serviceBound turns true on connection; bindRequested turns true as soon as bindService is
	 * called, so onStart does not bind twice while a connection is pending. onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean cacheBound;

	/**
	 * Created when the activity is constructed, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Context-menu switches: each is checked both when the menu is built and again when an item is
	 * chosen. shareActionEnabled instead decides whether share sits in the toolbar.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233849_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker about the "material" parent.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestWriteStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isNewStatusHtml(String url) {
		// A null uri yields false, so a live track without a uri is shown with an empty result.
		return (url != null && !url.equals(lastStatusHtml));
	}

	// True when the cache service has a downloaded file for this uri on disk.
	private boolean hasCachedFile(String uri) {
		// The uri checks run first, so getValue is only asked about non-empty uris, and only when
		// the cache service is bound.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getValue(uri)).exists();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in infoView so onPrepareDialog can fill it each time; OK
		// and cancel both clear showingTrackInfo so a saved state will not reopen it.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				dialog = builder.setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_INFO: {
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a fresh one.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Only filled while showingTrackInfo is set, which showTrackInfo does right before
			// showDialog and onCreate restores from saved state.
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (infoTrackTitle != null && infoTrackTitle.length() > 0) {
						titleText.setText(infoTrackTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section has a heading, a line and a text; an empty or null value sets all
				// three to GONE, so a track with no artist leaves no gap where the artist would
				// be.
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view has been laid out; a fresh
							// dialog scrolls to 0, a recreated one to the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			if (pendingTrack != null) {
				if (pendingTrack.source.isLive()) {
					// A live uri not yet seen starts a metadata fetch; a repeated one skips the
					// network and shows the empty result.
					if (isNewStatusHtml(pendingTrack.uri)) {
						final AudioItem track = pendingTrack;
						pendingTrack = track;
						MetadataFetchTask task = new MetadataFetchTask(new Audio233849TrackLoadCallback(this, track));
						infoTask = task;
						task.execute(track.uri);
					} else {
						showTrackInfo(pendingTrack, TrackResult.empty());
					}
				} else {
					final AudioItem track = pendingTrack;
					pendingTrack = track;
					// Asset tracks are opened from the APK assets, prefixed with the playlist
					// folder when there is one: folder "music" and uri "a.mp3" open "music/a.mp3".
					if (track.isAsset()) {
						MetadataTask task = new MetadataTask(new Audio233849TrackInfoCallback(this, track));
						infoTask = task;
						try {
							String uri = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio233849ShowTrackInfoRunnable(this, track));
							}
						}
					} else {
						// Remaining non-live tracks are read as remote streams and their result
						// goes straight to showTrackInfo.
						StreamInfoTask task = new StreamInfoTask(info -> showTrackInfo(track, info));
						infoTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				// With no pending track (cancelled, or restored after the fetch ended) the
				// progress dialog is removed; posting lets the current showDialog call return
				// first.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * The end point of every fetch path. It clears the fetch state at once, then posts the UI work
	 * through the handler so it runs on the main thread whatever thread called it.
	 */
	void showTrackInfo(final AudioItem track, final TrackResult info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			// A failed fetch (null) only removes the progress dialog and toasts.
			handler.post(info == null ? new Audio233849TrackInfoErrorRunnable(this) : new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					// Compares by identity, so only the instance returned by TrackResult.empty()
					// counts as no info.
					if (info == null || info == TrackResult.empty()) {
						infoTrackTitle = track.title;
						infoShoutcast = "";
					} else {
						// With track title "Radio One" and song title "Tune", the dialog title
						// becomes "Radio One", two line separators, then "Tune".
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							infoTrackTitle = track.title + lineSep + lineSep + info.getSongTitle();
						} else {
							infoTrackTitle = track.title;
						}
						// Only live tracks get this block: online or offline, then current and
						// unique listeners, peak listeners, maximum listeners and bitrate, one per
						// line; other tracks get an empty string, which hides the section.
						infoShoutcast = !track.source.isLive() ? "" : (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are a remote file's tags; a stream has none, so
					// onPrepareDialog hides those sections for it.
					infoArtist = info.artist;
					infoAlbum = info.album;
					infoYear = info.year;
					infoDescription = track.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatusHtml(track.uri);
				}
			});
		}
	}

	// Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the fetch has ended, and the dialog opens at the
	// top.
	void stopTrackInfoLookup() {
		infoTask = null;
		pendingTrack = null;
	}

	void resetTrackInfoScroll() {
		infoScrollY = 0;
	}

	/**
	 * Marks the row current in the activity's playlist, hands that playlist to the service and
	 * sends the play action with the row index. titleView is cleared so updateSeekBar reads the
	 * now-playing text again.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// With no adapter, no item, or no service nothing is sent, though the current index has
		// already been moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			// startService is used as well as binding, so the service is started rather than only
			// bound and keeps running after onStop unbinds it.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private boolean hasTelephony() {
		// Telephony is assumed when no TelephonyManager is available; a phone type of NONE reports
		// no telephony, which blocks setting a ringtone.
		boolean telephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			telephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return telephony;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share action on, share is shown permanently in the toolbar with its own icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists, and a refresh animation that was
		// asked for earlier starts now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item matching the stored shuffle mode: SEQUENTIAL checks off, any other
		// mode checks on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem sel = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (sel != null) sel.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatItemId;
				// ONE_TRACK and ALL_TRACKS check their own items; any other mode checks off.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem sel = repeatMenu.findItem(repeatItemId);
				if (sel != null) sel.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.share) {
			String subject = "";
			if (audioService != null && audioService.hasTrack()) {
				String playerTitle = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, playerTitle);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.showsUrl()) {
					if (subject.length() > 0) subject += " ";
					subject += track.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeTrack(playlist.getCurrentItem());
				}
			}
			if (subject.length() == 0) {
				subject = getString(R.string.listening_to, AppLabel.get(this, this.shareLabelId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
			startActivity(shareIntent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		} else if (id == R.id.refresh) {
			// Refresh saves the list position first, then asks the manager to expand the playlist
			// again.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			// handled stays false for the shuffle items, so super.onOptionsItemSelected also runs
			// for them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat items are only handled when a playlist exists; without one they fall through
			// to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			// This item always reports that there is no current track.
			Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled = false;
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Ringtone, notification and alarm need the write-settings permission first,
					// then the storage permission; groups 1 to 3 become the request codes carried
					// through both steps.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String subject = describeTrack(track);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, AppLabel.get(this, this.shareLabelId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
							} else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {      // show track info
					// Stores the track and opens the progress dialog, whose preparation starts the
					// fetch.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.source.isLive();
							pendingTrack = track;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				}
				case 11: {    // queue for download with autoplay
					// Only downloadable, non-live tracks are queued. The bound cache service is
					// called directly; without it the download is sent as an intent with the uri
					// and the autoplay flag, which is true here and false in group 12.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.downloadAudio(track.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {    // queue for download
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.downloadAudio(track.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {    // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) cacheService.cancelDownload(track.uri);
					}
					break;
				}
				case 14: {    // play now
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {   // pause
					if (audioService != null && playlist != null) {
						// Pause and stop only act when the chosen row is the current track of the
						// playlist the service is playing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {   // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: {   // reset play position
					// The saved play position lives in the cache service under the track's uri.
					// For the current track the player also seeks to 0; for other rows only the
					// stored value is reset, and only when the cache service is bound.
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.putInt(playlist.getUri(index), 0);
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(index), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {   // delete audio
					// Deletes through the bound cache service, or by intent when it is not bound.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteAudio(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Returns straight away so handled is not set to true for groups this screen
					// does not own.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@SuppressWarnings("StringConcatenationMissingWhitespace")
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission needs no runtime grant, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when the type is the phone ringtone. Each failure shows its own toast; success
	 * hands the track, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null) {
					if (track.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Keeps the pending action and asks for confirmation; OK opens the system write-settings page
	 * for this package under request 50, which onActivityResult resumes. Cancel, the negative
	 * button or dismissing the dialog all clear the pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Fall through to default
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * With the storage permission already granted the action runs at once, mapping code 1, 2 or 3
	 * to a ringtone type, and the pending values are cleared. Otherwise the system prompt is
	 * shown, preceded by an explanation dialog when the system asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestWriteStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, which holds the value set a few
								// lines earlier.
								ActivityCompat.requestPermissions(Audio233849.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Fall through to default
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Builds an empty playlist description (storage key, automatic expansion, current modes, owner
	 * class), places it in the manager's static slot, and starts the expand action with the four
	 * resource arrays and the file to save to. The manager answers with a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233849_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio233849/playlist_715704_674155_233849";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// PlaylistManagerReceiver later reads its result from this same slot through
		// getCurrentPlaylist.
		Audio233849_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233849_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233849_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233849_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233849_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233849_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The stored preference wins; the fallbacks to the playlist, the service or SEQUENTIAL only
	 * apply when no preferences object is returned. A stored name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode m;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			m = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			m = null;
		}
		if (m == null) {
			if (playlist != null) m = playlist.shuffleMode;
			else if (audioService != null) m = audioService.getShuffleMode();
			else m = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return m;
	}

	/**
	 * Same lookup as getShuffleMode, for the repeat mode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode m;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			m = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			m = null;
		}
		if (m == null) {
			if (playlist != null) m = playlist.repeatMode;
			else if (audioService != null) m = audioService.getRepeatMode();
			else m = Playlist.RepeatMode.OFF;
		}
		return m;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist. When the service
	 * holds a separate list in a different order, it is shuffled on its own as well.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode right after, such as the next
				// indicator tap, sees the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter; the activity's playlist field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// Views are looked up lazily and cached; onStop clears titleView and seekBar so they are
		// looked up again after a restart.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// The text is kept even when the view is missing, so it can be saved with the instance
		// state.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved row. A pending reload plays track 0 only when the service is stopped, or paused
	 * on another playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233849));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int index = pref.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}
			if (reloadPending && playlist != null && audioService != null) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !current)) {
					playTrackAt(0);
				}
				reloadPending = false;
			}
		}
	}

	/**
	 * maxAge reaches the manager as MAX_AGE_MILLISECS; onCreate passes 0 while track info is open
	 * or being fetched, and one day otherwise.
	 */
	private void loadPlaylistFromCache(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.LOAD", null, this, Audio233849_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233849_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.action.SAVE", null, this, Audio233849_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233849_playlist.json");
		// The playlist goes into the manager's static slot before the save action is sent.
		Audio233849_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
	 * playback state and current track.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The pause button shows only when the player is playing and holds this screen's playlist; the
	 * play button shows in every other case, so exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever the playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Looks up the seek bar on every call. It is enabled only while the service holds this
	 * screen's playlist; its maximum is the track duration, a position of -1 shows 0:00, and while
	 * playing progressUpdater is scheduled one second ahead.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A missing title view signals that the title must be reread, after onStop or
					// playTrackAt.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, so setProgress calls from code never move
						// the player. The time label follows the drag even when another playlist
						// is playing.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Example: title "Song", album "Live", year "1999" gives "Song (Live, 1999)". The uri is
	 * appended when it is sharable. With no title, the uri alone is used. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";
		if (item != null && ((trackName = item.title) != null && trackName.length() > 0)) {
			String album = item.album;
			// canonicalGenre holds the item's artist, so the second value in the parentheses is
			// the artist.
			String canonicalGenre = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasGenre = (canonicalGenre != null && canonicalGenre.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasAlbum || hasGenre || hasYear) {
				trackName += " (";
				if (hasAlbum) {
					trackName += album;
					if (hasGenre) trackName += ", " + canonicalGenre;
					if (hasYear) trackName += ", " + year;
				} else if (hasGenre) {
					trackName += canonicalGenre;
					if (hasYear) trackName += ", " + year;
				} else if (hasYear) {
					trackName += year;
				}
				trackName += ")";
			}
			if (item.showsUrl()) {
				if (trackName.length() > 0) trackName += " ";
				trackName += item.uri;
			}
		} else if (item != null && (trackName = item.uri) != null && trackName.length() > 0) {
			trackName = item.uri;
		} else {
			trackName = "";
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK gets the repeat-one icon, ALL_TRACKS the plain repeat icon, both in the
		// primary tint; OFF and anything else get the plain icon in the secondary tint.
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL sets the
		// shuffle icon in the secondary tint.
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio233849_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id in place of the stub's.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore instance data saved when activity was finished
		boolean gettingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			String lastHtml = savedInstanceState.getString("LastBad7Html");
			lastStatusHtml = lastHtml;
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a fetch was under way or the info dialog was open when the state was saved.
			gettingInfo = (pendingTrack != null) || showingTrackInfo;
			infoTrackTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		reloadPending = false;
		if (!Audio233849_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233849_track_types, R.array.Audio233849_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms; 0 is passed instead while track info
				// was open or being fetched.
				loadPlaylistFromCache((showingTrackInfo || gettingInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio233849/playlist_715704_674155_233849";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio233849_track_files, R.array.Audio233849_track_titles, R.array.Audio233849_track_descriptions, R.array.Audio233849_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// Recomputed only on a fresh start, since a restored state already carries both flags.
			if (savedInstanceState == null) needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233849_track_types, R.array.Audio233849_track_files);
			if (Audio233849_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Force the volume keys to control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		// -1 makes applyThemeColors take the tints from the toolbar theme.
		applyThemeColors(-1);
	}

	@SuppressWarnings("WeakerAccess")
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// against the old playlist.
				boolean needsUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist loadedPlaylist = Audio233849_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist loadedPlaylist = Audio233849_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

		// Hands the loaded playlist to the service, carrying over the current track position when the service plays the same playlist.
		private void syncPlaylistWithService(Playlist loaded) {
			// When the service plays another copy of the same playlist, the current track is found
			// in the loaded one: first the service's index when the same item sits there, then the
			// item itself, then its uri. Example: service at index 3 but the loaded list has that
			// track at 5, so 5 is used. An index of -1 leaves the loaded playlist's index
			// unchanged.
			if (audioService != null && loaded != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (!servicePlaylist.matches(playlist)) {
						if (!servicePlaylist.isSamePlaylist(loaded)) {
							// A service playing a different playlist keeps it; nothing is handed
							// over.
							return;
						}
						int trackIndex = servicePlaylist.getCurrentIndex();
						if (trackIndex == -1 || !AudioItem.areSame(loaded.getItem(trackIndex), audioService.getCurrentItem())) {
							AudioItem track = audioService.getCurrentItem();
							if (track != null) {
								trackIndex = loaded.indexOf(track);
								if (trackIndex == -1) {
									trackIndex = loaded.indexOfUri(track.uri);
								}
							} else {
								trackIndex = -1;
							}
						}
						if (loaded.isValidIndex(trackIndex)) {
							loaded.setCurrentIndex(trackIndex);
						}
					}
					// The loaded playlist takes the player's state so the list shows the right
					// play or pause state.
					loaded.playbackState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(loaded);
				audioService.trackIndex = 0;
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) blinkTimer.start();
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stop clears the title, unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int offset = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						seekBar.setProgress(offset);

						setCurrentTimeText(TimeFormatter.format(offset));
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newTitle = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					if (newTitle == null || newTitle.length() == 0) {
						newTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
					setTrackTitle(newTitle);
				} else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles the cache entries of every playlist track with
	 * the files on disk and the player's state, returning whether anything changed; onPostExecute
	 * then redraws the list once. The loops end early when the task is cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio233849 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			// Syncs the cache entries with the files on disk and with the current playback state.
			boolean modified = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For another playlist the comparison is made against AudioItem.empty(), so no
					// track here counts as the current one.
					AudioItem currentTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							boolean thisTrack = track.isSameTrack(currentTrack);
							if (owner.cacheService.contains(trackUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUri);
								boolean cached = cacheItem.cached;
								if (cached) {
									boolean haveFile = owner.hasCachedFile(trackUri);
									// An entry marked cached loses the mark when caching is off or
									// its file is gone.
									if (!cachingEnabled || !haveFile) {
										owner.cacheService.putBoolean(trackUri, false);
										modified = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live tracks are
								// started.
								if (autodownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.source.isLive()) {
										owner.cacheService.downloadAudio(track.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !thisTrack) {
										// Stop entries that are not the current track
										owner.cacheService.putItem(trackUri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current track's entry is set to STREAMING or PLAYING while
							// playing and to PAUSED while paused.
							if (samePlaylist && thisTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.putItem(trackUri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										owner.cacheService.putItem(trackUri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.putItem(trackUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached marks are checked.
					int size = owner.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							if (owner.cacheService.contains(trackUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUri);
								boolean cached = cacheItem.cached;
								if (cached) {
									boolean haveFile = owner.hasCachedFile(trackUri);
									if (!cachingEnabled || !haveFile) {
										owner.cacheService.putBoolean(trackUri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean modified = ((Boolean) result).booleanValue();
			if (!isCancelled() && modified) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * -1 takes the primary tint from the toolbar theme's text colour, keeping the old value when
	 * the theme attribute is not found; any other value is used as is. The secondary tint is
	 * derived from the primary, then both are applied to the controls.
	 */
	private void applyThemeColors(int statusBarColor) {
		if (statusBarColor == -1) {
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				Context hexColor = ThemeUtils.getThemedContext(this, id);
				primaryColor = ThemeUtils.getTextColor(hexColor);
			}
		} else {
			primaryColor = statusBarColor;
		}
		secondaryColor = primaryColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			Context hexColor = ThemeUtils.getThemedContext(this, id);
			secondaryColor = ThemeUtils.getSecondaryTextColor(hexColor, primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the player is playing and stops once it is not.
	 * Posted on the seek bar, it only runs while that view is attached.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int mutedColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(mutedColor);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233849.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can scroll back to it.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, the manager's stored status decides: EXPANDED expands again,
		// SAVED loads the saved file under the one-day limit.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio233849_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);    // Refresh the cache if it is > 24 hours old, otherwise just load it
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio233849_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these makes the next updateSeekBar look the views up again and reread the
		// title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so its callback cannot open a dialog on a destroyed activity.
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinkTimer != null) blinkTimer.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastStatusHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTrackTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts
				// the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast for each step.
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
}
