/*
 * Shows a list of audio tracks and controls a bound playback service through play, pause,
 * previous, next and seek controls, updating the screen from broadcasts sent by the playback
 * service, a playlist manager service and a ringtone service. The playlist is either built at once
 * from resource arrays or loaded and expanded by the manager service, then handed to the playback
 * service so that both can work on the same list and current index. Shuffle and repeat modes are
 * stored in shared preferences and copied into the local playlist and the service whenever they
 * change. The service is bound and the receivers registered in onStart and released in onStop, so
 * broadcasts reach this screen only while it is started. Per-track context menu entries open a
 * track info dialog, set ringtones after permission checks, share text and drive cache downloads.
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

public class Audio233805 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private static boolean initialized = true;

	/**
	 * Set only by onToolbarSwatchReady when the swatch colour is not -1, and used there to paint
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no-track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection as the cache service connects and disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so a finished task cannot refresh the list of a stopped
	 * screen.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Passed to AppLabel.get to build the fallback share text when a track yields no now-playing
	 * text.
	 */
	int shareLabelId = -1;
	/**
	 * The inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, restored after a rotation by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. These are saved and restored across recreation so
	 * dialog 2 can be rebuilt without fetching again.
	 */
	String trackInfoTitle, trackInfoAlbum,
		trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. It is saved as a parcelable, and onCreate
	 * treats its presence as a fetch in progress.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live item's uri by isNewHtml; when they match, the metadata fetch is skipped
	 * and an empty result is shown.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable says the list comes from the manager service; resumePlayback asks for
	 * track 0 to be played once the service and list are ready; retainedInstance is set when a
	 * non-configuration instance is retained and cleared in onPause.
	 */
	private boolean playlistExpandable, resumePlayback,
		retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers that the refresh progress must be shown once the menu item
	 * exists; needRefreshAction decides whether the options menu keeps the refresh item at all.
	 */
	private boolean startProgressWhenReady,
		needRefreshAction;

	/**
	 * Replaced in onStart by the player type read from preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors, which derives both tints from the toolbar theme or the swatch
	 * text colour.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	/**
	 * serviceBound turns true when the playback connection is made; serviceBinding marks a
	 * bindService call still waiting. Together they stop onStart and playTrackAt from binding
	 * twice, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the track context menu entries; onCreateTrackContextMenu adds an entry and
	 * onContextItemSelected acts on it only when its switch is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private ImageButton playButton, pauseButton;

	/**
	 * Visibility state for the next blink tick of the current time label.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current time label: with blinkOn false it hides the label and sets
	 * blinkOn, and the next tick shows it again, so the time flashes while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds "title (artist, album, year)" with any empty parts left out. For example, title
	 * "Song", artist "A", no album and year "2001" give "Song (A, 2001)". With no title the url is
	 * used; a null item, or one with neither title nor url, gives an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Stays empty for a null item, which makes the method return an empty string.
		String text = "";

		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String name = item.artist, album = item.album, year = item.year;
				boolean hasName = name != null && name.length() > 0,
					hasAlbum = album != null && album.length() > 0,
					hasYear = year != null && year.length() > 0;
				if (hasName || hasAlbum || hasYear) {
					text += " (";
					if (hasName) {
						text += name;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + year;
					}
					else {
						if (hasAlbum) {
							text += album;
							if (hasYear) text += ", " + year;
						}
						else if (hasYear) text += year;
					}
					text += ")";
				}
				// Items that show their url get it after a space, following the parenthesised part
				// when there is one.
				if (item.showsUrl()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) text = item.uri;
				else text = "";
			}
		}

		// An empty result is left empty rather than wrapped, so callers can test its length and
		// use a fallback text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * pendingPermissionRequest holds the ringtone type code 1, 2 or 3 and doubles as the
	 * permission request code; pendingPermissionAction holds the playlist position. -1 in either
	 * means nothing is pending, and every path that ends the flow resets both.
	 */
	private int pendingPermissionRequest = -1, pendingPermissionAction = -1;
	/**
	 * Records the request, then either asks for storage write permission, first through an
	 * explanation dialog when the platform says one is due, or calls setAsRingtone at once if it
	 * is already granted. The type code is used as the request code so onRequestPermissionsResult
	 * can tell which sound type was asked for.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionAction = position;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button makes the platform request; the negative button and
				// cancelling clear the pending request so a later result is not applied to a stale
				// position.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio233805.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionAction = -1;
						}
					});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);

				// ringtoneType is an
				// app-defined int constant. The callback method gets the
				// result of the request.
			}
		}
		else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
			// nothing but still clears the pending state below.
			switch (ringtoneType) {
			case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Request codes 1 to 3 match the ringtone type codes used in requestRingtonePermission. A
	 * denied or empty result sets nothing, other codes go to the superclass, and the pending state
	 * is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds;
	 * onCreate passes 0 when track info is shown or pending and one day otherwise. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.LOAD", null,
			this, Audio233805_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233805_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from fetch listeners that may run off the UI thread, so all dialog and field work is
	 * posted to the handler. The task and pending item are cleared first so a rotation does not
	 * restart the fetch. A failed fetch (null info) only removes dialog 3 and shows a toast.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) handler.post(trackInfo == null ? new Audio233805TrackInfoErrorRunnable(this) : new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				String eol = System.getProperty("line.separator");

				// TrackResult.empty() is compared by reference, so only that shared instance or
				// null counts as no metadata.
				if (trackInfo == null || trackInfo == TrackResult.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					// A stream's current song is put two line breaks below the item title, so
					// title "Station" and song "Tune" read as Station, a blank line, then Tune.
					if (trackInfo.getSongTitle().length() > 0)
						trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
					else trackInfoTitle = item.title;

					// The listener and bitrate block is built for any result but kept only for
					// live sources; other sources get an empty section, which onPrepareDialog
					// hides.
					StringBuilder builder = new StringBuilder();
					builder.append(trackInfo.online != 0 ?
						getString(R.string.metadata_status_online) :
						getString(R.string.metadata_status_offline))
						.append(eol);
					builder.append(getString(R.string.metadata_current_listeners,
						trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol);
					builder.append(getString(R.string.metadata_peak_listeners,
						trackInfo.peakListeners)).append(eol);
					builder.append(getString(R.string.metadata_max_listeners,
						trackInfo.maxListeners)).append(eol);
					builder.append(getString(R.string.metadata_bitrate,
						trackInfo.bitrate));
					trackInfoShoutcast = !item.source.isLive() ? "" : builder.toString();
				}
				// Artist, album and year are a remote file's tags (empty for a stream), so values
				// from a previously shown track never appear in this dialog.
				trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
				trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
				trackInfoYear = trackInfo != null ? trackInfo.year : "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				// Set before showDialog because onPrepareDialog fills dialog 2 only while this
				// flag is true.
				showingTrackInfo = true;
				showDialog(2);

				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling each for SHUFFLE.
	 * The service list is shuffled only if its order differs from the local list after that list
	 * was shuffled, so a shared list is not shuffled twice. The mode is then stored under
	 * PLAYLIST_MODE with a synchronous commit and a toast is shown when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev674155.app715704.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary tint; every other mode
	 * resets the drawable and uses the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as default; valueOf throws
	 * IllegalArgumentException if the stored name is not a ShuffleMode constant. The fallback
	 * through the playlist and the service runs only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev674155.app715704.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
	 * primary tint, and ALL_TRACKS the plain icon in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
					R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode into the service and the local list, updates the indicator and stores the
	 * mode under REPEAT_MODE with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev674155.app715704.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev674155.app715704.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs
			.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
	 * every non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// True if the cached file for this url exists on disk
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 &&
			new File(cacheService.getValue(url)).exists();
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so only newer platforms
	 * consult Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this));
	}

	/**
	 * Records the pending request, then offers the system write-settings screen for this package
	 * with request code 50; onActivityResult picks the flow up again when that screen returns.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionAction = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionAction = -1;
				}
			});
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private TextView currentTimeView, totalTimeView;

	/**
	 * Looks the view up once and keeps it; onStop does not clear this cached view, unlike
	 * titleView and seekBar.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	private TextView titleView;

	/**
	 * A themeColor of -1 means use the text colour of the toolbar theme, keeping the previous
	 * primary tint if the theme attribute is missing. The secondary tint starts equal to the
	 * primary one and is replaced by the theme's secondary text colour when the theme resolves;
	 * the transport controls and times get the primary tint, the shuffle and repeat indicators the
	 * secondary one.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) primaryTint = ThemeUtils.getTextColor(
				ThemeUtils.getThemedContext(this, theme));
		}
		else primaryTint = themeColor;

		secondaryTint = primaryTint;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) secondaryTint = ThemeUtils.getSecondaryTextColor(
			ThemeUtils.getThemedContext(this, theme), primaryTint);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(primaryTint);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(primaryTint);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(primaryTint);
	}

	private SeekBar seekBar;

	/**
	 * Copies the service position into the seek bar and time label, then reposts itself one second
	 * later only while the service is playing, so the loop ends by itself on pause or stop. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater,
							DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Reconciles the cache service's entries with the playlist and playback state off the UI
	 * thread and returns whether any entry changed. The activity field must be assigned before
	 * execute, since doInBackground dereferences it without a check.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio233805 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				int count;
				AudioItem nowPlayingItem = null;
				// cleanup keeps pinned entries only while the cached file exists; queued lets
				// entries in the QUEUED state start downloading again.
				boolean cleanup = CacheSettings.isCacheEnabled(),
					queued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The service's current item is used only when the service is on this same
					// list; otherwise tracks are compared with AudioItem.empty().
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (samePlaylist) {
						nowPlayingItem = activity.audioService.getCurrentItem();
					}
					else nowPlayingItem = AudioItem.empty();
					count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean nowPlaying = item.isSameTrack(nowPlayingItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Unpin unless cleanup is on and the file is still there
								if (cacheItem.cached && !(cleanup && activity.cachedFileExists(url))) {
									activity.cacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry restarts its download only when auto-download is
								// on and the track is downloadable and not live.
								if (queued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current one is reset to STOPPED.
									if (!samePlaylist || !nowPlaying) {
										activity.cacheService.putItem(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Runs after the reset above, so the current track ends with the
							// service's live state: STREAMING or PLAYING while playing, PAUSED
							// while paused.
							if (samePlaylist && nowPlaying) {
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
				}
				else {
					// Without a connected service only the unpinning pass runs; playback marks are
					// left alone.
					count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url) &&
								activity.cacheService.getItem(url).cached &&
								!(cleanup && activity.cachedFileExists(url))) {
								activity.cacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changedObject = (Boolean)result;
			// A cancelled task leaves the list alone; otherwise the rows are rebound only when
			// some entry changed.
			if (!isCancelled() && changedObject.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// region - Playlist items

	@Override
	public void onTrackClick(int adapterPosition) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (adapterPosition >= 0) {
			playTrackAt(adapterPosition);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	private Playlist playlist;
	private CacheConnectionHandle cacheListener;

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
					adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, adapterPosition,
					Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterPosition,
					Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterPosition,
					Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterPosition,
					Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the track is not live, and the device has telephony unless the type is not a
	 * ringtone; each failed check shows a toast. On success SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem;
				if (playlist.isValidIndex(position)) selectedItem = playlist.getItem(position);
				else selectedItem = null;
				if (selectedItem != null) {
					if (selectedItem.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", selectedItem);
						ringtoneIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
					else Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	// endregion

	// region - Window

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233805_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// endregion

	// region - Service receivers

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState state;
			String extraText;
			RecyclerView.Adapter adapter;

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					extraText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					// The state extra must be the name of a PlaybackState constant for valueOf to
					// accept it.
					state = AudioService.PlaybackState.valueOf(extraText);
					switch (state) {
					// A stop resets the seek bar and time, shows the play button and stops the
					// blink with the time left visible.
					case Stopped: {
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clear the title unless it already shows the no-track text
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					} break;
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						// Render the buttons to show the play indicator
						updatePlayPauseButtons(true);
						// Turn off the blink indicator
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
					} break;
					// updateSeekBar also restarts the one-second progress loop when the service is
					// playing.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					} break;
					// A pause starts the blinking time label; other states stop it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
					} break;
					}
					// Rows are rebound after every state change so each track's indicator follows
					// the service.
					adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					extraText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");

					// An empty text becomes the no-track string. While the service is stopped any
					// other text is blanked, unless the title already shows the no-track string.
					if (extraText == null || extraText.length() == 0)
						extraText = getString(R.string.no_track);
					else {
						if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) extraText = "";
						}
					}
					setTrackTitle(extraText);
				}
				else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
					extraText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					if (extraText != null) setTrackTitle(extraText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the local playlist is replaced, so it compares the service's
				// list with the old local one; a service with no list counts as playing it.
				boolean playingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio233805_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// The stored modes win over whatever modes the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is written back through the manager service; the expanded
					// branch below skips this because the expand request already asks the manager
					// to save.
					savePlaylist();

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				loadExpandedPlaylist();
			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio233805_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING is acted
				// on, by hiding the refresh progress.
				action = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (action != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(action);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// endregion

	// region - Service helpers

	private boolean isPlayingCurrentPlaylist() {
		// True only when both a service and a playlist exist and the service is playing this same
		// list.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list does not match the current local list and is not the
				// same list as the new one, the method returns without handing anything to the
				// service.
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is the service's current
					// item; otherwise that item is looked up in the new list by identity, then by
					// uri, and -1 leaves the new list's index as it is.
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state whenever the service
				// already holds a list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	// endregion

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; otherwise any phone type other
		// than NONE does.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered and
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Looks the seek bar up on every call, since onStop drops the cached one. It is enabled and
	 * filled only while the service plays this list: the duration sets the maximum, -1 positions
	 * and durations show as 0:00, and the progress loop starts when playing. The listener seeks
	 * only for changes made by the user, and only while this list is the service's.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// playTrackAt clears titleView so this call rewrites the title from the
					// service's now-playing text.
					if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) setTotalTime(TimeFormatter.format(duration));
					else setTotalTime("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater,
							DateUtils.SECOND_IN_MILLIS);
				}
				else seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int pos, boolean changed) {
						if (changed && audioService != null) {
							if (isPlayingCurrentPlaylist()) audioService.seekTo(pos);
							setCurrentTime(TimeFormatter.format(pos));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playback state and current
	 * index, in this activity's preferences; refreshPlaylistView reads the row back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save the first fully visible position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved row.
	 */
	private void refreshPlaylistView() {
		// Force the RecyclerView to requery its adapter so its view will refresh
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio233805);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			// Restore the saved view position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// If playback is pending, start from scratch
			if (resumePlayback && playlist != null && audioService != null) {
				// A pending resume plays track 0 if the service is stopped or is paused on another
				// list; the flag is cleared either way so it fires once.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) playTrackAt(0);
				resumePlayback = false;
			}
		}
	}

	private void savePlaylist() {
		// The manager's current playlist is set before the save request is sent.
		Audio233805_PlaylistManager.setCurrentPlaylist(playlist);

		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.SAVE", null,
			this, Audio233805_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233805_playlist.json");
		startService(intent);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this list to the service and starts the play action at the list's current
			// index, or at 0 with no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this list it moves the track; otherwise only the
				// local selection moves and the rows are rebound.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
				// below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
				else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceReference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// If paused we should already be blinking
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this list without autoplay. If
				// it already holds this same list, the screen adopts the service's instance so
				// both share one object and the adapter shows it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				// A resume requested before the connection existed is carried out now and cleared.
				if (resumePlayback) {
					playTrackAt(0);
					resumePlayback = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// The cache service is asked to load the cache file named for this screen.
			cacheService.requestCache("Audio233805_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache listener is dropped along with the connection.
			cacheListener = null;
		}
	};

	/**
	 * Marks the position as current, reads the item from the adapter, then hands the list to the
	 * service and starts playing that index. Nothing is sent while no service is connected. If the
	 * service is not yet bound the play intent is also used to bind; otherwise the seek bar is
	 * refreshed at once.
	 */
	private void playTrackAt(int adapterPosition) {
		if (playlist != null) playlist.setCurrentIndex(adapterPosition);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(adapterPosition) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX",
					adapterPosition);
				startService(intent);
				titleView = null;	// Force it to show now
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else updateSeekBar();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A swatch colour of -1 leaves the controls bar background unchanged; the text colour goes
		// to applyThemeColors, where -1 means the theme default.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout llMusicBar = (LinearLayout)findViewById(R.id.music_controls);
			if (llMusicBar != null) llMusicBar.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio233805_activity_title);

		// Inflates the music controls into their stub and hides the stub if inflation yields no
		// view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Restores the track info dialog state, the pending fetch item, the title and the refresh
		// flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create, so no start of playback is pending after recreation.
		resumePlayback = false;

		// While the manager is idle, an expandable list is loaded from its saved file, with max
		// age 0 when track info is shown or pending and one day otherwise; a fixed list is built
		// at once from the resource arrays and shown.
		if (!Audio233805_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio233805_track_types, R.array.Audio233805_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ?
					0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio233805/playlist_715704_674155_233805";
				expander = expander.withResources(this, R.array.Audio233805_track_files,
					R.array.Audio233805_track_titles,
					R.array.Audio233805_track_descriptions,
					R.array.Audio233805_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, a first launch still works out whether the list is
			// expandable, and the refresh progress is shown if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio233805_track_types, R.array.Audio233805_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio233805_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The current rotation is recorded in lastRotation.
		if (display != null) lastRotation = display.getRotation();

		applyThemeColors(-1);
	}

	boolean showingTrackInfo;
	private int lastRotation = -1;

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning to the screen, an expandable list is reread: an EXPANDED status triggers a
		// new expansion and a SAVED status a load with one day as max age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio233805_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) loadExpandedPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with a new list carrying the stored modes, then asks it to expand that
	 * list from the resource arrays and save the result to the playlist file. The refresh progress
	 * stays up until the EXPANDED or ERROR broadcast hides it.
	 */
	private void loadExpandedPlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio233805_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio233805/playlist_715704_674155_233805";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio233805_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233805_track_files);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233805_track_titles);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233805_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233805_track_types);
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233805_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Launch the service if it is not running, or attach to it if it is
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if onStop has not already cleared it, so a start never
		// registers the same receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter actionFilter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, actionFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev674155.app715704.Audio233805.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row is saved here so refreshPlaylistView can restore it when the list is
		// shown again.
		savePlaylistState();

		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
				pendingTrackInfoItem);

		savedInstanceState.putString("LastBad7Html",
			lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
			showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise no offset is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
			trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
			trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
			trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
			trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
			trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
			trackInfoDescription);
		savedInstanceState.putBoolean(
			"StartProgressWhenActionReady",
			startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, so callers switch on which; the cancel
		// listener covers back presses and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setTrackTitle(String statusText) {
		// The text is recorded even when the title view cannot be found, so it is still saved and
		// compared later.
		this.statusText = statusText;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(statusText);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing this very list; exactly one of play and pause
		// is visible after the call.
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Dialog 2 is the track info dialog; both OK and cancel clear showingTrackInfo so a
		// rotation does not reopen it.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		// Dialog 3 is the progress dialog for a fetch. Cancelling it cancels the running task and
		// removes the dialog, so the next showDialog(3) builds a new one and onPrepareDialog
		// starts a new fetch.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown only when its value is non-empty and
		// hidden otherwise; an empty title shows the no-title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text.setText(trackInfoTitle);
					else text.setText(getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after the dialog is laid out with its new
						// text.
						if (scrollView != null) scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem localItem = pendingTrackInfoItem;
			if (localItem != null) {
				if (localItem.source.isLive()) {
					// A live stream's metadata is fetched only when its uri differs from
					// lastBadHtml; otherwise the empty result is shown without a request.
					if (isNewHtml(localItem.uri)) {
						pendingTrackInfoItem = localItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio233805TrackLoadCallback(this, localItem));
						trackInfoTask = task;
						task.execute(new String[] {localItem.uri});
					}
					else showTrackInfo(localItem, TrackResult.empty());
				}
				else {
					pendingTrackInfoItem = localItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final TrackResult result) {
							// A null result means no info was found; the dialog is replaced by a
							// prompt whose OK opens a downloadable uri in an external viewer.
							if (result != null) {
								// A remote file's tags fill the info dialog.
								showTrackInfo(localItem, result);
							}
							else {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showConfirmDialog(getString(R.string.no_track_info),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													switch (which) {
													case DialogInterface.BUTTON_POSITIVE:
														if (localItem.isDownloadable()) {
															Intent intent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(localItem.uri));
															startActivity(intent);
														}
														break;
													}
												}
											}, null);
									}
								});
							}
						}
					};
					// Assets are read through an AssetFileDescriptor; with playlist folder "music"
					// and uri "a.mp3" the opened path is "music/a.mp3".
					if (localItem.isAsset()) {
						MetadataTask task = new MetadataTask(new Audio233805TrackInfoCallback(this, localItem));
						trackInfoTask = task;
						try {
							String filename = localItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showConfirmDialog(getString(R.string.no_track_info),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													if (localItem.isDownloadable()) {
														Intent intent = new Intent(Intent.ACTION_VIEW,
															Uri.parse(localItem.uri));
														startActivity(intent);
													}
													break;
												}
											}
										}, null);
								}
							});
						}
					}
					else {
						// Files that are neither live nor assets have their tags read from the uri
						// by StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {localItem.uri});
					}
				}
			}
			else if (handler != null) handler.post(new Runnable() {
				@Override
				public void run() {
					showConfirmDialog(getString(R.string.error_no_playlist),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio233805_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding also covers a bind still in progress, and both flags are cleared so onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Stopped while hidden; the next service connection starts it again if still paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		}

		// Don't leak the broadcast receivers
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

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running at destruction is cancelled so its callbacks do not reach this
		// dead activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 50 is the write-settings screen. If the grant now holds and a request is
		// pending, the flow moves on to the storage permission step; otherwise the pending request
		// is dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
					pendingPermissionAction != -1) {
					requestRingtonePermission(pendingPermissionRequest,
						pendingPermissionAction);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists, and a progress request made before
		// the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int currentModeId = R.id.shuffle_mode_on;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					currentModeId = R.id.shuffle_mode_off;
				MenuItem subItem = subMenu.findItem(currentModeId);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int currentModeId;
				switch (currentMode) {
				case OFF: currentModeId = R.id.repeat_mode_off; break;
				case ONE_TRACK: currentModeId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: currentModeId = R.id.repeat_mode_all; break;
				default: currentModeId = R.id.repeat_mode_off; break;
				}
				MenuItem subItem = subMenu.findItem(currentModeId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the adapter position set in onCreateTrackContextMenu; -1 leaves the
		// item to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			// Group ids must match those used in onCreateTrackContextMenu and the adapter; 11 to 19 are
			// cache and playback actions on a single track.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.source.isLive();
						// Dialog 3 starts the fetch for this item when it is prepared.
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 1:
				if (ringtoneEnabled) {
					// Write-settings access comes first; once it is granted,
					// requestRingtonePermission handles storage access and then sets the sound.
					if (canWriteSettings()) requestRingtonePermission(1, position);
					else requestWriteSettingsPermission(1, position);
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) requestRingtonePermission(2, position);
					else requestWriteSettingsPermission(2, position);
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) requestRingtonePermission(3, position);
					else requestWriteSettingsPermission(3, position);
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					String msg = "";
					Intent intent = null;

					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							// With no text for the item, a fallback name from AppLabel is
							// used in the same listening-to format.
							msg = getNowPlayingText(item1);
							// For example, a track titled "Song" by "A" shares the listening-to
							// text built from "Song (A)".
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) startActivity(intent);
				}
				handled = true;
				break;
			case 14:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Downloads with autoplay; group 12 downloads the same way without autoplay. Both are
			// skipped for live or non-downloadable tracks, and without a bound cache service the
			// request goes out as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(item1.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(item1.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item1.uri);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs a bound cache service; without one nothing is sent.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) cacheService.cancelDownload(item1.uri);
				}
				handled = true;
				break;
			// Pause and stop are sent only when the track belongs to the list the service is
			// playing and isCurrentIndex accepts the position.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Resetting the service's current track seeks it to 0 and stores 0 in the cache; for
			// any other track only the cache value is reset, which needs a bound cache service.
			// Rows are rebound only when something was reset.
			case 18:
				boolean trackSelected = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.putInt(playlist.getUri(position), 0);
						trackSelected = true;
					}
					else if (cacheService != null) {
						String url = playlist.getUri(position);
						cacheService.putInt(url, 0);
						trackSelected = true;
					}
					if (trackSelected) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				// Deletes the cached audio through the bound service, or with a DELETE intent when
				// the service is not bound.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (cacheService != null) cacheService.deleteAudio(item1.uri);
						else {
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}

		if (!handled) handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll row is saved before expanding so the rebuilt list reopens at the same
			// place.
			savePlaylistState();
			loadExpandedPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			String msg = "";

			// With a track in the service, its now-playing text is shared unless it is the
			// no-track string, plus the item's url when it shows one; otherwise the local current
			// item is used, and an empty result falls back to the app label.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
					msg = getString(R.string.listening_to, trackTitle);
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUrl()) {
					if (msg.length() > 0) msg += " ";
					msg += item1.uri;
				}
			}
			else if (playlist != null &&
				playlist.getCurrentIndex() != -1) {
				msg = getNowPlayingText(playlist.getCurrentItem());
			}
			if (msg.length() == 0)
				msg = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Shuffle changes leave handled false, so the superclass still sees these items.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item falls through to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
}
