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

/**
 * Registers itself as the click listener of the control buttons and passes itself three times to
 * the PlaylistAdapter built in refreshPlaylistView, so row taps come back through onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio233819 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Text for the track info dialog (id 2): showTrackInfo fills these, onPrepareDialog shows each
	 * non-empty one, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is wanted; context group 6 sets it before showDialog(3), onPrepareDialog
	 * reads it to start a fetch, and it is cleared when the result arrives, the fetch is cancelled
	 * or the activity is destroyed. It is saved as a Parcelable so a request survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch for the info dialog; the progress dialog's cancel listener and onDestroy
	 * cancel it through this reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog and
	 * shows empty info; it is saved under the key LastBad7Html.
	 */
	volatile String lastErrorHtml;

	private static boolean firstLaunch = true;
	/**
	 * True when Playlist.isExpandable says the track resources need the manager service; it
	 * decides whether onStop saves the playlist and whether onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when it is set, the playback connection and refreshPlaylistView each
	 * start track 0 and clear it again.
	 */
	private boolean reloadPending;
	/**
	 * Set while the framework retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and carried in
	 * the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshProgressPending;
	boolean showingTrackInfo;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it about the material
	 * parent.
	 */
	private static ParentChecker themeChecker = new ParentChecker();
	/**
	 * The last text passed to setTrackTitle, kept even when no title view is found; the service
	 * receiver compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * The list this activity shows and edits; load and expand broadcasts replace it with the
	 * manager's playlist, and the playback connection may swap in the service's own instance when
	 * both are the same playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Created in onCreate, bound in onStart or playTrackAt, unbound in onStop.
	 */
	private ServiceConnection playbackConnection;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	/**
	 * Background reconcile of cache entries; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheConnectionHandle cacheBinding;
	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
	 * its child views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog; captured in onSaveInstanceState, restored by a posted
	 * scrollTo, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Passed to AppLabel.get for the fallback share text.
	 */
	int labelId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, with its
	 * playlist index below; -1 means nothing waits. Both are stored before asking because
	 * onRequestPermissionsResult and onActivityResult only get a code back.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * Starting tint of the play controls and mode indicators; applyToolbarColors, called at the
	 * end of onCreate, replaces both.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * Looked up again by updateSeekBar on each call and cleared in onStop, so it is null while the
	 * activity is stopped.
	 */
	private SeekBar progressBar;

	/**
	 * Reconciles the cache service's entries with the playlist and the playback service's state in
	 * the background, returning Boolean true when any entry was changed so onPostExecute can
	 * redraw the list. It reads the activity's fields from the worker thread through the reference
	 * held here.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio233819 activity;

		public PlaylistCacheTask(Audio233819 activity) {
			this.activity = activity;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true on any put into the cache service, which is what triggers the redraw.
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				/* Cached entries are only kept when the settings allow keeping files
				   and the file is still present. */
		        boolean keepFiles = CacheSettings.isCacheEnabled();
		        boolean queueOnly = CacheSettings.isAutoDownloadEnabled();

		        if (activity.audioService != null) {
					// The service's current item counts only when the service holds this same
					// playlist. Otherwise AudioItem.empty() is compared, so no track here is
					// treated as current.
					boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Size is read once and the loop also stops as soon as the task is cancelled.
					int numberOfTracks = activity.playlist.size();
					/* Make sure that all files for tracks we have played are marked as cached.
				   	   Remove entries whose files are gone.  If any are playing but not the
				   	   current track, mark them stopped.  If we're only caching the next track,
				   	   make sure queued ones get downloaded. */
				for (int i = 0; (i < numberOfTracks) && !isCancelled(); i++) {
          		AudioItem item = activity.playlist.getItem(i);
          		// Null slots are skipped rather than ending the pass.
          		if (item == null) { continue; }

          		// Cache entries are keyed by the track's uri, so two playlist items with the same
          		// uri share one entry.
          		String cacheKey = item.uri;
          		boolean matchesCurrent = item.isSameTrack(currentItem);

		        /* If already in the cache, make sure it has the correct state. */
		        if (activity.cacheService.contains(cacheKey)) {
		          CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

		          /* If we think it's in the cache but the file isn't there (or files
		             are not kept), remove it from the cache index. */
		          if (cacheItem.cached && !(keepFiles && activity.isCacheFilePresent(cacheKey))) {
		            activity.cacheService.putBoolean(cacheKey, false);
		            changed = true;
		          }

		          CacheItem.CacheState cacheState = cacheItem.state;
		          // With auto-download on, a queued track that is downloadable and not live starts
		          // downloading; the two false flags match the non-autoplay download of context
		          // group 12.
		          if (queueOnly && cacheState == CacheItem.CacheState.QUEUED) {
		            if (item.isDownloadable() && !item.source.isLive()) {
		              activity.cacheService.downloadAudio(item.uri, false, false);
		            }
		          } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
		            if (!inCurrentPlaylist || !matchesCurrent) {
		              activity.cacheService.putItem(cacheKey, CacheItem.CacheState.STOPPED);
		              changed = true;
		            }
		          }
		        }

		        // The current track's entry follows the live service state: STREAMING or PLAYING
		        // while playing, PAUSED when paused, and left as set above otherwise.
		        if (inCurrentPlaylist && matchesCurrent) {
		          if (activity.audioService.isPlaying()) {
		            if (activity.audioService.isStreaming()) {
		              activity.cacheService.putItem(cacheKey, CacheItem.CacheState.STREAMING);
		              changed = true;
		            } else {
		              activity.cacheService.putItem(cacheKey, CacheItem.CacheState.PLAYING);
		              changed = true;
		            }
		          } else if (activity.audioService.isPaused()) {
		            activity.cacheService.putItem(cacheKey, CacheItem.CacheState.PAUSED);
		            changed = true;
		          }
		        }
		      }

        		} else {
	        		// No audio service: only remove cache entries whose files are gone
	        		int numberOfTracks = activity.playlist.size();
	        		// Without a playback service no track can be current, so only the cached flag
	        		// is corrected.
	        		for (int i = 0; (i < numberOfTracks) && !isCancelled(); i++) {
	        			AudioItem item = activity.playlist.getItem(i);
	        			if (item == null) { continue; }

	        			String cacheKey = item.uri;
	        			if (activity.cacheService.contains(cacheKey) && activity.cacheService.getItem(cacheKey).cached
	        					&& !(keepFiles && activity.isCacheFilePresent(cacheKey))) {
	        				activity.cacheService.putBoolean(cacheKey, false);
	        				changed = true;
	        			}
	        		}
        		}
        	} else {
        		if (activity.playlist != null) {
        			AudioCacheService service = activity.cacheService;
        		}
        	}

			// Boxed so the untyped AsyncTask result can be cast back in onPostExecute.
			return new Boolean(changed);
		}

		/**
		 * Nothing to undo on cancel; onPostExecute also checks isCancelled before touching the
		 * list.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list view still exists.
			if ((!isCancelled()) && (changed) && (activity.listView != null)) {
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * One Toast reused by showToast; each message replaces the text of the same instance.
	 */
	private Toast toast = null;

	/**
	 * Polls the service once a second while it plays: each run updates the bar and the time label,
	 * then reposts itself only when isPlaying is still true, so a pause or stop ends the loop
	 * without explicit removal. A position of -1 shows 0:00 in the label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the text of a share: the title, then whichever of artist, album and year are present
	 * in brackets, then the uri when the item is shareable. Example: title T, artist A, no album
	 * and year Y give "T (A, Y)", followed by a space and the uri if shareable. An item with no
	 * title shares only its uri. A non-empty text gets the listening_to format; a null item, or
	 * one with neither title nor uri, gives "".
	 */
	private String getShareText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// showsUrl decides whether the uri follows; a title with no details and a shown
				// uri gives "T uri".
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Saves track itemIndex as a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE
	 * is held. Codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM here and again in onRequestPermissionsResult, so the two switches must stay in
	 * step.
	 */
	private void startSaveWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again if the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// showPermissionDialog gives both buttons this listener, so any
								// button but OK drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode was set from requestCode above, so
										// the answer comes back under the same code.
										ActivityCompat.requestPermissions(Audio233819.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								} // switch
							} // onClick
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							} // onCancel
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		} else {
			// Permissions have already been granted
			switch (requestCode) {
				// Permission already held: the save runs now and the pending pair is cleared
				// below, since no answer is awaited.
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the allowed age in
	 * milliseconds for it to judge. onCreate passes one day or 0, and onRestart passes
	 * DateUtils.DAY_IN_MILLIS; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long playlistMaxAge) {
		Intent i = new Intent("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.LOAD", null, this, Audio233819_PlaylistManager.class);
		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233819_playlist.json");
		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
		startService(i);
	}

	/**
	 * SHUFFLE tints the button with controlColor and keeps its current drawable; SEQUENTIAL and
	 * any other mode reset the shuffle icon and use indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, persists it under
	 * PLAYLIST_MODE and shows message when it is non-empty. The service playlist is reshuffled
	 * only when there is no activity playlist or its order differs from the one just shuffled
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Same file and keys that loadShuffleMode and loadRepeatMode read; commit writes
		// synchronously so the next load sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in controlColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, persists it under REPEAT_MODE
	 * and shows message when it is non-empty; the menu items pass null so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, so callers tell them apart by the which argument; the
	 * cancel listener covers back or outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the path the service
	 * stores for that uri exists on disk.
	 */
	private boolean isCacheFilePresent(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getValue(uri)).exists();
	}

	/**
	 * A null url gives false; any other url is new unless it equals lastErrorHtml.
	 */
	private boolean isNewErrorHtml(final String url) {
		return ((url != null) && (!url.equals(lastErrorHtml)));
	}

	// The on-click listener for all buttons
	@Override
	public void onClick(View view) {
		// Buttons are told apart by view id; play, pause and stop need the bound service, while
		// prev and next fall back to moving the local selection when the service is not holding
		// this playlist.
		if (view != null) {
			int idInt = view.getId();
			if (idInt == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service and starts it at the
					// playlist's current index, or 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					i.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (idInt == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}

			} else if (idInt == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

			} else if (idInt == R.id.prev) {
				// When the service holds this playlist the service moves to the previous track;
				// otherwise only the local selection moves and the list redraws.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (idInt == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (idInt == R.id.indicator_shuffle) {
				// The toggle reads the persisted mode rather than the playlist field, so it
				// follows what setShuffleMode saved.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            } else if (idInt == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode rm = loadRepeatMode();
                switch (rm) {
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
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Lifecycle Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v;
		// On connect, a non-empty service playlist that is the same playlist as the activity's
		// replaces the local instance and is given to the adapter; otherwise the service receives
		// the activity's playlist. Autoplay is turned off either way, and the indicators are
		// redrawn from the saved modes last.
		playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Bound to the audio service; get the service instance
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                updateSeekBar();

                // A service already paused starts the time label blinking at once, as the Paused
                // broadcast would.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }

				if ((playlist != null) && (audioService != null)) {
					// Get the current playlist
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
						if (playlist.isSamePlaylist(audioServicePlaylist)) {
							// Sharing one instance lets index and state changes made by the
							// service show in the list.
							playlist = audioServicePlaylist;
	                        audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(audioServicePlaylist);
						}
					} else {
						audioService.setPlaylist(playlist);
	                    audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
					}

					if (reloadPending) {
						playTrackAt(0);
						reloadPending = false;
					}
				}
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
			}
		};

		// Once bound, the cache service is pointed at this activity's own cache file.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// Bound to the cache service; get the service instance
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				cacheService.requestCache("Audio233819_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				cacheBinding = null;
			}
		};

        // Each run flips the time label between visible and invisible, so successive ticks make it
        // blink. Callers of stop set it back to visible.
        blinkTimer = new BlinkTimer(new Runnable() {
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

		setToolbarTitle(R.string.Audio233819_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the layout root's own id
		// instead of assigning one, and a failed inflate hides the stub.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Kept in fields because updatePlayPauseButtons swaps their visibility on every state
		// change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

		listView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring itself again when the adapter contents
		// change.
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		// A recreated activity restores the dialog text, pending request, status text and refresh
		// flags under the same keys onSaveInstanceState writes.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title shows before the service reconnects and sends new text.
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		reloadPending = false;
		// When the manager is idle the playlist is shown now; otherwise the activity waits for the
		// manager's broadcast.
		if (!Audio233819_PlaylistManager.isLoadingOrExpanding(this)) {
			/* Playlist is not loading or expanding so we should be able to
			   show it.  See if we should refresh from the server or not */
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233819_track_types, R.array.Audio233819_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// If we have track information pending or showing, don't limit the playlist age
				long maxAge = (!showingTrackInfo && (pendingTrackItem == null)) ? 24 * 60 * 60 * 1000 : 0;
				// The age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, in the normal case and
				// 0 when track info was pending or showing.
				loadPlaylistIfStale(maxAge);
			} else {
				// Playlist is not downloadable -- just load it
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio233819/playlist_715704_674155_" + Integer.toString(233819);
				// withResources returns the expander to use, so the result is reassigned before the
				// remaining settings are applied.
				expander = expander.withResources(this, R.array.Audio233819_track_files, R.array.Audio233819_track_titles, R.array.Audio233819_track_descriptions, R.array.Audio233819_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				// Built synchronously, so refreshPlaylistView can attach it straight away.
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// Playlist is currently loading or expanding in the manager service
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233819_track_types, R.array.Audio233819_track_files);
			}
			// Progress is shown only while expanding, not while loading a saved file.
			if (Audio233819_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, contentAd);

		// Get the display rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// -1 tells applyToolbarColors to take the control colour from the toolbar theme.
		applyToolbarColors(-1);
	} // onCreate

	// A callback from the track info task to show the info (or an error message)
	void showTrackInfo(final AudioItem item, final TrackResult info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// A failed fetch (null info) only closes the progress dialog and shows a toast.
			handler.post(info == null ? new Audio233819TrackInfoErrorRunnable(this) : new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Reference comparison: only the instance returned by TrackResult.empty()
					// takes this branch.
					if ((info == null) || (info == TrackResult.empty())) {
						// Just show the info we have
                        trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// The stream may have more info than the playlist
                        String lineEnd = System.getProperty("line.separator");
						// Example: playlist title "Show" and stream song "Song" give "Show", two
						// line separators, then "Song"; an empty song title leaves just "Show".
						if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
						} else {
                            trackInfoTitle = item.title;
						}
						// A status of 0 is shown as offline and anything else as online; a remote
						// file has no status.
						trackInfoShoutcast = !item.source.isLive() ? "" : (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnd +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are a remote file's tags; a stream has none, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// A new result always opens at the top of its text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Selects itemIndex locally and, when the adapter returns a track and the service exists,
	 * gives the service this playlist and starts that index. titleView is cleared so the next
	 * updateSeekBar writes the service's now-playing text again; without a binding the same intent
	 * is also used to bind.
	 */
	private void playTrackAt(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;

		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", itemIndex);
			startService(i);
			titleView = null;
			if (!serviceBound) {
                serviceBindRequested = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	/**
	 * Flipped on each blink tick; when true the next tick makes the time label visible.
	 */
	boolean blinkVisible = false;

	/**
	 * Started when playback is paused and stopped on preparing, playing, stopped and in onDestroy.
	 */
	private BlinkTimer blinkTimer;

	/**
	 * Playing counts only when the service holds this playlist, so another playlist's playback
	 * shows the play button here; one of play and pause is always GONE.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as the activity, whether or not
	 * it is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 WRITE_SETTINGS needs no runtime grant, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 takes controlColor from the toolbar theme's text colour; any other value is
	 * used as given. indicatorColor is the theme's secondary text colour derived from
	 * controlColor, or controlColor itself when no toolbar theme is set; both are then applied to
	 * every control found.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			controlColor = color;
		}
		indicatorColor = controlColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(controlColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(controlColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(controlColor);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is invalid, the track is live, or a ringtone is asked on a device without telephony.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager types 1, 2 and 4 (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM) to
	 * display names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case 1:
				name = getString(R.string.ringtone);
				break;

			case 2:
				name = getString(R.string.notification_sound);
				break;

			case 4:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Always gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service. When the service holds a playlist
	 * that fails matches against the activity's current one but passes it against the new one, the track the service
	 * is on stays selected in the new list. When it matches neither, the method returns and the
	 * service keeps its own playlist. When the service has no playlist, the new one is installed
	 * with no index or state copied.
	 */
	private void updateAudioServiceQueueWithPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item equals the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item and then by uri.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, from a null current item or no match, leaves the new
					// playlist's selection unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Reached whenever the service has a playlist and did not return early, so the new
				// playlist carries the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Looks the bar up again on each call, because onStop clears the field. It is enabled only
	 * while the service holds this playlist; then max, position and both time labels come from the
	 * service, the one-second progressUpdater starts if playing, a drag listener is installed and
	 * the play and pause buttons are synced.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// User drags always move the label, but seek only while the service holds
						// this playlist; programmatic setProgress calls are ignored here.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static slot first, so the SAVE request finds
	 * it; the manager writes it to the same JSON file that loadPlaylistIfStale reads.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.SAVE", null, this, Audio233819_PlaylistManager.class);
		i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233819_playlist.json");
		Audio233819_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id carries the action and the item id the playlist position, which
		// onContextItemSelected reads back; the flags in the fields at the end decide which save
		// and share items appear.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs telephony, matching the check in setRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 goes to the superclass; for the groups listed below the result is true even
		// when a guard skipped the action, and unknown groups go to the superclass.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Saving as a sound needs WRITE_SETTINGS first: when held, go on to the
					// storage permission; otherwise open the system settings screen and resume
					// from onActivityResult.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							startSaveWithPermission(1, itemId);
							break;
						}
						requestWriteSettingsPermission(1, itemId);
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							startSaveWithPermission(2, itemId);
							break;
						}
						requestWriteSettingsPermission(2, itemId);
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							startSaveWithPermission(3, itemId);
							break;
						}
						requestWriteSettingsPermission(3, itemId);
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								// An empty share text falls back to listening_to with the app
								// label chosen by labelId.
								String text = getShareText(track);
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppLabel.get(this, labelId)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							track.source.isLive();
							// The track is stored before showDialog(3), because onPrepareDialog
							// for that id starts the fetch from this field.
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;

				case 11:
					// Downloads with autoplay, through the bound cache service or, when unbound, a
					// DOWNLOAD intent that starts the cache service; live and non-downloadable
					// tracks are skipped.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if ((track != null) && track.isDownloadable() && !track.source.isLive()) {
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

				case 12:
					// Same as the group above but with autoplay off.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if ((track != null) && track.isDownloadable() && !track.source.isLive()) {
							if (cacheService != null) {
								cacheService.downloadAudio(track.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;

				case 14:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop apply only when the service holds this playlist and the
					// chosen row is its current track.
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// For the current track of this playlist the service seeks to 0 and the cache
					// stores 0 for its uri; for any other track only the cache value is reset. The
					// list redraws whenever one of these ran.
					if ((audioService != null) && (playlist != null)) {
						boolean restarted;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(itemId), 0);
							}
							restarted = true;
						} else if (cacheService != null) {
							cacheService.putInt(playlist.getUri(itemId), 0);
							restarted = true;
						} else {
							restarted = false;
						}
						if (restarted) {
							RecyclerView.Adapter adapter = listView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Deletes through the bound cache service or, when unbound, a DELETE intent to
					// it.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteAudio(track.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this activity's playlist;
	 * broadcasts about another playlist are dropped. State changes drive the buttons, seek bar,
	 * time label and blink timer, then redraw the list so row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio233819.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the new title and pause button and resets the bar and
						// label to zero with the label steady.
						case Preparing:
							if (Audio233819.this.audioService != null) {
								Audio233819.this.setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinking label; the other states stop it and leave it
                        // visible.
                        case Paused:
							updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
							break;

						case Stopped:
							if (Audio233819.this.progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (Audio233819.this.progressBar != null) {
								Audio233819.this.progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							Audio233819.this.updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopped clears the title unless it is null or already shows
                            // no_track.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates move the bar and label only while the bar exists.
					if (Audio233819.this.progressBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
						Audio233819.this.progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String npText = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track; a non-empty one is blanked while
					// stopped if the current title is non-null and not no_track.
					if ((npText == null) || (npText.length() == 0)) {
						// No now playing for this stream
						npText = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						// Don't show now playing if stopped but the title is shown
						npText = "";
					}
					setTrackTitle(npText);

				} else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
					String s = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
					if (s != null) {
						Audio233819.this.setTrackTitle(s);
					}
				}
			}
		}
	}
	/**
	 * Registered in onStart and unregistered in onStop, where it is set back to null so the next
	 * onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Stores the first fully visible row under listIndex, with -1 (no row fully visible) stored as
	 * 0, plus the playlist's state and current index. Example: with rows 3 to 9 fully visible, 3
	 * is stored and refreshPlaylistView later scrolls back to it.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

                    // Save current track information so we can resume where we left off
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio233819_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still in flight counts too, so the connection is released in both cases.
		if (serviceBound || serviceBindRequested) {
			unbindService(this.playbackConnection);
			serviceBound = false;
            serviceBindRequested = false;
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
		// Dropping these view references makes setTrackTitle and updateSeekBar look them up again
		// after restart.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, reapply the
	 * persisted modes, hand it to the service and redraw; LOADED also saves it and restarts the
	 * blink when paused, EXPANDED hides the progress, NOT_LOADED starts an expansion and ERROR
	 * with ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the old one.
				boolean isInCurrentPlaylist = (Audio233819.this.audioService != null) && ((Audio233819.this.audioService.getPlaylist() == null)
						|| Audio233819.this.audioService.getPlaylist().isSamePlaylist(Audio233819.this.playlist));

				// Make sure we have the desired playlist settings
				Playlist.RepeatMode desiredRepeatMode = Audio233819.this.loadRepeatMode();
				Playlist.ShuffleMode desiredShuffleMode = Audio233819.this.loadShuffleMode();

				// Now that loading is done, get the current playlist from the manager service
				Playlist manPlaylist = Audio233819_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null) {
					Audio233819.this.playlist = manPlaylist;

					// Make sure repeat and shuffle modes are retained
					Audio233819.this.playlist.repeatMode = desiredRepeatMode;
					Audio233819.this.playlist.shuffleMode = desiredShuffleMode;

					updateAudioServiceQueueWithPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					savePlaylist();
					// When the service followed the old playlist it is pointed at the new instance
					// again.
					if (isInCurrentPlaylist) {
						// Reattach so we don't lose our position
						audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
			} else if ("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* There is no playlist file to load so we have to expand the
				   playlist. */
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a loaded playlist, made before the swap.
				boolean isInCurrentPlaylist = (Audio233819.this.audioService != null) && ((Audio233819.this.audioService.getPlaylist() == null)
						|| Audio233819.this.audioService.getPlaylist().isSamePlaylist(Audio233819.this.playlist));

				// Make sure we have the desired playlist settings
				Playlist.RepeatMode desiredRepeatMode = Audio233819.this.loadRepeatMode();
				Playlist.ShuffleMode desiredShuffleMode = Audio233819.this.loadShuffleMode();

				Playlist manPlaylist = Audio233819_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null) {
					Audio233819.this.playlist = manPlaylist;

					// Make sure repeat and shuffle modes are retained
					Audio233819.this.playlist.repeatMode = desiredRepeatMode;
					Audio233819.this.playlist.shuffleMode = desiredShuffleMode;

					updateAudioServiceQueueWithPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isInCurrentPlaylist) {
						// Reattach so we don't lose our position
						audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
					}
				}
				// Progress ends even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// An unknown status name throws here; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
                            break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set when bindService has been called and cleared in onStop; with serviceBound it prevents a
	 * second bind in onStart.
	 */
	private boolean serviceBindRequested;

	@Override
	protected void onPause() {
		super.onPause();

		// Save the current list position and playback state
        savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh on return: an EXPANDED status expands again, a SAVED
		// one reloads if older than a day, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio233819_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate; the scroll offset is read from the dialog view
		// only while the info dialog is showing, otherwise the last stored value is written.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamingMode = PodcastPreferences.getPlayerType(this);
		// Binds with a START action and player type 0 unless already bound or a bind is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start; onStop nulls them so this runs
		// again next time.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// With no service known yet the bar is disabled; the playback connection calls
		// updateSeekBar again when it arrives.
		updateSeekBar();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 keeps the current controls background; the foreground goes on to
		// applyToolbarColors, where -1 means the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info text and clears showingTrackInfo on OK or cancel; dialog 3
		// is an indeterminate progress dialog shown while a fetch runs.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((this.showingTrackInfo) && (trackInfoView != null)) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					} else {
						// A missing title still shows a placeholder line.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
			    // Live streams: fetch the stream's metadata
                if (item.source.isLive()) {
                    // Live streams fetch stream metadata unless the uri equals lastErrorHtml, in
                    // which case the dialog opens with empty info.
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;

                        Audio233819TrackLoadCallback requestListener =
                                new Audio233819TrackLoadCallback(this, item);

                        MetadataFetchTask task =
                                new MetadataFetchTask(requestListener);

                        this.trackInfoTask = task;

                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Not a live stream
                    pendingTrackItem = item;

                    Audio233819TrackInfoCallback cb = new Audio233819TrackInfoCallback(this, item);
                    // Packaged files are read from the app's assets; any other non-live track is
                    // fetched by uri.
                    if (item.isAsset()) {
                    	/* Local file.  Get the AssetFileDescriptor and pass
					   	   it to the metadata task */
                        MetadataTask task = new MetadataTask(cb);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor fd = null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            fd = getAssets().openFd(fileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote file -- try to get the information
                        StreamInfoTask task = new StreamInfoTask(info -> showTrackInfo(item, info));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item only a short no_track toast appears.
                if (handler != null) handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar when shareOptionVisible is set and removed otherwise.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists; a progress request made earlier is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text plus the uri when the item
                // shows it, or from the playlist's current item through getShareText; example: now
                // playing "X" gives listening_to with "X".
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.get(this, labelId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored first because expanding redraws the list and scrolls
                // back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items report unhandled, so the superclass also receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the persisted modes each time the menu opens, so
        // changes from the toolbar buttons show here.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 resume the save with pendingTrackIndex when granted; a denial does nothing.
        // The pending pair is cleared afterwards for every code, including those passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled so its callback does not run after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233819_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * When the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * shows it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;

        } else {
            refreshProgressPending = true;
        }
    }
    private MenuItem refreshItem;
    /**
     * Also drops a remembered request, so a late menu creation shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row stored by savePlaylistState. With reloadPending set, track 0 starts when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (this.listView != null) {
            // Set the adapter
            RecyclerView.Adapter adapter = this.listView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233819);
                listView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            if (reloadPending && (this.playlist != null) && (this.audioService != null)) {
                Playlist audioServicePlaylist = this.audioService.getPlaylist();
                boolean isInCurrentPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);

                // If playback is active, play the first track
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isInCurrentPlaylist)) {
                    playTrackAt(0);
                }
                reloadPending = false;
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Recorded even when no title view is found, so saved state and the receiver checks still
        // see the latest text.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private TextView titleView;

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private TextView currentTimeView;

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private TextView totalTimeView;

    /**
     * Builds a playlist from persisted modes and places it in the manager's static slot, then
     * sends EXPAND with the resource array ids and the file name, asking the manager to save
     * afterwards. Progress shows until an EXPANDED or ERROR_EXPANDING broadcast or onStop hides
     * it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev674155.app715704.Audio233819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233819_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233819/playlist_715704_674155_" + Integer.toString(233819);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to the manager service; a broadcast reports when expansion is done
        Audio233819_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233819_track_files);
        i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233819_track_titles);
        i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233819_track_descriptions);
        i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233819_track_types);
        i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233819_playlist.json");
        i.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * Stores the pending pair and asks the user to grant WRITE_SETTINGS on the system screen for
     * this package; the result returns under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
						Audio233819.this.startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Back from the settings screen: with the grant and a pending pair, continue to the
    	// storage permission; otherwise drop the request.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
    				startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set by the playback connection and cleared on disconnect or onStop.
	 */
	private boolean serviceBound = false;
    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf never returns null and throws on
     * an unknown name, so the fallbacks below are used only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    } // loadShuffleMode

    /**
     * Reads REPEAT_MODE with OFF as the default; as with shuffle, the playlist and service
     * fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
    } // loadRepeatMode
    /**
     * Fixed switches for the context and options menus: the ringtone, notification and alarm items
     * are off, and sharing is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

	/**
	 * Posted when dialog 3 opens with no pending track; shows a short no_track toast.
	 */
	private final class NoTrackRunnable implements Runnable {
		private NoTrackRunnable(Audio233819 audio233819) {
			this.activity = audio233819;
		}
		Audio233819 activity;

		@Override
		public final void run() {
			Toast.makeText(activity, R.string.no_track, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the info dialog with TrackResult.empty(), so the playlist's own title and description
	 * are shown without stream details.
	 */
	private final class TrackInfoErrorRunnable implements Runnable {
		private TrackInfoErrorRunnable(Audio233819 audio233819, AudioItem audioitem) {
			this.activity = audio233819;
			this.item = audioitem;
		}
		AudioItem item;

		@Override
		public final void run() {
			Audio233819.this.showTrackInfo(item, TrackResult.empty());
		}

		Audio233819 activity;
	}
}
