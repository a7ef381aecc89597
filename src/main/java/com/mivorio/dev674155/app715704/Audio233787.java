/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService. The list is either built here from resource arrays or obtained from
 * Audio233787_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with broadcasts; each
 * new list replaces `playlist`, is synced into the service and redrawn through the adapter.
 * Buttons, the options menu and the track context menu turn into intents to the audio, cache and
 * ringtone services, and broadcasts from the audio service update the title, seek bar and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local and the service list. Binding and receivers are set up in onStart and undone in
 * onStop, and the track-info dialog state is saved and restored across recreation.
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

public
class Audio233787 
			extends MivorioActivity	
			implements	View.OnClickListener, 
						PlaylistAdapter.TrackClickListener, 
						PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Request codes for the storage permission request. onRequestPermissionsResult maps each back
	 * to a RingtoneManager type, and handleStoragePermission does the same mapping directly when
	 * the permission is already held.
	 */
	private static final int STORAGE_RINGTONE_PERMISSION_CODE = 1;
	private static final int STORAGE_NOTIFICATION_PERMISSION_CODE = 2;
	private static final int STORAGE_ALARM_PERMISSION_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * moves on to the storage permission step for the stored action and track.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Managed dialog ids, built in onCreateDialog and filled in onPrepareDialog. Id 2 shows the
	 * fetched information, and id 3 is the cancelable progress dialog whose preparation starts the
	 * fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Cache name requested from the cache service as soon as cacheServiceConnection connects.
	 */
	private final static String FILE_NAME = "Audio233787_cache.dat";

	/**
	 * Storage key given to every PlaylistExpander built here, in onCreate and in expandPlaylist,
	 * so both refer to the same stored list.
	 */
	private static final String DYNAMIC_ARRAY_NAME = "Audio233787/playlist_715704_674155_233787";

	/**
	 * File name passed to the playlist manager with every LOAD, SAVE and EXPAND intent, so all
	 * three act on the same saved list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio233787_playlist.json";

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position is
	 * kept apart, in getPreferences of this activity.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev674155.app715704.AudioActivity";

	// One day
	private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The list shown in the recycler view. It may be swapped for the service's own instance in
	 * onServiceConnected or for the manager's list in PlaylistManagerReceiver, and refreshList
	 * must run after a swap so the adapter shows the new object.
	 */
	private Playlist playlist;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStore cacheItemHolder;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Taken from the binder in audioServiceConnection; null before the first connection and after
	 * onDestroy, which is why almost every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects. While it is null, the cache actions in the context menu
	 * start AudioCacheService with an explicit intent instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Receivers are created and registered in onStart only while null, and unregistered and nulled
	 * in onStop, so each is registered at most once per start.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private int indicatorColor = -536870913;
	private int defaultColor = -536870913;
	/**
	 * serviceBinding is true from bindService until onStop; serviceBound only between
	 * onServiceConnected and a disconnect or onStop. onStart binds only when both are false, and
	 * onStop unbinds when either is true.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;

	/**
	 * These flags gate the context menu entries and are checked again when an entry is chosen.
	 * Ringtone, notification and alarm start false, so those entries stay out of the menu unless a
	 * flag is changed.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * When true, the next onServiceConnected or refreshList that reaches it starts track 0 and
	 * clears it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Remembers a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it and showRefreshAction clears it once done.
	 */
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction decides whether the refresh menu item stays in the menu;
	 * playlistExpandable decides whether the list comes from the playlist manager rather than
	 * being built here.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * Canceled and cleared in onStop.
	 */
	private Audio233787.CacheRefreshTask cacheRefreshTask;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so a single checker is shared by every instance of this activity.
	 */
	private static
	MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233787_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set in onToolbarSwatchReady when a color other than -1 arrives, and used as the controls
	 * background.
	 */
	private int toolbarColor;

	/**
	 * Track-info dialog state. These fields are what onPrepareDialog renders, and each is saved in
	 * onSaveInstanceState and read back in onCreate so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; set before showDialog of the progress dialog,
	 * because onPrepareDialog reads it to start the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch, canceled when the progress dialog is canceled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live item whose uri equals this value gets TrackResult.empty() without a network fetch,
	 * through isNewHtml. It is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Maps the three RingtoneManager types to user-facing labels for error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Builds "title (album, artist, year) uri" from whichever parts are present, then formats the
	 * result into R.string.listening_to. For example, title "Intro", artist "Band", no album or
	 * year, and uri "a.mp3" give "Intro (Band) a.mp3". An empty title falls back to the uri alone.
	 * A null item, or one with neither title nor uri, gives an empty string.
	 */
	private String describeTrack(AudioItem item)
	{
		String dtext = "";
		if (item != null)
		{
			dtext = item.title;
			if (dtext != null && dtext.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null &&  artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					dtext += " (";
					if (hasAlbum)
					{
						dtext += album;
						if (hasArtist)
						{
							dtext += ", " + artist;
						}
						if (hasYear)
						{
							dtext += ", " + year;
						}
					}
					else if (hasArtist)
					{
						dtext += artist;
						if (hasYear)
						{
							dtext += ", " + year;
						}
					}
					else if (hasYear)
					{
						dtext += year;
					}
					dtext += ")";
				}
				if (item.showsUrl())
				{
					if (dtext.length() > 0) dtext += " ";
					dtext += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					dtext = item.uri;
				}
				else
				{
					dtext = "";
				}
			}
		}
		return dtext.length() > 0 ? getString(R.string.listening_to, dtext) : "";
	}

	/**
	 * Carry the requested sound action and track position across the asynchronous permission
	 * dialog and settings screen. -1 means nothing is pending, and every exit path of the flow
	 * resets both to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Gets WRITE_EXTERNAL_STORAGE before setting a track as a sound. When the permission is
	 * missing it asks, first through a rationale dialog if the system calls for one, and the
	 * answer arrives in onRequestPermissionsResult with code as request code; when already granted
	 * it calls setAsSound at once.
	 */
	private void handleStoragePermission(final int code, final int position)
	{
		// Stored before any dialog, because the dialog callbacks and onRequestPermissionsResult
		// read the fields rather than the arguments.
		pendingPermissionCode = code;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog only forwards to requestPermissions on OK; any other outcome
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int buttonId)
						{
							switch (buttonId)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the field, which still equals code here, since the
									// request is made only after the user confirms.
									ActivityCompat.requestPermissions(Audio233787.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
									break;
								// Cancel, and any other button id, forget the pending action so a
								// later grant cannot trigger it.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingPermissionTrack = -1;
									break;
								default:
									pendingPermissionCode = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						// Dismissing with back or outside the dialog also forgets the pending
						// action.
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			}
			else
			{
				// No rationale needed, so the system dialog is requested directly with code as
				// request code.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		}
		else
		{
			// Permission has already been granted
			switch (code)
			{
				// Each request code maps to its sound type; an unknown code sets nothing and only
				// clears the pending fields below.
				case STORAGE_RINGTONE_PERMISSION_CODE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case STORAGE_NOTIFICATION_PERMISSION_CODE:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_ALARM_PERMISSION_CODE:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist from PLAYLIST_FILENAME. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver; onCreate passes 0 while track info is showing and one day
	 * otherwise.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds)
	{
		// Ask the playlist manager to load the saved playlist
		Intent intent =
			new Intent("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.action.LOAD", null,
				this, Audio233787_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		// startService returns at once; nothing here waits for the result.
		startService(intent);
	}

	/**
	 * Receives the result of a track info task. The task and the pending item are cleared first,
	 * so a later prepare of the progress dialog finds nothing to fetch. The dialog text is then
	 * built on the handler's thread. A null result (a failed fetch) only removes the progress
	 * dialog and shows a toast. The very TrackResult.empty() instance (compared by reference)
	 * shows only the title and the item's own description.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult data)
	{
		// Cleared before the post, so a cancel of the progress dialog arriving in between finds no
		// task to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(data == null ? new Audio233787TrackInfoErrorRunnable(this) : new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					if (data != null && data != TrackResult.empty())
					{
						String title;
						String counts;
						String sep = System.getProperty("line.separator");

						// A non-empty song title is put under the item title after a blank line;
						// for example item "Radio One" and song "Tune" give "Radio One", two line
						// separators, then "Tune".
						if (data.getSongTitle().length() > 0)
						{
							title = item.title + sep + sep + data.getSongTitle();
						}
						else title = item.title;

						// Builds five lines: online or offline status, current and unique
						// listeners, peak, maximum and bitrate, each separated by the system line
						// separator.
						counts = (data.online != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline));
						counts += sep;
						counts += getString(R.string.metadata_current_listeners,
							data.currentListeners, data.uniqueListeners);
						counts += sep;
						counts += getString(R.string.metadata_peak_listeners, data.peakListeners);
						counts += sep;
						counts += getString(R.string.metadata_max_listeners, data.maxListeners);
						counts += sep;
						counts += getString(R.string.metadata_bitrate, data.bitrate);

						trackInfoTitle = title;
						// The listener block is kept only for live sources; for anything else it
						// is empty, and onPrepareDialog then hides that section.
						trackInfoShoutcast = !item.source.isLive() ? "" : counts;
					}
					else
					{
						// The empty result shows only the item title, with no listener block.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are a remote file's tags, empty for a stream, so
					// onPrepareDialog hides those rows for a stream.
					trackInfoArtist = data != null ? data.artist : "";
					trackInfoAlbum = data != null ? data.album : "";
					trackInfoYear = data != null ? data.year : "";
					trackInfoDescription = item.description;
					// A fresh result always opens at the top; a saved scroll offset is only
					// applied after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which reads the fields set above, so they
					// must all be set before this call.
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it with indicatorColor; SHUFFLE keeps the
	 * current drawable and tints it with defaultColor. Any other value gets the same look as
	 * SEQUENTIAL, and nothing happens when the view is missing.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:	// Shuffle mode off
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:		// Shuffle mode on
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity list and to the service list, then updates the
	 * indicator, stores the mode in preferences and shows the toast if it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The local list is shuffled first, so the service-list check below can compare
				// against the new order.
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		// The service list may be the same object as the local list after onServiceConnected
		// adopted it.
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only when hasSameOrder reports that its order
				// differs from the local list; when they already match, for example because they
				// are one object, shuffling again is skipped so both keep the same order.
				boolean listsAreDifferent = true;
				if (playlist != null)
				{
					listsAreDifferent = !serviceList.hasSameOrder(playlist);
				}
				if (listsAreDifferent)
				{
					serviceList.shuffle();
				}
			}
		}
		// Update the shuffle indicator
		updateShuffleIndicator(mode);

		// Save the shuffle mode
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so loadShuffleMode right after sees the new value.
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("PLAYLIST_MODE", mode.name());
				spe.commit();
			}
		}

		// Show toast
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
	 * defaultColor, ALL_TRACKS the plain icon in defaultColor; any other value is drawn as OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes a repeat mode to the service and the local list, then updates the indicator, stores
	 * the mode under REPEAT_MODE and shows the toast if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
		{
			// The service is told first; the local list field is set separately, since the two
			// lists can be different objects.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update the repeat indicator
		updateRepeatIndicator(mode);

		// Save the repeat mode
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}

		// Show toast
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Blinks the current time while playback is preparing, playing or stopped: each tick of the
	 * BlinkTimer flips blinkOn and shows or hides currentTimeView. It is stopped on Paused, when a
	 * connection finds the service paused, and in onDestroy.
	 */
	private final
	BlinkTimer progressAnimator = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flip happens after applying the value, so consecutive ticks alternate
				// visible, invisible, visible.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Both buttons share one click listener, which tells them apart by button id; the cancel
	 * listener covers back and outside touches.
	 */
	private void showConfirmDialog(
		String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows, and the play button hides, only when playing is true and the service
	 * holds this activity's list; otherwise play shows and pause is gone. Both views are looked up
	 * once and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback of some other list leaves this screen showing the play button.
		boolean isPlaying = (playing && isCurrentPlaylistPlaying());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; null returns false.
	 */
	private boolean isNewHtml(String badHtml)
	{
		return (badHtml != null && !badHtml.equals(lastBadHtml));
	}

	/**
	 * Last text given to setTitleText, kept even when the view is missing. It is saved and
	 * restored, and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Explains the need for the write-settings permission, then opens the system screen for this
	 * package on OK. The answer arrives in onActivityResult with SETTINGS_PERMISSION_REQUEST_CODE,
	 * which uses the pending fields set here to continue.
	 */
	private void requestSettingsPermission(
		final int permissionId, final int itemId)
	{
		pendingPermissionCode = permissionId;
		pendingPermissionTrack = itemId;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI opens the write-settings screen for this one app
							// rather than the full list.
							intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
							startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
							break;
						default:
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	/**
	 * One Toast is created lazily and reused; each showToast call replaces its text and shows it
	 * again.
	 */
	private Toast toast = null;

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * colorKey -1 takes defaultColor from the toolbar theme's text color, and any other value is
	 * used as is. indicatorColor is then the theme's secondary text color, or defaultColor when no
	 * toolbar theme resolves; the main controls and time labels get defaultColor, the shuffle and
	 * repeat indicators indicatorColor.
	 */
	private void applyThemeColors(int colorKey)
	{
		Context primaryColor;

		// With -1 and no toolbar theme, defaultColor keeps the value it already had.
		if (colorKey == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
				defaultColor = ThemeUtils.getTextColor(primaryColor);
			}
		}
		else
		{
			defaultColor = colorKey;
		}
		// Starts equal to defaultColor, so it still has a value when the theme lookup below
		// returns 0.
		indicatorColor = defaultColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(
			this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
			indicatorColor = ThemeUtils.getSecondaryTextColor(primaryColor, defaultColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		// These locals shadow the cached view fields; the fields are left as they were.
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(defaultColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(defaultColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(defaultColor);
		}
	}

	/**
	 * Passed to AppLabel.get for the fallback share text.
	 */
	private int stationId = -1;

	/**
	 * Starts SetRingtoneService for the track at position once every check passes: external
	 * storage mounted, a playlist, a valid index, a non-live source and, for a ringtone, a phone
	 * radio. Each failed check shows its own long toast instead.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				// An invalid index leaves item null, which leads to the could-not-get-item toast
				// below.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// A ringtone needs telephony; notification and alarm sounds skip this
						// check.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist folder and the type travel as extras; the
						// service's RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On connect, takes the service from the binder, refreshes the seek bar, stops the blink if
	 * the service is paused and reconciles the service list with the activity list.
	 */
	private ServiceConnection audioServiceConnection = 
		new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs before the list reconciliation below, so the seek bar reflects the service's
			// list as it was at connection time.
			updateSeekBar();
			if (audioService.getPlaybackState() ==
				AudioService.PlaybackState.Paused)
			{
				// Stop the blinking
				if (progressAnimator != null)
				{
					progressAnimator.stop();
				}
			}
			// See if the service already has a playlist
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service with a missing or empty list simply takes this activity's list, with
				// auto play off.
				if (serviceList == null || serviceList.size() == 0)
				{
					// The service has no tracks yet; give it this playlist
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					// Share the service's instance of the same playlist
					playlist = serviceList;

					// After this branch the activity and service share one Playlist object, so
					// index and mode changes through either side are seen by both.
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					// Keep the adapter list in sync
					PlaylistAdapter adapter = (PlaylistAdapter)
						recyclerView.getAdapter();
					// The adapter is pointed at the shared object so the rows show the service's
					// state.
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// A pending refresh is honoured only here, inside the non-null playlist branch.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Indicators are drawn from stored preferences rather than from either list.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and requests the FILE_NAME cache; on disconnect it
	 * forgets the holder.
	 */
	private ServiceConnection cacheServiceConnection = 
		new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(
			ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCache(FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheItemHolder = null;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the return from the write-settings screen: if the permission is now held, the
		// stored action continues with the storage permission step, otherwise it is dropped. Every
		// request code also reaches super.
		if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Permission has been granted. Check for permission to use storage.
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
				{
					// Both fields must be set; a request whose pending state was cleared meanwhile
					// is not resumed.
					handleStoragePermission(pendingPermissionCode, pendingPermissionTrack);
				}
			}
			else
			{
				// User did not grant permission. Give up.
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The text goes into statusText even when no title view exists yet, so it can be saved and
	 * re-applied later.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private boolean blinkOn = false;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Makes index the current track of the local list and, when the adapter has an item there and
	 * a service is known, hands the list to the service and sends its play action with
	 * TRACK_INDEX. With no adapter item or no service nothing is sent.
	 */
	private void playTrackAt(int index)
	{
		// Make the index the currently selected track
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter pa = (PlaylistAdapter)
			recyclerView.getAdapter();
		// The item comes from the adapter, which is expected to hold the same list as `playlist`.
		AudioItem item = (pa != null ?
			(AudioItem)pa.getItem(index) : null);

		if (item != null && audioService != null)
		{
			// Use this playlist for this service
			audioService.setPlaylist(playlist);

			// Every place that hands a list to the service sets trackIndex to 0 right after.
			audioService.trackIndex = 0;

			audioService.setAutoPlay(false);

			// Play this track
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
			// The service is started, not just bound, so playback can go on outside the binding
			// lifetime.
			startService(intent);

			// Forget the title view so that it is looked up again
			titleView = null;

			// Clearing titleView above makes the titleView null check in updateSeekBar reload the
			// title from getNowPlayingText. When not bound, the play intent doubles as the bind
			// intent and the connection callback refreshes the seek bar; when bound, it is
			// refreshed right away.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		String activity = "Audio";
		String event = (activity.toLowerCase() + "_event");
		return event;
	}

	/**
	 * Background pass over the local list that brings cache service entries in line with files on
	 * disk and with the service's playback state. It reads the activity field, which must be set
	 * before execute, and returns a Boolean telling onPostExecute whether the adapter needs
	 * redrawing.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio233787 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			String uri;
			AudioItem item;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			boolean changed = false;
			boolean fileCanBeRestored;

			// With no list or no cache service there is nothing to check, and the result is false.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				// List is not available for checking
				changed = false;
			}
			else
			{
				boolean keepStreaming;
				// When this setting is false, every cached entry below is unpinned. When it is
				// true, only entries whose cache file no longer exists on disk are unpinned.
				boolean restoreCacheFiles =
					CacheSettings.isCacheEnabled();

				// When true, entries still QUEUED have their download started again below.
				keepStreaming =
					CacheSettings.isAutoDownloadEnabled();

				// With a bound service, play states are also corrected; the else branch below only
				// checks cached files.
				if (activity.audioService != null)
				{
					// Find out what item the service is playing (if any)
					boolean isServicePlaylist =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used for the
					// comparison, so no item of this list counts as the service's current track.
					AudioItem serviceItem = isServicePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int i, size = activity.playlist.size();
					// The loop stops early when cancelled; onPostExecute ignores the result in
					// that case.
					for (i = 0; i < size && !isCancelled(); i++)
					{
						item = activity.playlist.getItem(i);
						if (item == null)continue;
						uri = item.uri;
						// Compares against the service's current item, or against
						// AudioItem.empty() when the service plays another list.
						boolean isServiceItem = item.isSameTrack(serviceItem);
						if (activity.audioCacheService.contains(uri))
						{
							cacheItem = activity.audioCacheService.getItem(uri);
							// Only entries marked as cached go through the file check.
							if (cacheItem.cached)
							{
								// See if the cache file exists
								fileCanBeRestored = restoreCacheFiles;
								// The file path is the cache value stored for the uri; an empty or
								// null uri counts as missing.
								if (fileCanBeRestored)
								{
									fileCanBeRestored =
										(activity.audioCacheService != null &&
										uri != null && uri.length() > 0 &&
										(new File(activity.audioCacheService.getValue(uri))).exists());
								}
								if (!fileCanBeRestored)
								{
									// Marks the entry as no longer cached; the adapter is redrawn
									// after the pass.
									activity.audioCacheService.putBoolean(uri, false);

									changed = true;
								}
							}

							state = cacheItem.state;

							// A queued entry is restarted only for a downloadable, non-live item,
							// with the same arguments as the plain download action in the context
							// menu.
							if (keepStreaming && state == CacheItem.CacheState.QUEUED)
							{
								// Restart the queued download
								if (item.isDownloadable() && !item.source.isLive())
								{
									activity.audioCacheService.downloadAudio(item.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING)
							{
								// A stale PLAYING or STREAMING state on any item other than the
								// service's current track becomes STOPPED.
								if (!isServicePlaylist || !isServiceItem)
								{
									// This item is no longer the one the service plays
									activity.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Runs whether or not the uri was cached. For example, with the service
						// streaming track 2 of this list, track 2 becomes STREAMING and a track 1
						// left in PLAYING became STOPPED above; a stopped service changes nothing
						// here.
						if (isServicePlaylist && isServiceItem)
						{
							// This item is the service's current track
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else
								{
									activity.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no service bound, only the cached-file check runs and play states are
					// left as they are.
					int i, size = activity.playlist.size();
					// Same file check as above, without the play-state pass.
					for (i = 0; i < size && !isCancelled(); i++)
					{
						item = activity.playlist.getItem(i);
						if (item == null)continue;
						uri = item.uri;
						if (activity.audioCacheService.contains(uri) &&
							activity.audioCacheService.getItem(uri).cached)
						{
							fileCanBeRestored = restoreCacheFiles &&
								(activity.audioCacheService != null &&
								uri != null && uri.length() > 0 &&
								(new File(activity.audioCacheService.getValue(uri))).exists());
							if (!fileCanBeRestored)
							{
								activity.audioCacheService.putBoolean(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// Boxed, since this AsyncTask is raw and works with Object results.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Unboxes the Boolean; the redraw is skipped after a cancel.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Reads the service position, moves the seek bar and time label, and posts itself again one
	 * second later while the service is playing, so the chain ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			int position;
			
			if (audioService != null)
			{
				if (seekBar != null)
				{
					position = audioService.getPosition();
					// A position of -1 sets progress -1 and the label to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						String ptime = TimeFormatter.format(position);
						setCurrentTimeText(ptime);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };

	/**
	 * Publishes the current list through the manager's static setCurrentPlaylist, then starts a
	 * SAVE; the list is set first so it is in place when the service handles the intent.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.action.SAVE", null,
			this, Audio233787_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio233787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the service holds a list isSamePlaylist this one, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// Compares the two lists with isSamePlaylist only; the playback state is not consulted.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onClick(View v)
	{
		// Each control is told apart by view id; unknown ids are ignored.
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Use this playlist for this service
					audioService.setPlaylist(playlist);

					// Play always hands this activity's list to the service and starts at the
					// list's current index, or 0 with no list, with PLAYER_TYPE 0.
					audioService.trackIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to the service whatever list it is playing.
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list it steps itself; otherwise only the local
				// current index moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// The service plays another list, operate on this one
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same rule as prev, using a manual advance on the local list.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// The service plays another list, operate on this one
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles from the stored mode rather than from either list.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with its toast.
				switch (mode)
				{
					case OFF:		// Off: goto 1 track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:	// Repeat single: go to repeat all
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:	// Repeat all: goto no repeat
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Start playback of this track
		if (position >= 0)
		{
			// Negative positions are ignored.
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu item id is the track position and the group id the action, which is how
	 * onContextItemSelected decodes them. Track info is offered only for a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is track info; groups 1 to 4 below are ringtone, notification, alarm and
				// share.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Menu item ids carry the track position and group ids carry the action. Groups 1, 2, 3, 4 and
	 * 6 are ringtone, notification, alarm, share and track info, as added in onCreateTrackContextMenu.
	 * Groups 11 to 19 are cache and playback actions. An id of -1 or an unknown group goes to
	 * super; handled items return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		boolean canceled = true;
		if (itemId != -1)
		{
			canceled = false;
			switch (menuItem.getGroupId())
			{
				case 1:		// Set as ringtone
					if (ringtoneAllowed)
					{
						// Setting a sound needs write-settings first, then storage. For example,
						// on Android M or later without write-settings: the settings screen opens,
						// onActivityResult resumes with handleStoragePermission, and setAsSound
						// runs once storage is granted.
						if (canWriteSettings())
						{
							handleStoragePermission(STORAGE_RINGTONE_PERMISSION_CODE, itemId);
						}
						else
						{
							requestSettingsPermission(STORAGE_RINGTONE_PERMISSION_CODE, itemId);
						}
					}
					break;
				case 2:		// Set as notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(STORAGE_NOTIFICATION_PERMISSION_CODE, itemId);
						}
						else
						{
							requestSettingsPermission(STORAGE_NOTIFICATION_PERMISSION_CODE, itemId);
						}
					}
					break;
				case 3:		// Set as alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(STORAGE_ALARM_PERMISSION_CODE, itemId);
						}
						else
						{
							requestSettingsPermission(STORAGE_ALARM_PERMISSION_CODE, itemId);
						}
					}
					break;
				case 4:		// Share the item
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								String description =
									describeTrack(item);
								// An empty description falls back to listening_to with the app
								// label for stationId.
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to,
										AppLabel.get(this, stationId));
								}
								intent = new Intent(
									android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:		// Get track information
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							item.source.isLive();
							// Set before showDialog, because onPrepareDialog of the progress
							// dialog reads it to start the fetch.
							pendingTrackItem = item;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case 11:	// Download this item and play it
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						// Only downloadable, non-live items are fetched. With the cache service
						// bound the call is direct; otherwise AudioCacheService is started with a
						// DOWNLOAD intent carrying the uri and AUTOPLAY true.
						if (item != null && item.isDownloadable() && !item.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(item.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
									"com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra(
									"com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:	// Download this item
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.source.isLive())
						{
							if (audioCacheService != null)
							{
								// Same as group 11 but without autoplay.
								audioCacheService.downloadAudio(item.uri, false, false);
							}
							else
							{
								Intent intent = new Intent(
									"com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:	// Cancel download item
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							// Cancel needs the bound cache service; without it nothing happens.
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:	// Play this item
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:	// Play this item
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:	// Pause this item
					// Pause and stop act only when the service holds this list and itemId is its
					// current index.
					if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
					{
						audioService.trackIndex = 0;

						audioService.setAutoPlay(false);

						// Pause the track
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					}
					break;
				case 17:	// Stop this item
					if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
					{
						audioService.trackIndex = 0;

						audioService.setAutoPlay(false);

						// Stop the track
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}
					break;
				case 18:	// Reset the playback position
					// The service's current track is sought to 0 and its stored position reset;
					// any other track only has its stored position reset, which needs the cache
					// service. The rows are redrawn when either path ran.
					boolean handled = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.trackIndex = 0;

							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(itemId), 0);
							}
							handled = true;
						}
						else if (audioCacheService != null)
						{
							// Reset the position of this track
							audioCacheService.putInt(playlist.getUri(itemId), 0);
							handled = true;
						}
						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:	// Remove from cache item
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							// With the cache service bound the file is deleted directly; otherwise
							// a DELETE intent with the uri is sent.
							if (audioCacheService != null)
							{
								// Download service is running
								audioCacheService.deleteAudio(item.uri);
							}
							else
							{
								// Download service is not running: launch intent to do this
								Intent intent = new Intent(
									"com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					canceled = true;
					break;
			}
		}
		// Unhandled only for id -1 or an unknown group; every handled group returns true even when
		// its checks did nothing.
		return canceled ? super.onContextItemSelected(menuItem) : true;
	}

	/**
	 * Creates the adapter the first time, otherwise points it at the current list, then scrolls to
	 * the position savePosition stored. With a pending refresh and a service, it starts track 0
	 * when the service is stopped, or paused on a different list.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio233787));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// Per-activity preferences, separate from the mode preferences under PREFERENCES_NAME.
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				int listPosition = sp.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listPosition);
				}
			}
			// refreshPending is cleared here only when a playlist and a service exist; otherwise
			// it waits for onServiceConnected.
			if (refreshPending && playlist != null && audioService != null)
			{
				// Check if service is playing already
				boolean showPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				// If necessary, start playback
				if (audioService.isStopped() ||
					(audioService.isPaused() && !showPlaying))
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE by enum name, defaulting to OFF; an unknown stored name makes valueOf
	 * throw IllegalArgumentException. The fallbacks to the list, the service or OFF are reached
	 * only when no preferences object was returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			// Check current playlist
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				// Use service mode
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
				sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			// Check current playlist
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// Use service mode
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, plus the list's playback state name and current index
	 * when a list exists. refreshList reads listIndex back.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Get the list position from the layout manager
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						spe.putString("playerState",
							playlist.playbackState.name());
						spe.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * Below Android M write-settings is not a runtime permission, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; otherwise false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(
		  Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	private int lastRotation = -1;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it only remembers the
	 * request so onCreateOptionsMenu can replay it.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if there is one, and drops any remembered request either way.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. It is disabled unless the
	 * service holds this list; otherwise it gets the duration as max, the position, both time
	 * labels, a user seek listener and the play/pause state, and progressUpdater is scheduled
	 * while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Duration and position come from the service in the same units, so the bar's
					// scale matches what seekTo expects.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String ptime = TimeFormatter.format(position);
						setCurrentTimeText(ptime);
					}
					else
					{
						// A position of -1 is shown as 0 and 0:00.
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						String ptime = TimeFormatter.format(duration);
						setTotalTimeText(ptime);
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Each call schedules another updater while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set from code also lands here and is
						// ignored. The seek is sent only when this list is the service's, but the
						// label follows the thumb whenever a service exists.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								String ptime = TimeFormatter.format(progress);
								setCurrentTimeText(ptime);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Passes the service state through, and updatePlayPauseButtons checks the list
				// match again.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onCreate(Bundle state)
	{
		// Shared setup first: views and the toolbar, then the stub inflation, listeners, the list
		// and state restore, then the playlist source.
		super.onCreate(state);
		boolean trackInfoToShow = false;

		setToolbarTitle(R.string.Audio233787_activity_title);

		// Inflate the player controls
		ViewStub playerControls =
			(ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			playerControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root element.
			playerControls.setInflatedId(ViewStub.NO_ID);
			View view = playerControls.inflate();
			// If inflation returns nothing, the stub is hidden instead.
			if (view == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.next);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setOnClickListener(this);
		}

		// Setup recycler-view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the recycler view skip relayout of itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore the saved state
		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrackItem = state.getParcelable("GettingTrackInfo");
			// Track info is to be shown again when a fetch was pending or the result dialog was
			// open.
			trackInfoToShow = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				// The restored title is applied right away; later lookups reuse the cached view.
				setTitleText(statusText);
			}
			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// The manager is already busy, so no second request is made; the expandable flag is
		// computed only on a fresh start, since otherwise it was restored above.
		if (Audio233787_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio233787_track_types,
					R.array.Audio233787_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio233787_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio233787_track_types,
				R.array.Audio233787_track_files);
			// An expandable list is requested from the manager and arrives by broadcast; any other
			// list is built right here from the resource arrays and shown at once.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist of any age while track information is showing
				startPlaylistLoad((!showingTrackInfo && !trackInfoToShow) ?
					MAX_PLAYLIST_AGE_MILLISECS : 0L);
			}
			else
			{
				// Generate the list of tracks
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				// The same storage key and mode settings as in expandPlaylist.
				expander.storageKey = DYNAMIC_ARRAY_NAME;
				expander = expander.withResources(this,
					R.array.Audio233787_track_files,
					R.array.Audio233787_track_titles,
					R.array.Audio233787_track_descriptions,
					R.array.Audio233787_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded when the activity is created.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply others later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = LayoutInflater.
					from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int buttonId)
						{
							// OK and cancel both clear the flag, so a closed dialog is not brought
							// back after recreation.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel (DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// This progress indicator can be cancelled
				ProgressDialog dialog1 = new ProgressDialog(this);
				dialog = dialog1;
				dialog1.setMessage(getString(R.string.getting_track_info));
				dialog1.setIndeterminate(true);
				dialog1.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Only acts while a fetch is running: the task is cancelled with
							// interruption, the pending state cleared and the dialog removed so
							// the next showDialog builds a fresh one.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		String text;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Each section has a heading, a line and a text view, all shown with the value or
				// all hidden when it is null or empty. The same pattern repeats below for artist,
				// album, year, listener counts and description.
				if (showingTrackInfo && trackInfoView != null)
				{
					View heading, line;
					
					TextView titleText = (TextView)
						trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							text = getString(R.string.track_has_no_title);
							titleText.setText(text);
						}
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
						trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
						trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
						trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// Posted so the scroll runs after the dialog has laid out its new
								// text.
								scroll.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				// Preparing the progress dialog is what starts the fetch for pendingTrackItem, so
				// a pending item restored in onCreate can start again when the dialog is prepared
				// once more.
				final AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null)
				{
					if (pendingItem.source.isLive())
					{
						// A live uri equal to lastBadHtml skips the network and shows the empty
						// result at once.
						if (isNewHtml(pendingItem.uri))
						{
							pendingTrackItem = pendingItem;
							// Get metadata from the live stream
							MetadataFetchTask task = new MetadataFetchTask(new TrackResultCallback(this, pendingItem));
							trackInfoTask = task;
							task.execute(new String[] { pendingItem.uri });
						}
						else
						{
							showTrackInfo(pendingItem, TrackResult.empty());
						}
					}
					else
					{
						this.pendingTrackItem = pendingItem;
						TrackInfoTask.Listener listener1 =
							new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackResult info)
							{
								showTrackInfo(pendingItem, info);
							}
						};
						if (pendingItem.isAsset())
						{
							MetadataTask task = new MetadataTask(new Audio233787TrackInfoCallback(this, pendingItem));
							trackInfoTask = task;
							try
							{
								String path = pendingItem.uri;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}
								// Any IOException opening the asset clears the pending fetch and
								// posts TrackInfoFallbackRunnable instead.
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoFallbackRunnable(this, pendingItem));
								}
							}
						}
						else
						{
							// Non-asset, non-live tracks are read with StreamInfoTask, whose
							// listener routes the result to showTrackInfo.
							StreamInfoTask task = new StreamInfoTask(listener1);
							trackInfoTask = task;
							task.execute(new String[] { pendingItem.uri });
						}
					}
				}
				else
				{
					// Nothing is pending, for example after a cancel or a delivered result, so the
					// dialog is removed; the removal is posted so it runs after the current
					// showDialog call finishes.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any running fetch, then drops the service reference and stops the blink.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (progressAnimator != null)
		{
			progressAnimator.stop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shareVisible, the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int resource = R.drawable.ic_share_black_24dp;
					item.setIcon(resource);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh can happen, and a request made before the
		// menu existed is replayed now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				// Show the icon animation
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean enabled;

		// Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
		// repeat mode checks off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				MenuItem item2 = submenu.findItem(resourceId);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				int resourceId;
				switch (repeatMode)
				{
					case OFF:		// Repeat mode off
						resourceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:	// Repeat single track
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:	// Repeat all tracks
						resourceId = R.id.repeat_mode_all;
						break;
					default:
						resourceId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item2 = submenu.findItem(resourceId);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}
		enabled = super.onPrepareOptionsMenu(menu);
		return enabled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean canceled = true;
		switch (item.getItemId())
		{
			// Share text is the service's now-playing text when it has a track, plus the uri if
			// the item shows it; otherwise the description of the list's current item. For
			// example, now playing "Song A" gives listening_to with "Song A".
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					// Add the currently playing track
					String playing = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (playing != null && playing.length() > 0 &&
						!playing.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, playing);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
				{// Add the last played track
					// No track in the service, so the last selected track of the local list is
					// described instead.
					AudioItem currentItem = playlist.getCurrentItem();
					text = describeTrack(currentItem);
				}
				// With nothing to describe, the app label for stationId is shared.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
						AppLabel.get(this, stationId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				canceled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent2);
				}
				canceled = false;
				break;
			case R.id.refresh:
				// The scroll position is saved first, since the list is replaced once the
				// expansion completes.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				canceled = false;
				break;
			// The shuffle entries leave canceled true, so super also receives them after the mode
			// is set.
			case R.id.shuffle_mode_on:		// Turn shuffle mode on
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:		// Turn shuffle mode off
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:		// Turn repeat mode off
				// The repeat entries are handled only while a list exists; with none, the item
				// goes to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					canceled = false;
				}
				break;
			case R.id.repeat_mode_single:	// Turn repeat current track mode on
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					canceled = false;
				}
				break;
			case R.id.repeat_mode_all:		// Turn repeat all tracks mode on
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					canceled = false;
				}
				break;
			// Only a toast is shown here.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				canceled = false;
				break;
		}
		return canceled ? super.onOptionsItemSelected(item) : true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int fontColor)
	{
		// -1 means no swatch color, and the background is left alone; fontColor -1 makes
		// applyThemeColors use theme colors.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(fontColor);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so refreshList can scroll back to it.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Resumes the stored action when storage is granted; a denial only clears the pending state.
	 * The pending fields are cleared for every request code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case STORAGE_RINGTONE_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Uses the track stored before the request, since the result carries only the
					// request code.
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case STORAGE_NOTIFICATION_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case STORAGE_ALARM_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-provided lists are refreshed: EXPANDED expands again, SAVED reloads with
		// the one-day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio233787_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keys here must match those read in onCreate.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// key is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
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

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio233787_PlaylistManager.class);

		// The expander gets no resource arrays here; those go to the manager as resource ids in
		// the intent below.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.storageKey = DYNAMIC_ARRAY_NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Published before the intent is sent so the manager finds it when the EXPAND arrives.
		Audio233787_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio233787_track_files);
		intent.putExtra(
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio233787_track_titles);
		intent.putExtra(
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio233787_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio233787_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra(
			"com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read on every start.
		streamingMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding, so repeated starts do not stack
		// bindings.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent2 = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null,
				this, AudioService.class);
			// The same PLAYER_TYPE 0 as the play button.
			intent2.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);

			bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a receiver for service broadcasts
		if (audioServiceReceiver == null)
		{
			// Audio service broadcasts for state, title, position, track and errors; all are
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection completes too; with no service the seek bar is just disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable &&
			!Audio233787_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinds for a completed or still pending bind, so the flags and the connection stay
		// paired with onStart.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public class AudioServiceReceiver
					extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service holds a list isSamePlaylist this activity's
			// playlist. Playback of another list therefore leaves these controls alone.
			if (isCurrentPlaylistPlaying())
			{
				// The playback state travels as an enum name; valueOf throws if it is missing or
				// unknown.
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						// Preparing shows the service title, shows the pause button, starts the
						// blink and resets the position to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressAnimator != null &&
								currentTimeView != null)
							{
								progressAnimator.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (progressAnimator != null &&
								currentTimeView != null)
							{
								progressAnimator.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Stopped resets the bar and time, shows play and keeps blinking; the
						// title is blanked unless it already shows no_track.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (progressAnimator != null &&
								currentTimeView != null)
							{
								progressAnimator.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							// Stop the blinking
							if (progressAnimator != null)
							{
								progressAnimator.stop();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so they show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						// The position comes from the broadcast extra, 0 if absent.
						seekBar.setProgress(position);
						String ptime = TimeFormatter.format(position);
						setCurrentTimeText(ptime);
					}
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A real text while the service is stopped
					// blanks the title instead, unless it already shows no_track.
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null &&
							 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							 statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
					setTitleText(title);
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action))
				{
					final String title = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					// A null message leaves the title unchanged.
					if (title != null)
					{
						setTitleText(title);
					}
				}
			}
		}
	}

	/**
	 * Brings a newly loaded or expanded list into the service without losing its place. If the
	 * service holds no list, newList is simply handed over. If the service holds some other
	 * playlist that is not isSamePlaylist newList, nothing changes and the method returns early. If the
	 * service already holds this activity's own instance, the index carry-over is skipped and only
	 * the playback state is copied.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// When the service list matches the activity's current list, the index carry-over
				// below is skipped.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}
					// Carry the service's current track over to the new list
					int currentIndex = serviceList.getCurrentIndex();
					// The service list's index is kept only when newList holds, at that index, the
					// same track the service reports as current. Otherwise newList is searched for
					// that item, first by item and then by uri. An index of -1, or one not valid
					// in newList, leaves newList's current index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(
						newList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newList.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newList.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newList.isValidIndex(currentIndex))
					{
						newList.setCurrentIndex(currentIndex);
					}
				}
				// Reached whenever the service had a list, with or without the carry-over.
				newList.playbackState = audioService.getPlaybackState();
			}
			// Update the service with the latest version of the same playlist
			audioService.setPlaylist(newList);
			// The service is handed the new list even when it had none before.
			audioService.trackIndex = 0;
		}
	}

	public class PlaylistManagerReceiver
					extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// askService is decided against the list held before this broadcast replaces it.
				// It is true when the service has no list, or when it holds a list isSamePlaylist the
				// old activity list.
				boolean askService = false;

				// askService is decided before `playlist` is replaced below.
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						askService = serviceList.isSamePlaylist(playlist);
					}
					else
					{
						askService = true;
					}
				}
				// The stored modes override whatever the loaded list carries.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				Playlist currentList = Audio233787_PlaylistManager.getCurrentPlaylist();
				if (currentList != null)
				{
					// From here the activity shows the manager's object; syncServicePlaylist
					// carries over the service's index and state first.
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A loaded list is written back at once; the expanded case relies on the
					// manager's save-after-expanding.
					savePlaylist();
					// askService can be true only when audioService was non-null above.
					if (askService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					// A paused service on this list stops the blink that refreshList or
					// updateSeekBar may have left running.
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// Stop the blinking
						if (progressAnimator != null)
						{
							progressAnimator.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so a fresh expansion is started instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				boolean askService = false;

				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						askService = serviceList.isSamePlaylist(playlist);
					}
					else
					{
						askService = true;
					}
				}
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				Playlist currentList = Audio233787_PlaylistManager.getCurrentPlaylist();
				if (currentList != null)
				{
					playlist = currentList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (askService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The refresh animation stops whether or not a list came back.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev674155.app715704.Audio233787.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String errorText = intent.
					getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (errorText != null)
				{
					// The status travels as an enum name; only ERROR_EXPANDING acts, by stopping
					// the refresh animation.
					PlaylistStatus status =
						PlaylistStatus.valueOf(errorText);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

}
