/*
 * Runs a playlist screen for audio tracks. It works with AudioService for playback and, once
 * cacheConnection is connected, with AudioCacheService for downloads. It lists tracks in a
 * RecyclerView through PlaylistAdapter and mirrors playback in a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar. The playlist is built at once from resource
 * arrays, or, when those arrays mark it expandable, by Audio233855_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver applies. The local playlist and the service's playlist are
 * kept in step by onServiceConnected, syncServicePlaylist and playTrackAt, and
 * AudioServiceReceiver acts on player broadcasts only while the service holds this screen's
 * playlist. The player binding and all three receivers live from onStart to onStop, while track
 * info uses managed dialog 3 (progress and fetch) and dialog 2 (result), whose content fields
 * survive recreation through the saved instance state.
 */
package com.mivorio.dev674155.app715704;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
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

public class Audio233855
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean sRetryEnabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle. It is saved as StatusText, and comparing it with the
	 * no_track string decides whether a Stopped state or a stopped now-playing update blanks the
	 * title.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
	 * asynchronous, so nearly every handler checks it for null before use.
	 */
	private AudioService audioService;
	private Audio233855.AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection. isCachedFileAvailable, the context menu cache actions and
	 * CacheSyncTask all treat a null cacheService as no cache, and some actions fall back to
	 * sending an intent instead.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private Audio233855.SetRingtoneReceiver ringtoneReceiver;
	private Audio233855.PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled with interruption and cleared in onStop, so a sync never outlives the visible
	 * screen.
	 */
	private Audio233855.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once when dialog 2 is created. onPrepareDialog fills it before each showing and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of dialog 2. It is saved and restored so a recreated dialog reopens
	 * where it was, and it is reset to 0 whenever a new lookup result is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It must be set before showDialog(3), because preparing
	 * that dialog reads it to start the lookup. It is parcelled as GettingTrackInfo so a lookup
	 * restarts after recreation, and it is cleared when the lookup ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the cancel listener of dialog 3 and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a value written on one thread is seen on another. hasNewHtml refuses to refetch
	 * a URL equal to it, and it is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager. In that
	 * case onStop saves the playlist file and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first point at which both the playlist and the service are available starts
	 * track 0 and then clears the flag. onServiceConnected does so unconditionally, while
	 * refreshPlaylistView does so only if the service is stopped, or paused on another playlist.
	 */
	private boolean awaitingPlaylistSync;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh may be requested before the options menu exists. startProgressWhenReady remembers
	 * such a request so onCreateOptionsMenu can start the animation later, and needRefreshAction
	 * decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be showing. Both ways of closing it clear the flag, and it is
	 * saved so a recreated activity can refill the dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Local playlist shown in the list. After onServiceConnected it can be the very same object
	 * the service holds, so changes to one are then seen by the other.
	 */
	private Playlist playlist;
	private CacheStore cacheCallback;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppLabel.get for share text when no track text can be built.
	 */
	int shareFallbackRes = -1;

	/**
	 * Carry a requested sound action and its track across the rationale dialog, the permission
	 * request and the write-settings screen. Here the type is the menu group 1 to 3, not a
	 * RingtoneManager type, and -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is created lazily and reused by showToast, which only changes its text before
	 * showing it.
	 */
	private Toast statusToast = null;
	/**
	 * Placeholders until applyToolbarTint replaces both from the toolbar theme or from an explicit
	 * tint.
	 */
	private int activeTintColor = 0xDFFFFFFF;
	private int inactiveTintColor = 0xDFFFFFFF;

	/**
	 * serviceBindPending is set as soon as bindService is called. It stops onStart from binding
	 * twice, and it lets onStop unbind even before the connection callback has run.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Ringtone, notification and alarm default to off and share to on. The context menu offers
	 * each action only while its flag is set, and onContextItemSelected acts only under the same
	 * flag.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOptionVisible = true;

	/**
	 * The visibility the next blink tick applies: true shows the time and false hides it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with no looper argument while the activity is constructed, so it binds to the main
	 * thread and runs every posted runnable there.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Player connection. On connect it adopts the service, refreshes the seek bar, reconciles the
	 * two playlists and updates the mode icons. On disconnect it clears only serviceBound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service, and get() on it yields the instance
			// used everywhere else.
			Audio233855.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Audio233855.this.serviceBound = true;
			Audio233855.this.updateSeekBar();
			// A service that is already paused makes the current time blink at once, just as a
			// Paused broadcast does in AudioServiceReceiver.
			if (Audio233855.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio233855.this.startBlinking();
			}

			// If the service already holds the same playlist, the service's object replaces the
			// local one, so both then share one instance with its index and state. If the service
			// has none or an empty one, it is given the local playlist. A different, non-empty
			// service playlist is left alone.
			if ((Audio233855.this.playlist != null) && (Audio233855.this.audioService != null)) {
				Playlist servicePlaylist = Audio233855.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (Audio233855.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio233855.this.playlist = servicePlaylist;
						Audio233855.this.audioService.trackIndex = 0;
						Audio233855.this.audioService.setAutoPlay(false);
						// The adapter is switched to the adopted object so the list reflects the
						// service's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter)Audio233855.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio233855.this.audioService.setPlaylist(Audio233855.this.playlist);
					Audio233855.this.audioService.trackIndex = 0;
					Audio233855.this.audioService.setAutoPlay(false);
				}

				// A pending start request can only be carried out now that the service exists, so
				// it plays track 0 here.
				if (Audio233855.this.awaitingPlaylistSync) {
					Audio233855.this.playTrackAt(0);
					Audio233855.this.awaitingPlaylistSync = false;
				}
			}

			Audio233855.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio233855.this.serviceBound = false;
		}
	};

	/**
	 * Cache connection. On connect it marks the cache as bound and asks the service for the cache
	 * stored under Audio233855_cache.dat. On disconnect it drops cacheCallback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Audio233855.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Audio233855.this.cacheServiceBound = true;
			Audio233855.this.cacheService.requestCache("Audio233855_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio233855.this.cacheServiceBound = false;
			Audio233855.this.cacheCallback = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkOn and then flips it. Starting from false, ticks go hidden,
			// shown, hidden, and so on; stopBlinking forces the view visible so a stop never
			// leaves the time hidden.
			if (Audio233855.this.currentTimeView != null) {
				if (Audio233855.this.blinkOn) {
					Audio233855.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio233855.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio233855.this.blinkOn = !Audio233855.this.blinkOn;
			}
		}
	});

	/**
	 * Runs on the seek bar's message queue. Once a second while the service is playing, it copies
	 * the position into the bar and the current-time text and then reposts itself. When playback
	 * is not playing, the chain ends and updateSeekBar starts a new one later.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				// A position of -1 is shown as 0:00. Any other value goes through TimeFormatter;
				// for example, 65000 becomes the formatted time of that position.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233855_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Caches the view after the first lookup. onStop and playTrackAt clear the cached reference,
	 * and updateSeekBar reads a null reference as the cue to fetch the title from the service
	 * again.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * True only when the service is known and isSamePlaylist matches its playlist with this
	 * screen's. The play and pause buttons, the prev and next routing, the seek bar and
	 * AudioServiceReceiver all depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Shows pause and hides play only when playing is true and the service holds this playlist.
	 * Otherwise play is shown. Example: playing=true while the service plays another playlist
	 * still yields play visible and pause gone.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final int playPauseButtonVisibility = playing && isPlayingCurrentPlaylist() ? View.VISIBLE : View.GONE;

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playPauseButtonVisibility == View.VISIBLE) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playPauseButtonVisibility == View.VISIBLE) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Needs both the controller and the view. After stopping it forces the time visible, because
	 * the last tick may have hidden it.
	 */
	private void stopBlinking() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then moves it and the time text to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Both modes come from shared preferences, not from the playlist, so the icons reflect the
	 * stored choice.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Marks the index current in the local playlist, hands that playlist to the service and sends
	 * the service's play action with the index in TRACK_INDEX. Nothing is sent while the adapter
	 * has no item at that index or the service is not connected yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			// The same intent both starts the service and, if no binding exists yet, binds to it,
			// so the later connection callback refreshes the controls.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next updateSeekBar fetch the now-playing
			// text for the new track.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Starts the LOAD action of the playlist manager for Audio233855_playlist.json and passes
	 * maxAgeMilliSecs on as MAX_AGE_MILLISECS. onCreate passes one day, or 0 when track info must
	 * be restored. PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylistFile(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.LOAD", null, this, Audio233855_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233855_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Builds share text from a track. With a title, the non-empty artist, album and year are
	 * appended in brackets, and the URI follows if showsUrl is set. Without a title, the URI is
	 * used alone. Example: title "Song", artist "A", year "1999" and no album gives "Song (A,
	 * 1999)". An empty result returns "" rather than a wrapped string, so callers can choose their
	 * own fallback.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null) {
			nowPlaying = audioItem.title;
			if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";

					if (hasArtist) {
						nowPlaying += artist;

						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				if (audioItem.showsUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				String itemUrl = audioItem.uri;
				if ((itemUrl != null) && (itemUrl.length() > 0)) {
					nowPlaying = audioItem.uri;
				} else {
					nowPlaying = "";
				}
			}
		}

		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/*package*/ class ShoutcastInfoCallback implements TrackInfoTask.Listener
	{
		private final Audio233855 activity;
		private final AudioItem item;

		ShoutcastInfoCallback(Audio233855 _activity, AudioItem _item)
		{
			activity = _activity;
			item = _item;
		}

		@Override
		public void onTrackInfo(TrackResult info)
		{
			activity.showTrackInfo(item, info);
		}
	}

	/*package*/ class TrackInfoCallback implements TrackInfoTask.MetadataListener
	{
		private final Audio233855 activity;
		private final AudioItem item;

		TrackInfoCallback(Audio233855 _activity, AudioItem _item)
		{
			activity = _activity;
			item = _item;
		}

		@Override
		public void onMetadata(final String title, final String artist, final String album, final String year)
		{
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					activity.removeDialog(3);
					activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
					activity.trackInfoArtist = artist;
					activity.trackInfoAlbum = album;
					activity.trackInfoYear = year;
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(2);
				}
			});
		}
	}

	/**
	 * Closes dialog 3. With an item it shows dialog 2 filled from an empty result, so a failed
	 * lookup still shows the item's title and description. With a null item only the progress
	 * dialog goes away.
	 */
	private class ShowTrackFailedRunnable implements Runnable
	{
		final Audio233855 activity;
		final AudioItem item;

		ShowTrackFailedRunnable(Audio233855 _activity, AudioItem _item) {
			activity = _activity;
			item = _item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			if (item != null) {
				activity.showTrackInfo(item, TrackResult.empty());
			}
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackResult info) {
		// The comparison with TrackResult.empty() is by reference, so only a distinct info object
		// adds the five-line block of status, current/total listeners, peak, maximum and bitrate.
		if ((info != null) && (info != TrackResult.empty())) {
			// The platform line separator joins the lines shown in the dialog's text views.
			String lineSep = System.getProperty("line.separator");
			// Example: an item titled "Radio" whose info reports the song "Tune" gets the title
			// "Radio", a blank line, then "Tune". A blank song title leaves the item title alone.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}

			// Any non-zero online value counts as online.
			String online = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

			// A remote file has no server status.
			trackInfoShoutcast = !audioItem.source.isLive() ? "" : online + lineSep +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are a remote file's tags, blank for a stream, so dialog 2 hides
		// those sections then.
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from lookup callbacks, so it clears the lookup state first and then does all of its
	 * UI work on uiHandler. A null result posts the failure runnable instead of opening dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackResult trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			// A failed fetch (null) only removes the progress dialog and toasts.
			uiHandler.post(trackInfo == null ? new Audio233855TrackInfoFailedRunnable(this) : new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	// Steps of the track info helpers: the lookup has ended, and the dialog opens at the top.
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE only retints the current drawable with the active color. SEQUENTIAL and any other
	 * mode reset the drawable and tint it with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, persists it as
	 * PLAYLIST_MODE and toasts msg when it is non-empty. When shuffling, the service's playlist is
	 * shuffled again only if there is no local playlist or hasSameOrder reports a different order.
	 * That check matters when both fields refer to one object, which onServiceConnected can cause.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The same preferences file and keys are read by getShuffleMode and getRepeatMode. commit
		// writes synchronously before returning.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
	 * active. OFF and any other value use the plain drawable tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio233855.this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, persists it as REPEAT_MODE and
	 * toasts msg when it is non-empty. Callers in onOptionsItemSelected do this only while a local
	 * playlist exists.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * True only when a cache service exists, the URL is non-empty and the path the cache maps it
	 * to exists on disk.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getValue(url)).exists();
	}

	// Hands the new playlist to the service, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// When the service's playlist already matches the current local one, the index
				// search is skipped and the new playlist keeps its own index. When it is unrelated
				// to the new playlist, the method returns and the service keeps its own playlist.
				if (!svcPlaylist.matches((Object)playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// If the service's stored index is -1 or does not point, in the new list, at
					// the item it is actually on, the index is looked up again in the new list,
					// first by item and then by URL. Example: the service is on "b.mp3", which the
					// new list has at index 3, so the new list's current index becomes 3.
					if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem svcAudioItem = audioService.getCurrentItem();
						if (svcAudioItem != null) {
							index = newPlaylist.indexOf(svcAudioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(svcAudioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist, so the list shows the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist at all also gets the new one, with no index adjustment.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233855_activity_title);

		// Fills the control bar from the music_controls layout. NO_ID leaves the inflated root
		// with the id from its own layout, and a null result hides the stub.
		ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlsViewStub.inflate();
			if (inflatedControls == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often. The other controls are looked up only here to attach this activity as their
		// click listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}

		ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		// A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open dialog 2 both count as pending track info, and
			// either makes the playlist load below use a maximum age of 0 instead of one day.
			trackInfoPending = (this.trackInfoItem != null) ? true : this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the restored title back into the control bar before any service data arrives.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		awaitingPlaylistSync = false;
		// If the manager is not already loading, an expandable playlist is requested from it, and
		// any other playlist is built at once from the four resource arrays. If it is loading,
		// only the flags are set, and the result arrives later by broadcast.
		if (!Audio233855_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233855_track_types, R.array.Audio233855_track_files);
			if (playlistExpandable) {
				// Need playlist file first.
				needRefreshAction = true;
				// Example: a fresh start passes DAY_IN_MILLIS, while a recreation with dialog 2
				// open or a lookup pending passes 0.
				loadPlaylistFile((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio233855/playlist_715704_674155_233855";
				// The expander joins the files, titles, descriptions and types arrays into one
				// playlist. The stored shuffle and repeat modes and this class name are set before
				// build.
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio233855_track_files, R.array.Audio233855_track_titles, R.array.Audio233855_track_descriptions, R.array.Audio233855_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets both flags from the same test, and only on a first
				// creation. After recreation the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233855_track_types, R.array.Audio233855_track_files);
			}
			// startRefreshAnimation only records the request if the options menu does not exist
			// yet.
			if (Audio233855_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTint to take its colors from the toolbar theme.
		applyToolbarTint(-1);
	}

	/**
	 * Binds the player and registers three receivers. Each step is guarded by its own flag or null
	 * check so a repeated onStart neither binds nor registers twice, and onStop undoes all of
	 * them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running. The START action intent
			// is only the binding target here.
			Intent boundIntent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
			boundIntent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(boundIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register for some player-related intents
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}

		// Results of SetRingtoneService, started from setItemAsSound.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}

		// Playlist manager outcomes, handled by PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		// Before the connection exists this only finds and disables the seek bar; the connection
		// callback calls it again.
		updateSeekBar();
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it leaves a request for
	 * onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any remembered request even when no menu item exists, so a later menu creation does
	 * not start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * With -1, the active color is the text color of the toolbar theme, or stays unchanged if that
	 * theme attribute is missing. Any other value is used as given. The inactive color is the
	 * theme's secondary text color derived from the active one, or equals it without a theme.
	 * Play, pause, prev, next, title and times get the active color, while shuffle and repeat get
	 * the inactive one.
	 */
	private void applyToolbarTint(int textColor) {
		if (textColor == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				activeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			activeTintColor = textColor;
		}
		inactiveTintColor = activeTintColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), activeTintColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTintColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTintColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTintColor);
		}
	}

	/**
	 * type here is a RingtoneManager type: 1, 2 or 4. The checks run in order: external storage
	 * mounted, playlist present, index valid, item not live, and no ringtone on a device without
	 * telephony. Only when all pass does it start SetRingtoneService with the item, the playlist
	 * folder and the type. Each failure shows a long toast.
	 */
	private void setItemAsSound(int itemIndex, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Managed dialogs: 2 shows track info and 3 shows progress during a lookup. Dialog 2's view is
	 * kept in trackInfoView, and the OK button and cancelling both clear showingTrackInfo so the
	 * dialog is not restored afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog interrupts the running lookup, clears its state and
			// removes the dialog, so the next showDialog(3) builds a fresh one. Without a running
			// task nothing happens.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing, including re-showing after recreation. Each time it refills
	 * dialog 2 from the fields, or, for dialog 3, starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, server status and description all follow one rule: heading,
				// divider and text are shown only when the field is non-empty, and otherwise all
				// three are GONE.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the pending layout of the new text.
						// The offset is restored only when a description is present.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Because trackInfoItem is parcelled, a recreated activity that shows dialog 3 again
		// starts its fetch once more. Live items are fetched by URL through MetadataFetchTask
		// unless hasNewHtml rejects the URL. Asset files are read through MetadataTask, and any
		// other files by URL through StreamInfoTask.
		case 3:
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					// A live stream whose last Shoutcast fetch failed is not retried; its info is
					// shown at once with empty metadata.
					if (hasNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackLookupCallback callback = new TrackLookupCallback(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					trackInfoItem = audioItem;
					ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataTask task = new MetadataTask(new Audio233855TrackInfoCallback(this, audioItem));
						trackInfoTask = task;
						try {
							String fileName = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while
							// a null or empty folder opens "a.mp3" directly.
							String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackFailedRunnable(this, audioItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else if (uiHandler != null) {
				// Without an item there is nothing to look up, so the progress dialog is only
				// removed.
				uiHandler.post(new ShowTrackFailedRunnable(this, null));
			}
			break;
		}
	}

	/**
	 * From API 23 on, changing system sound settings needs the separate write-settings grant.
	 * Earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items carry the track index as their item id and the action as their group id (see
		// onCreateTrackContextMenu). An id of -1 goes to the superclass.
		int trackIndex = item.getItemId();
		boolean handled;
		if (trackIndex != -1) {
			// Groups 1 to 3 are ringtone, notification and alarm. Without write-settings
			// permission the user first goes to the system settings screen, and onActivityResult
			// resumes from there. With permission, the storage step follows directly.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSave(1, trackIndex);
						break;
					}
					requestWriteSettingsAndSave(1, trackIndex);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSave(2, trackIndex);
						break;
					}
					requestWriteSettingsAndSave(2, trackIndex);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSave(3, trackIndex);
						break;
					}
					requestWriteSettingsAndSave(3, trackIndex);
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								// Used when the track yields no text at all, for example when it
								// has neither a title nor a URI.
								nowPlaying = getString(R.string.listening_to, AppLabel.get(this, shareFallbackRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						// Must come before showDialog(3), since preparing that dialog reads
						// trackInfoItem to choose and start the lookup.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only downloadable, non-live items are fetched. A connected cache service
					// downloads directly, and otherwise a DOWNLOAD intent starts the cache service
					// with AUTOPLAY true. Group 12 does the same with AUTOPLAY false.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				// Cancelling needs the connected cache service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(trackIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and, in group 17, stop act only when the chosen track is the current one
				// of the playlist the service is playing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind: if the track is current in the service, it seeks to 0. In either case,
				// with a cache service, it stores 0 under the track's URI. The list is redrawn
				// when either happened.
				if ((audioService != null) && (playlist != null)) {
					boolean modified;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.getUri(trackIndex), 0);
						}
						modified = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getUri(trackIndex), 0);
						modified = true;
					} else {
						modified = false;
					}

					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the connected cache service, or otherwise through a DELETE intent to
			// it.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.uri);
							break;
						}
						Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every listed group reports handled, even when its permission flag made it do
			// nothing.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Takes RingtoneManager types 1, 2 and 4 only; any other value throws
	 * IllegalArgumentException. Callers therefore map menu group 3 to type 4 before calling.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * type is the menu group 1 to 3, and it doubles as the permission request code so
	 * onRequestPermissionsResult knows which action to resume. If storage permission is already
	 * granted, the action runs at once, with group 3 mapped to alarm type 4, and the pending pair
	 * is cleared.
	 */
	private void requestStorageAndSave(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system asks for an explanation, the request waits for the user's OK.
			// Choosing Cancel or dismissing the dialog drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String permissionRequestText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pending type as the request code, which equals type
							// at this point.
							ActivityCompat.requestPermissions(Audio233855.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(permissionRequestText, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch (type) {
			case 1:
				setItemAsSound(itemIndex, 1);
				break;
			case 2:
				setItemAsSound(itemIndex, 2);
				break;
			case 3:
				setItemAsSound(itemIndex, 4);
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. The cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending pair and asks the user to allow changing system settings. OK opens the
	 * system screen for this package with request code 50, and any other answer clears the pair.
	 */
	private void requestWriteSettingsAndSave(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		String permissionRequestText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(permissionRequestText, listener, cancelListener);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds the player, unregisters all three receivers and drops the cached views so the next
	 * onStart looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio233855_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while a bind is only pending, because bindService has already been called;
		// both flags are then reset so onStart binds again.
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Request codes 1 to 3 are the menu groups used by requestStorageAndSave, and 0 in
	 * grantResults means granted. Group 3 maps to alarm type 4. The pending pair is cleared
	 * whatever the outcome, unknown codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setItemAsSound(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setItemAsSound(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setItemAsSound(pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The playlist goes to the manager through its static setter rather than through the intent.
	 * The SAVE action then writes it to Audio233855_playlist.json.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.SAVE", null, this, Audio233855_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233855_playlist.json");
		Audio233855_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing. Otherwise no offset is saved
		// and a restore falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Keeps the share action always on the toolbar when it is enabled. The refresh item stays only
	 * while needRefreshAction is set, and a refresh request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the superclass's three-argument overload with the inflater already applied.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * always reflects preferences rather than the playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					modeItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					modeItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					modeItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					modeItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share:
			String nowPlaying = "";
			// Text comes from the service when it has a track: its now-playing text, unless that
			// is empty or equals no_track, plus the URI when showsUrl is set. Example: text "Song"
			// with a shown URI gives the listening_to text for "Song", a space, then the URI.
			// Without a service track, the local current item is used.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.showsUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppLabel.get(this, shareFallbackRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Saves the list position first, because the new playlist causes refreshPlaylistView to
		// scroll to the stored index.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Returns false so super.onOptionsItemSelected also sees the shuffle choice.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Parses the name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * SEQUENTIAL fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, using REPEAT_MODE with a default of OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Play hands the local playlist to the service and starts it at the playlist's current index,
	 * or at 0 without a playlist. Prev and next go to the service while it plays this playlist,
	 * and otherwise only move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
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
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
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
			// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
			// step.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background alone. The tint is applied always, and -1
	 * again means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int tint)
	{
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(tint);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Looks the seek bar up again each time. It is enabled only while the service plays this
	 * playlist; then it takes the duration as maximum, shows position and total time, starts the
	 * progress chain if playing, and installs a listener. When the service has no track the bar
	 * just sits at 0.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags act. They seek the service only while it plays this
						// playlist, but the time text always follows the thumb; for example,
						// dragging to 30000 shows the formatted time for 30000.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				this.updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * False for a null URL or for one equal to lastBadHtml; true otherwise.
	 */
	private boolean hasNewHtml(String url) {
		return ((url != null) && !url.equals(this.lastBadHtml));
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}

	/**
	 * Builds a playlist from an expander given no resource arrays and hands it to the manager
	 * through the static setter. It then sends EXPAND with the four array ids, the file name and
	 * SAVE_AFTER_EXPANDING, and starts the refresh animation, which PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233855_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio233855/playlist_715704_674155_233855";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio233855_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233855_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233855_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233855_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233855_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233855_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Only for expandable playlists: an EXPANDED status from the manager triggers a new expansion,
	 * and SAVED reloads the file with a one-day age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio233855_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls to the
	 * listIndex written by savePlaylistPosition, and a pending start plays track 0 only if the
	 * service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233855));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (awaitingPlaylistSync && (playlist != null) && (audioService != null)) {
				final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrackAt(0);
				}
				awaitingPlaylistSync = false;
			}
		}
	}

	/**
	 * Cancels any running lookup with interruption, drops the service reference and stops the
	 * blink timer so no tick runs after destruction.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Negative positions, such as a row without an adapter position, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry carries the track position as its item id and its action as its group: 6 is info,
	 * 1 ringtone (only with telephony), 2 notification, 3 alarm and 4 share. An invalid index adds
	 * nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies the playlist manager's outcome to this screen and the service. LOADED and EXPANDED
	 * both adopt the manager's playlist while keeping the stored modes, and NOT_LOADED falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the local playlist is replaced. The service is updated only if it
				// exists and has no playlist, or holds the same one as the old local playlist.
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio233855_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio233855.this.playlist = loadedPlaylist;
					Audio233855.this.playlist.repeatMode = oldRepeatMode;
					Audio233855.this.playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(Audio233855.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The freshly loaded playlist is saved again, and the seek bar and blink state
					// are then brought up to date.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(Audio233855.this.playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio233855_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio233855.this.playlist = expandedPlaylist;
					Audio233855.this.playlist.repeatMode = oldRepeatMode;
					Audio233855.this.playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(Audio233855.this.playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(Audio233855.this.playlist);
						audioService.trackIndex = 0;
					}
				}
				// Stops the animation even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev674155.app715704.Audio233855.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Parses the status name with valueOf. Only ERROR_EXPANDING has an effect,
					// stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, with -1 mapped to 0, as listIndex, along with the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", index);
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here means the scroll position survives whether the activity is stopped,
		// recreated or finished.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen. If the grant is now present and an action
		// is pending, it goes on to the storage step; otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
					requestStorageAndSave(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the new title and the pause button, stops blinking and puts
					// the bar at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and shows play. A title that is neither null nor
					// no_track is blanked.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing calls updateSeekBar, which sets the new duration and restarts the
					// once-a-second progress chain.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so rows can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track string. A non-empty text arriving while
					// the service is stopped and the title is not no_track is blanked instead.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
					// The error message replaces the title only when the broadcast carries one.
					String errorText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	// Brings the cache state of each playlist track in line with the player.
	final class CacheSyncTask
	extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Audio233855 activity;

		/**
		 * Runs off the UI thread and reads the activity's playlist and services directly. The loop
		 * stops early once cancelled, and the result tells onPostExecute whether any cache entry
		 * changed.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, every track is compared with an
					// empty item, so none counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A cached entry is unpinned unless auto-delete is on and its
								// cached file exists.
								if (cacheItem.cached && !(autoDelete && activity.isCachedFileAvailable(url))) {
									// Unpin so can be deleted if needed.
									activity.cacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading. Otherwise PLAYING or STREAMING entries that are not
								// the service's current track are set to STOPPED.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.cacheService.downloadAudio(audioItem.uri, false, false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.putItem(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.putItem(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.putItem(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.putItem(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Service not running, so only deal with stuff that can be deleted.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							// Only the unpinning rule applies here; state entries are left alone
							// while no service is connected.
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
									&& !(autoDelete && activity.isCachedFileAvailable(url))) {
								activity.cacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		/**
		 * Redraws the list only when the task was not cancelled and something changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
