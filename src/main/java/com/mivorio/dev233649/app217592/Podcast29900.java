/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track-info
 * display through two bound services: an audio service that plays, and an audio cache service that
 * downloads episodes and tracks each one's cache state. The playlist is either built straight from
 * resource arrays or obtained from a playlist manager service, which loads a saved JSON copy or
 * expands the resources. Results come back as local broadcasts, and inner receivers handle them by
 * replacing the playlist, syncing it into the audio service and refreshing the list. onStart binds
 * both services and registers four receivers, and onStop saves, unbinds and unregisters them.
 * Context-menu actions, options-menu actions and control-button clicks become intents or direct
 * calls on those services, while a background task matches each episode's cache entry against the
 * files on disk.
 */
package com.mivorio.dev233649.app217592;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast29900 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener {
	/**
	 * Shared by every instance. When true, the episode context menu offers download entries for
	 * remote tracks that are not yet stored.
	 */
	private static boolean showDownloadActions = true;
	
    /**
     * One checker is shared by all instances. isParentReachable asks it whether the parent screen
     * can be reached, passing a fixed key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
    // The playlist
    private Playlist playlist;
	
	// The service
	private AudioService audioService;
	/**
	 * Set only while the cache service is bound through cacheConnection, and nulled in onStop.
	 * Several actions send an intent to the service class instead when this is null.
	 */
	private AudioCacheService audioCacheService;
	
    // Used to listen to the Audio Service
    private AudioServiceReceiver audioServiceReceiver;
    
    // Used to listen to the Audio Cache Service
    private AudioCacheServiceReceiver cacheReceiver;

    // Used to listen to the Playlist Manager
    private PlaylistManagerReceiver playlistReceiver;

    // Used to listen for ringtone setting
    private SetRingtoneReceiver ringtoneReceiver;

	// Used to save status text in a rotation-safe or app-exit-safe way
	private String statusText;
	
	// Used to register the local broadcast receivers
	private LocalBroadcastManager localBroadcastManager;
	
	// Used to check the playlist cache contents
	private CacheRefreshTask cacheTask;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeUtils. Share text uses it to pick a
	 * name when no track label is available.
	 */
	int themeColor = -1;
	
	// These refer to permission requests
	private int pendingPermissionRequest = -1;
	/**
	 * pendingPermissionRequest holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
	 * this holds the list position. Both stay -1 unless a request is waiting on a permission
	 * prompt or on the write-settings screen, and each exit path of that flow resets them.
	 */
	private int pendingTrackIndex = -1;
	
	// Defaults to stream; replaced with the preference in onStart()
    private PlayMode playMode = PlayMode.STREAM; 
	
	// Display rotation recorded at creation
	private int lastRotation = -1;
	
	// Used to save results of track info task
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Written from a stream-info error callback and read on the UI thread, hence volatile. A live
	 * stream whose URI equals this value gets empty info instead of a new fetch; the value is kept
	 * in the saved instance bundle.
	 */
	volatile String lastBadHtml;
	
	// Used to manage playlist expansion
	private boolean playlistExpandable;
	
	// Auto-play state
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 plays once both the playlist and the audio service exist. onCreate sets
	 * it to false, and refreshList or the service connection clear it after use.
	 */
	private boolean playFirstOnConnect;
	
	// Used to maintain state across rotation, backgrounding/foregrounding, etc.
	private boolean retaining;
	
    // The list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	// Used to show progress, can be set or cleared only on UI thread
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before the options menu has created refreshItem;
	 * onCreateOptionsMenu then starts the progress. needRefreshAction decides whether the refresh
	 * item stays in the menu at all, and both values survive rotation through the saved bundle.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private int toolbarSwatch;
	
	// Options
	private boolean showShare = true;
    private boolean showShareAction = true;

    private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	private PlaylistSource cacheSource;

	private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

	private Toast toast = null;

	private int textColorPrimary = -536870913;
	private int textColorSecondary = -536870913;

	/**
	 * The binding flags are set as soon as bindService is called, and the bound flags once the
	 * connection reports in. onStart checks both to avoid binding twice, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;

    // Used to store and restore "blink" state as TextView string is replaced
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity object is built on the main thread, so runnables posted here from
     * task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Returns true when the device has a radio, and also when no telephony manager is available.
	 * Only a phone type of NONE gives false; setAsRingtone uses that to refuse the ringtone kind,
	 * but not notification or alarm sounds.
	 */
	private boolean hasTelephony() {
    	TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    	boolean hasTelephony = true;

    	if (telephonyManager == null) {
    		// No telephony manager, so assume the device can ring
    		hasTelephony = true;
		} else {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// We have telephony services, but the phone type is null (i.e., no radio)
				hasTelephony = false;
			}
			else {
				// We have telephony and a radio
				hasTelephony = true;
			}
		}
		
    	return hasTelephony;
    }

	/**
	 * Setting a sound requires this to be true. Any state other than MEDIA_MOUNTED, including
	 * read-only mounts, counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}
	
    /**
     * True only for a non-null value that differs from lastBadHtml. A null input gives false, and
     * so does a value equal to the one last recorded.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Checks for the file on disk inside the cache service's directory. Returns false when the
	 * service is not bound or the name is null or empty, so CacheRefreshTask treats those entries
	 * as having no file.
	 */
	private boolean isCachedFileFound(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Placeholder checks kept as constant results
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	private static boolean autoPlaysOnLoad() {
		return false;
	}

	private static boolean isCachingEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatPosition(int position) {
		return TextFormat.formatTime(position);
	}
    
	/**
	 * Builds share text for a track: the title, then an optional parenthesized part joining
	 * artist, album and date with commas, then a space and the URI, all passed into the
	 * listening_to format string. Example: title T, artist A, album B and no date give "T (A, B) "
	 * followed by the URI. With no title the URI alone is used, and a null item or an empty URI
	 * gives an empty label.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				String albumTitle = item.album;
				boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0) ? true : false;
				String date = item.pubDate;
				boolean hasDate = (date != null && date.length() > 0) ? true : false;
				
				if (hasArtist || hasAlbumTitle || hasDate) {
					// The artist/album/date portion is optional and merged into one parenthesized part
					if (hasArtist) {
						title += " (" + artist;
						if (hasAlbumTitle) {
							title += ", " + albumTitle;
						}
						if (hasDate) {
							// The publication date string is parsed and formatted as a short date
							// with an abbreviated month, following the device locale.
							Date convertedDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbumTitle) {
						title += " (" + albumTitle;
						if (hasDate) {
							Date convertedDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						title += " (";
						Date convertedDate = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				
				// This branch needs a non-empty title, so a single space always separates the
				// label from the URI.
				if (title.length() > 0) {
					title += " ";
				}
				trackLabel = title + item.uri;
			} else {
				// Track has no title so use location
				String location = item.uri;
				if (location != null && location.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackLabel);	
	}
	
	/**
	 * Entry point for the three sound kinds once write-settings access is confirmed. The kind
	 * doubles as the permission request code, which onRequestPermissionsResult maps back to a
	 * RingtoneManager type. The index is kept in pendingTrackIndex because the result callback
	 * does not carry it. When permission is already granted, the sound is set at once and the
	 * pending pair is cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		// Save these things off so we'll be able to pick up on them again
		// after the permission dialog
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user has refused before, an explanation dialog comes first. OK requests the
			// permission, while Cancel or backing out drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation before requesting the permission again
				showPermissionDialog(getString(R.string.file_save_permission_request),
		                new DialogInterface.OnClickListener() {
                   			@Override
                   			public void onClick(DialogInterface dialog, int whichButton) {
                   				switch (whichButton) {
                          			case DialogInterface.BUTTON_POSITIVE:
                          				ActivityCompat.requestPermissions(Podcast29900.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                   						break;
                   						
                          			case DialogInterface.BUTTON_NEGATIVE:
                          			default:
                          				// User declined, so drop the request
                          				pendingPermissionRequest = -1;
                          				pendingTrackIndex = -1;
                          				break;
                   				}
                           	}
	                    },
		                new DialogInterface.OnCancelListener() {
		     				// If they back out of the prompt, remove the request
		     				@Override
		     				public void onCancel(DialogInterface dialog) {
		     					pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
                   			}
                    	});
			} else {
				// No explanation needed; request the permission now
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission has already been granted
			switch (type) {
				// Kinds 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
				// nothing, but the pending pair is still cleared.
				case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			
			// Don't need any of this stuff anymore
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Checks, in order: external storage, a loaded playlist, a valid item, that the item is not a
	 * live stream and, for the ringtone type only, that the device has a radio. The first failure
	 * shows a toast and stops. On success the item, the playlist's audio folder and the type are
	 * passed to SetRingtoneService, which does the work.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// See if this is a live stream and block it if it is
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Prevent setting ringtone if there is no radio to ring
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
			        Intent setRingtoneCommand = new Intent(this, SetRingtoneService.class);
			        setRingtoneCommand.putExtra("com.mivorio.dev233649.app217592.SetRingtoneService.AUDIO_ITEM", item);
			        setRingtoneCommand.putExtra("com.mivorio.dev233649.app217592.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
			        setRingtoneCommand.putExtra("com.mivorio.dev233649.app217592.SetRingtoneService.RINGTONE_TYPE", type);
			        startService(setRingtoneCommand);
			        return;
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
 	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
 	 * IllegalArgumentException; setAsRingtone is only called with the three types handled here.
 	 */
 	private String getRingtoneTypeName(int type) {
 		int stringId;
 		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringId);
	}

	@Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29900_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
    		
    		if (audioCacheService != null) {
    			// Remote tracks that are neither local files nor stored in the cache get entries
    			// chosen from their cache state. The else branch handles stored or local tracks.
    			if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isStored(item.uri)) {
    				// These actions appear only if the track is downloadable, isn't local already and isn't already cached
                    if (showDownloadActions) {
                        final String track = item.uri;
                        CacheItem.CacheState state;
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing, and Download and play is also hidden while the
                        // track streams. Example: a STREAMING track gets Download but not Download
                        // and play.
                        boolean isDownloadable =
                                audioCacheService != null &&
                                (state = audioCacheService.getStatus(track)) != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                // Download and play
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            // Download
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
    				}

					final String track = item.uri;
					boolean isCancelable =
						audioCacheService != null &&
						audioCacheService.getStatus(track) == CacheItem.CacheState.DOWNLOADING;
					if (isCancelable) {
						// Cancel download
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState state;
					// Stream follows the same rule but is also hidden while streaming. So a track
					// in state NONE gets Stream, while a DOWNLOADING one gets only Cancel
					// download.
					boolean isStreamable =
						audioCacheService != null &&
						(state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING;

					if (isStreamable) {
						// Stream
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
					}
					
					// A row counts as current only when the service plays this same playlist and
					// the row is that playlist's current index. Pause, Stop and Rewind depend on
					// this.
					boolean isCurrentItem = audioService != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
	    			if (isCurrentItem && audioService.isPlaying()) {
	    				// Pause
	    				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
	    			}

	    			if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
	    				// Stop
	    				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							// Rewind
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
	    			} else if (audioCacheService.getProgress(item.uri) > 0) {
    					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
    			} else {
    				boolean isCurrentItem = audioService != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// This branch reads the playlist's own recorded state rather than asking the
					// service; syncPlaylistWithService copies the service's playback state into
					// the playlist.
					AudioService.PlaybackState playState = playlist.state;
	    			if (!isCurrentItem || playState != AudioService.PlaybackState.Playing) {
	    				// Play
	    				menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
    				}

					// Items that change playback state are shown only for the
					// track that is current in the audio service
	    			if (isCurrentItem) {
	    				if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
		    				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
		    			}
	    				if (playState != AudioService.PlaybackState.Stopped) {
		    				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
	    				}
		    			if (audioService != null && audioService.getCurrentPosition() > 0) {
		    				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
		    			}
	    			} else if (audioCacheService.getProgress(item.uri) > 0) {
	    				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
	    			}

	    			// Delete appears only when the cache holds a stored copy of the track.
	    			if (item != null && audioCacheService.isStored(item.uri)) {
	    				// Delete
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
    			}
    		}

            if (showShare) {
                // Add Share
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            menu.add(6, position, Menu.NONE, R.string.track_info_dialog_title);
		}
	}

	/**
	 * Opens the detail screen for the tapped row. The intent carries only the index, so the
	 * playlist is handed over through Podcast29900_PlaylistManager.setCurrentPlaylist. CLEAR_TOP
	 * reuses an existing detail screen, and the navigation goes through AdManager rather than
	 * startActivity. Negative positions are ignored.
	 */
	@Override
	public void onEpisodeClick(int position) {
    	if (position < 0) {
    		return;
    	}

    	Intent episodeIntent = new Intent(this, Podcast29900_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", position);
		Podcast29900_PlaylistManager.setCurrentPlaylist(playlist);

		PendingNavigation pendingNavigation = new PendingNavigation(this, episodeIntent);
		AdManager.navigate(this, pendingNavigation);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * AdManager is told about restarts only when the playlist is expandable.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
		}
	}
	
	/**
	 * A vibrant colour of -1 is ignored, so the previous swatch stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantRgb, int dominantRgb) {
		if (vibrantRgb != -1) {
			toolbarSwatch = vibrantRgb;
		}
	}
	
    /**
     * Restores saved UI state, then decides where the playlist comes from. Expandable playlists
     * are requested from the playlist manager with LOAD; other playlists are built straight from
     * resources. If the manager is already loading or expanding, nothing new is requested, and the
     * receivers pick up its result once onStart registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Podcast29900_activity_title);

        // Create UI
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
        	themeColor = ThemeUtils.getThemeId(this);
        }

		boolean showingTrackInfoOnEntry = false;
        // Track-info state is restored so a dialog that was open before rotation comes back. A
        // saved GettingTrackInfo item means a fetch was running; that counts as showing track info
        // and also sets the max age below to 0.
        if (savedInstanceState != null) {
        	// Re-instating instance
        	showingTrackInfoOnEntry = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		
    		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		if (trackInfoItem != null) {
    			showingTrackInfoOnEntry = true;
    		}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
        Intent intent = getIntent();
    	if (intent != null) {
	    	// A non-negative AutoPlayTrack extra is played once the list and the audio service
	    	// both exist, either in refreshList or on service connection.
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
    	}
    	playFirstOnConnect = false;

        // See if we can restore our play state via the Playlist Manager.
        if (!Podcast29900_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29900_track_types, R.array.Podcast29900_track_files);
        	if (playlistExpandable) {
        		// If we have resource files, let's expand
        		needRefreshAction = true;
        		
        		// See if playlist is already loaded or needs expanding
        		long maxAge = (!showingTrackInfo && !showingTrackInfoOnEntry) ? 1000L * 60L * 60L * 24L : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.LOAD", null, this, Podcast29900_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", "Podcast29900_playlist.json");
				loadIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
        	}
        	else {
        		// Non-expandable playlists are built synchronously from the four resource arrays,
        		// so the list fills at once without the manager.
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.name = "Podcast29900/podcast_playlist_16";
        		Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast29900_track_files, R.array.Podcast29900_track_titles, R.array.Podcast29900_track_descriptions, R.array.Podcast29900_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
        		resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        		resourceBuilder.detailActivityClass = "com.mivorio.dev233649.app217592.Podcast29900_Episode";
            	playlist = resourceBuilder.build();
            	refreshList();
        	}
        } else {
        	// On a fresh start during a pending load, the expandable flag is computed here; after
        	// rotation it was restored from the bundle.
        	if (savedInstanceState == null) {
            	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29900_track_types, R.array.Podcast29900_track_files);
        	}
        	if (Podcast29900_PlaylistManager.isExpanding(this)) {
        		// Start progress
        		startRefreshProgress();
        	}
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Records the screen's orientation at creation; a null display leaves lastRotation at -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Record the initial rotation
	        lastRotation = display.getRotation();
		}
    }
    
	/**
	 * Returns SEQUENTIAL; each playlist built, loaded or expanded on this screen takes its shuffle
	 * mode from this method.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				// No playlist so use audio service to get the setting
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					// Default to sequential (shuffle off)
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return shuffleMode;
	}
    
	/**
	 * Starts a full rebuild of the playlist by the manager. A fresh playlist with this screen's
	 * name, kind, modes and detail class is first published as the manager's current one. The
	 * EXPAND request then passes the four resource array ids and asks the manager to save the
	 * result to the same JSON file that LOAD reads. A PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING error later stops the progress started here.
	 */
	private void startPlaylistExpand() {
    	Intent expandRequest = new Intent("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast29900_PlaylistManager.class);

    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast29900/podcast_playlist_16";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClass = "com.mivorio.dev233649.app217592.Podcast29900_Episode";
        Podcast29900_PlaylistManager.setCurrentPlaylist(builder.build());

        expandRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29900_track_files);
        expandRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29900_track_titles);
        expandRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29900_track_descriptions);
        expandRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29900_track_types);
        expandRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", "Podcast29900_playlist.json");
        expandRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandRequest);
        
        startRefreshProgress();
	}
    
	/**
	 * Progress is shown by expanding the refresh item's action view. When the menu has not been
	 * created yet, refreshPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		// Start progress
		if (refreshItem != null) {
			// UI already created so we can manipulate the menu item
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			// No menu item yet so set pending
			refreshPending = true;
		}
	}
	
	/**
	 * Clears refreshPending even when there is no menu item, so a pending start cannot fire later.
	 */
	private void stopRefreshProgress() {
		// Stop progress
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Creates the adapter on first use; after that it pushes the current playlist and cache
	 * service into the existing adapter, then scrolls to the saved position. If both the playlist
	 * and the audio service exist, a pending auto-play track or play-first request is served. It
	 * plays only when the service is stopped, or paused on another playlist, so it never
	 * interrupts this playlist's own paused or running playback.
	 */
	private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
    	
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast29900));
    	} else {
    		EpisodeListAdapter adapter = ((EpisodeListAdapter)recyclerView.getAdapter());
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    			if (audioCacheService != null) {
    				adapter.setCacheSource(audioCacheService);
    			}
   			}
    	}

    	restoreListPosition();

    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    	    	boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist()); 
    			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
    				playTrackAt(autoPlayTrack);
    			}
    			// The auto-play request is consumed even when playback is not started, so it
    			// cannot fire again on a later refresh.
    			autoPlayTrack = -1;
    		} else if (playFirstOnConnect) {
    	    	boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist()); 
    			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
    				playTrackAt(0);
    			}
    		} else {
    	    	return;
    		}
    		playFirstOnConnect = false;
    	}
	}
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched; other ids go to the superclass. The inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
	            	.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			@Override
	           		public void onClick(DialogInterface dialog, int whichButton) {
	           			// Closing the dialog either way clears showingTrackInfo, so the dialog is
	           			// not restored after rotation.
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

		case 3:
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				    // Cancelling the wait stops the background fetch and removes dialog 3. The
				    // next request therefore builds a fresh dialog, and onPrepareDialog starts a
				    // new fetch.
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each section (artist, album, year, stream status, description) has a heading, a
			// divider line and a text view. All three are hidden when the value is null or empty
			// and shown otherwise, and a missing title shows a placeholder string.
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the description is laid out,
							// restoring the offset saved across rotation.
							scroll.post(new Runnable() {
								@Override
								public void run() {
								    scroll.scrollTo(0, trackInfoScrollY);  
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
			break;

		case 3:
			// trackInfoItem was set by the Track info menu action or restored from the bundle.
			// When it is null there is nothing to fetch, and an error toast is posted instead.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried for their status through StreamInfoTask, and the result
				// goes to showTrackInfo. Error codes -3 and -1 store the value passed to
				// onInfoError in lastBadHtml. A stream whose URI equals that stored value is shown
				// with empty info without a new fetch.
				if (item.trackType.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						trackInfoItem = item;
						final TrackInfoListener streamInfoHandler = new TrackInfoListener() {
							@Override
							public void onInfoReady(final StreamInfo info) {
								showTrackInfo(item, info);
							}
							@Override
							public void onInfoError(String html, int errorCode) {
								if (errorCode == -3 || errorCode == -1) lastBadHtml = html;
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamInfoHandler);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					// One listener serves both asset and other non-live tracks, and both paths
					// clear the task first and post the dialog swap to handler. On success, title,
					// album, artist and year come from the info, falling back to the item's title
					// and to empty strings. On error, only the item's title and description are
					// shown.
					final TrackInfoListener audioInfoHandler = new TrackInfoListener() {
						@Override
						public void onInfoReady(final StreamInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = (info != null && info.getTitle() != null && info.getTitle().length() > 0) ? info.getTitle() : item.title;
										trackInfoAlbum = info != null ? info.getAlbum() : "";
										trackInfoArtist = info != null ? info.getArtist() : "";
										trackInfoYear = info != null ? info.getYear() : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						@Override
						public void onInfoError(String html, int errorCode) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					// Bundled asset tracks are opened from the app's assets under the playlist's
					// audio folder when one is set: for folder F and uri x the path is F/x. A
					// failed open clears the fetch state and posts a toast instead of the info
					// dialog.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(audioInfoHandler);
						trackInfoTask = assetTask;
						try {
							String fullPath = item.uri;
							String folder = playlist.audioFolder;
							fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + fullPath : fullPath;
							assetTask.execute(getAssets().openFd(fullPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
						    	handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Podcast29900.this, getString(R.string.error_loading_asset_file, item.uri), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						// All other non-live tracks are read by URI in ItemInfoTask.
						ItemInfoTask itemTask = new ItemInfoTask(audioInfoHandler);
						trackInfoTask = itemTask;
						itemTask.execute(item.uri);
					}
				}
			} else {
		    	if (handler != null) {
		    		handler.post(new Runnable() {
    					@Override
						public void run() {
				    		removeDialog(3);
				    		Toast.makeText(Podcast29900.this, getString(R.string.could_not_get_track_info), Toast.LENGTH_SHORT).show();
					    }
				    });
		    	}
			}
		}
	}

    /**
     * Fills the trackInfo fields for a live stream and replaces the progress dialog with the info
     * dialog on the handler's thread. With real stream info, the stream's name goes two line
     * breaks below the item title, followed by a status block: online or offline, current and
     * unique listeners, peak, maximum and bitrate. With null or empty info, only the item's title
     * and description appear.
     */
    private void showTrackInfo(AudioItem itemToShow, StreamInfo streamInfo) {
    	trackInfoTask = null;
    	trackInfoItem = null;
    	if (handler != null) {
		    handler.post(new Runnable() {
		    	@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = itemToShow.title;
					} else {
						final String newLine = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getName();
						
						if (trackInfoTitle.length() > 0 ) {
							trackInfoTitle = itemToShow.title + newLine + newLine + trackInfoTitle;
						} else {
							trackInfoTitle = itemToShow.title;
						}
									
						shoutcast = (streamInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast += newLine + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = itemToShow.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					Podcast29900.this.showDialog(2);
					differsFromLastBad(itemToShow.uri);
				}
			});
		}
    }
    
    /**
     * Dispatches on the group id set when the menu was built. Download, delete and cancel go
     * straight to the cache service when it is bound. When it is not, download and delete start
     * the service with an intent, and cancel does nothing. Playback actions go through the audio
     * service. Unknown groups go to the superclass, and handled ones return true.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position set in onCreateEpisodeContextMenu; -1 means the item did
		// not come from that menu.
		int selectedIndex = item.getItemId();

		if (selectedIndex == -1) return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem playableItem = playlist.getItem(selectedIndex);
				
				if (playableItem != null && playableItem.isRemote() && !playableItem.trackType.isLiveStream()) {
					// A fresh request code keeps this PendingIntent distinct from earlier ones for
					// other tracks, since PendingIntents with equal intents and request codes are
					// shared.
					int reqCode = IdGenerator.next();
					PendingIntent pi = buildPlayPendingIntent(this, playlist, selectedIndex, playableItem.title, reqCode);
					if (pi != null) {
						if (audioCacheService != null) {
							// pi, a PLAY request for this index sent to AudioService, goes along
							// with the download. Without a bound service, the same request travels
							// as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
							audioCacheService.startDownload(playableItem.uri, false, true, pi);
						} else {
						   	Intent downloadAndPlayRequest = new Intent(
						           "com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD",
						           null,
						           getApplicationContext(),
						           AudioCacheService.class);
						   	downloadAndPlayRequest.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", playableItem.uri);
						   	downloadAndPlayRequest.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", true);
						   	downloadAndPlayRequest.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT", pi);
		    				startService(downloadAndPlayRequest);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast29900");
					} else {
			            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		// Download only: autoplay is false on both paths.
		case 12:
			// Download
			if (playlist != null) {
				AudioItem playableItem = playlist.getItem(selectedIndex);
				
				if (playableItem != null && playableItem.isRemote() && !playableItem.trackType.isLiveStream()) {
					if (audioCacheService == null) {
					   	Intent downloadRequest = new Intent(
					           "com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD",
					           null,
					           getApplicationContext(),
					           AudioCacheService.class);
					   	downloadRequest.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", playableItem.uri);
					   	downloadRequest.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false);
	    				startService(downloadRequest);
					} else {
						boolean autoplay = false;
						audioCacheService.download(playableItem.uri, autoplay);
					}
				}
			}
			break;

		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem playableItem = playlist.getItem(selectedIndex);
				
				if (playableItem != null) {
					audioCacheService.cancelDownload(playableItem.uri);
				}
			}
			break;

		case 19:
			// Delete
			if (playlist != null) {
				AudioItem playableItem = playlist.getItem(selectedIndex);
				
				if (playableItem != null) {
					if (audioCacheService == null) {
					   	Intent deleteRequest = new Intent(
					           "com.mivorio.dev233649.app217592.AudioCache.action.DELETE",
					           null,
					           getApplicationContext(),
					           AudioCacheService.class);
					   	deleteRequest.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", playableItem.uri);
	    				startService(deleteRequest);
					}
					else {
						audioCacheService.deleteCachedFile(playableItem.uri);
					}
				}
			}
			break;

		// The ringtone kinds first need write-settings access. Without it, requestWriteSettings
		// explains and opens the system screen, and onActivityResult resumes the request.
		case 1:
			// Set ringtone
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, selectedIndex);
				} else {
					requestWriteSettings(1, selectedIndex);
				}
			}
			break;

		case 2:
			// Set notification sound
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, selectedIndex);
				} else {
					requestWriteSettings(2, selectedIndex);
				}
			}
			break;

		case 3:
			// Set alarm sound
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, selectedIndex);
				} else {
					requestWriteSettings(3, selectedIndex);
				}
			}

			break;

		case 15:
		case 14:
			// Play or stream
		   	playTrackAt(selectedIndex);
		   	getEventName();
		   	getActivityTitleForAnalytics();
    	   	Analytics.logEvent("Podcast", "Play", "Podcast29900");
			break;

		case 16:
			// Pause
		    if (audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
				// Pause, stop and rewind act on the service only when the selected row is the
				// current track of the playlist the service is playing; otherwise the service is
				// left as it is.
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent pauseIntent = new Intent(
	           		audioService.getPauseAction(),
	           		null,
	           		this,
	           		audioService.getClass());
	    		startService(pauseIntent);
			}
			break;

		case 17:
			// Stop
		    if (audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
				Intent stopIntent = new Intent(
	           		audioService.getStopAction(),
	           		null,
	           		this,
	           		audioService.getClass());
	    		startService(stopIntent);
			}
			break;

		// Rewind seeks the playing track to zero and resets its saved position; for other rows
		// only the saved position is reset, so the next play starts from the beginning. The list
		// redraws only when something was reset.
		case 18:
			// Rewind
		    if (playlist != null) {
		    	boolean cleanupDone = false;
		    	if (audioService != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);

					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(selectedIndex), 0);
					}
					cleanupDone = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.uriAt(selectedIndex), 0);
					cleanupDone = true;
				}
				
				if (cleanupDone) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Shares the track label as plain text; if the label is empty, the theme's share name is
		// used instead.
		case 4:
			// Share
			if (showShare) {
				Intent shareIntent = null;
		        if (playlist != null) {
		            AudioItem selectedItem;
		            selectedItem = playlist.getItem(selectedIndex);
		            if (selectedItem != null) {
		            	String shareText = buildTrackLabel(selectedItem);
		            	if (shareText.length() == 0) {
		            		shareText = getString(R.string.listening_to, ThemeUtils.getShareName(this, themeColor));
		            	}
		            	
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		            } else {
		    	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            }
		        } else {
	    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		        if (shareIntent != null) {
			        startActivity(shareIntent);
		        }
			}
			break;
			
		// Records the item and shows the progress dialog; onPrepareDialog then starts the fetch.
		case 6:
			// Track info
    		if (playlist != null) {
                AudioItem selectedItem;
                selectedItem = playlist.getItem(selectedIndex);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
    				showDialog(3);
                }
            }
			break;

		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
    
    /**
     * Stores the pending kind and index, then explains why access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult checks.
     * Cancel or backing out clears the pending pair.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
		// Save these things off so we'll be able to pick up on them again
		// when the settings screen returns
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
           			@Override
           			public void onClick(DialogInterface dialog, int whichButton) {
           				switch (whichButton) {
                  			case DialogInterface.BUTTON_POSITIVE:
                            	Intent canWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            	canWriteIntent.setData(Uri.parse("package:com.mivorio.dev233649.app217592"));
                            	startActivityForResult(canWriteIntent, 50);
      							break;
            				
                  			case DialogInterface.BUTTON_NEGATIVE:
                  			default:
                      			pendingPermissionRequest = -1;
                      			pendingTrackIndex = -1;
                 				break;
           				}
                   	}
                },
                new DialogInterface.OnCancelListener() {
     				// If they back out of the prompt, remove the request
     				@Override
     				public void onCancel(DialogInterface dialog) {
             			pendingPermissionRequest = -1;
             			pendingTrackIndex = -1;
           			}
            	});
	}
    
    /**
     * The same listener serves OK and Cancel, so callers tell them apart by whichButton; backing
     * out goes to onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOK, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOK)
            .setNegativeButton(android.R.string.cancel, onOK)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Before API 23, write-settings access is always treated as granted; from API 23 on, it
     * depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
		boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		if (!Settings.System.canWrite(this)) {
    			canWrite = false;
    		}
    	}

		return canWrite;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the menu, promotes or removes the share item, and keeps the refresh item only for
	 * expandable playlists. Capturing refreshItem here lets startRefreshProgress act on it, and a
	 * refresh requested earlier is started now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Fix the share action item if the share action is to be shown
        if (showShareAction) {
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

        // Fix the refresh action item if necessary
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
            	startRefreshProgress();
            }
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Go to current track is shown only when the service plays this playlist and the playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;
        boolean visible = false;

        item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			visible = false;
			if (playlist != null && audioService != null) {
		    	boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist()); 
		    	int currentTrack = playlist.getCurrentIndex();
		    	visible = samePlaylist && currentTrack != -1;
			}
        	item.setVisible(visible);
		}
		
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                	boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist()); 
                	int currentTrack = playlist.getCurrentIndex();
                	if (samePlaylist && currentTrack != -1) {
                		intent = new Intent(this, Podcast29900_Episode.class);
                		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                		intent.putExtra("TRACK_INDEX", currentTrack);
                		Podcast29900_PlaylistManager.setCurrentPlaylist(playlist);
            			startActivity(intent);
            	        handled = true;
                	}
				}
    	        // On failure a toast explains, and handled is still set so the superclass does not
    	        // act on this item.
    	        if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	        }
            	handled = true;
            } break;
        
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                	repeatMode(Playlist.RepeatMode.OFF, null);
                	handled = true;
                }
            } break;
        
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                	repeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
                }
            } break;
        
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                	repeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	handled = true;
                }
            } break;
        
            case R.id.stop: {
                if (audioService != null) {
            		intent = new Intent(
               			audioService.getStopAction(),
               			null,
               			this,
               			audioService.getClass());
            		startService(intent);
                }
            	handled = true;
            } break;
            
            case R.id.shuffle_mode_off: {
            	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
			break;

            case R.id.shuffle_mode_on: {
            	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } 
			break;

            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh: {
				// Save the list position, then expand the playlist again
				saveListPosition();
				Podcast29900.this.startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
		    	Analytics.logEvent("Podcast", "Refresh", "Podcast29900");
    	        handled = true;
            } 
            break;

            case R.id.preferences: {
            	intent = new Intent(this, PodcastPreferences.class);
        	   	startActivity(intent);
    	        handled = true;
            } 
            break;

            // Share prefers what the service is playing: its now-playing text, unless that is the
            // no-track placeholder, followed by the current item's URI. Without a service track,
            // it uses the playlist's current item. If that gives nothing, the theme's share name
            // is used.
            case R.id.share: {
                String shareText = "";
            	
            	if (audioService != null && audioService.hasTrack()) {
                	String trackLabel = audioService.getNowPlayingText();
                	if (trackLabel != null && trackLabel.length() > 0 && !trackLabel.equals(getString(R.string.no_track))) {
                		shareText = getString(R.string.listening_to, trackLabel);
                	}
                	AudioItem currentItem = audioService.getCurrentItem();
                	if (currentItem != null) {
                		if (shareText.length() > 0 ) {
                			shareText += " ";
                		}
                		shareText += currentItem.uri;
                	}
            	} else {
            		if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem;
			            currentItem = playlist.getCurrentItem();
            			shareText = buildTrackLabel(currentItem);
	            	}
            	}
            	
            	if (shareText.length() == 0) {
            		shareText = getString(R.string.listening_to, ThemeUtils.getShareName(this, themeColor));
            	}
            	
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            	handled = true;
            } break;

            default: {
            } break;
        }
        
        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        
		return handled;
    }

	/**
	 * Applies a repeat mode to the service and the playlist, then stores the mode's enum name
	 * under REPEAT_MODE in a shared preferences file. A non-empty message is shown through one
	 * Toast object created on first use, so repeated taps reuse the same toast with new text.
	 */
	private void repeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
			audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
        	playlist.repeatMode = newMode;
		}
		      	
        // Store repeat mode
		  SharedPreferences prefs = getSharedPreferences("com.mivorio.dev233649.app217592.SoundBoardActivity", MODE_PRIVATE);
		  if (prefs != null) {
			  SharedPreferences.Editor ed = prefs.edit();
			  if (ed != null) {
				  ed.putString("REPEAT_MODE", newMode.name());
				  ed.commit();
			  }
		  }
		  
		  if (toastMsg != null && toastMsg.length() > 0) {
			  if (toast == null) {
				  toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			  }
			  if (toast != null) {
				  toast.setText(toastMsg);
				  toast.show();
			  }
		  }
	}
	
    /**
     * Hands a new playlist to the audio service while keeping playback on the same track. If the
     * service plays a playlist from another source, the method returns without changes. Otherwise
     * the current index comes from the service's playlist. When that index does not match the
     * service's current item, the item is looked up in the new playlist, first as an item and then
     * by URI. Example: the service's playlist has index -1 but the service still holds track X; X
     * sits at position 4 in the new playlist, so 4 becomes current.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
		// Sync service with changes in new playlist
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.beginSync();
				// Make sure the correct track is current
				if (!audioPlaylist.isIdenticalTo(playlist)) {
					if (!audioPlaylist.isSameSourceAs(newPlaylist)) {
						// Not the same playlist, leave the service alone
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.tracksMatch(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Look up the service's current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								// Fall back to matching by location
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
        	// Also reached when the service had no playlist, in which case the new one is set
        	// without any matching.
        	audioService.setPlaylist(newPlaylist);
        	audioService.playerType = 2;
		}
    }

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettings. If access was granted,
	 * the stored kind and index run through setRingtoneWithPermission again, which may still ask
	 * for storage permission. Otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// Requested setting has now been authorized, so run the original request again
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
					
				} else {
					// Request was denied, just remove the request
	     			pendingPermissionRequest = -1;
	     			pendingTrackIndex = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * Request codes 1 to 3 are the sound kinds used by setRingtoneWithPermission. The index comes
	 * from pendingTrackIndex because the callback carries none. The pending pair is cleared
	 * afterwards for every code, whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
    		case 1: {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            	}
                break;
	    	}
	 
	        case 2: {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            	}
                break;
	    	}
	 
	        case 3: {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            	}
                break;
	    	}
	 
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }

        // Remove the request after prompting the user for permission
	    pendingPermissionRequest = -1;
	    pendingTrackIndex = -1;
	}
    
    /**
     * Receives the audio service's local broadcasts while the screen is started. State changes
     * redraw the rows. Position changes move the seek bar and the time text when the seek bar
     * exists. An error message replaces the track title, which also stores it in statusText for
     * rotation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore all broadcasts unless our playlist is the one being played
            if (!isPlaybackActive()) return;
            
            if ("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev233649.app217592.extra.STATE");
                intent.getIntExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                	int position = intent.getIntExtra("com.mivorio.dev233649.app217592.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatPosition(position));
                    return;
                }
                hasPlayerControls();
            } else if ("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	showsNowPlayingText();
            } else if ("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev233649.app217592.broadcast.ERROR".equals(action)) {
            	String msg = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
            	if (msg != null) {
	                setTrackTitle(msg);
            	}
            }
        }
    }	

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller's request code keeps it apart
     * from other pending play requests, and with flags 0 an existing matching PendingIntent is
     * returned as it is.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String caption, int requestCode) {
    	PendingIntent pi = null;
        Intent intent = buildPlayIntent(context, playlist, index, caption);
        pi = PendingIntent.getService(
        		context,
        		requestCode,
        		intent,
        		0);

    	return pi;
    }
    
    /**
     * The play request names the track index, player type 2, the playlist id when there is a
     * playlist, and the manager's action prefix, plus a title when the caption is non-empty. It
     * also carries a PendingIntent for a manager LOAD of the same JSON file, made with its own
     * fresh request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String caption) {
        Intent intent = new Intent(
            	"com.mivorio.dev233649.app217592.audio.action.PLAY",
            	null,
            	context,
            	AudioService.class);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", index);
    	intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYLIST_ID", playlist.id);
        }
    	intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYLIST_MANAGER_PREFIX", Podcast29900_PlaylistManager.getActionPrefix());
    	if (caption != null && !caption.isEmpty()) {
    		intent.putExtra("com.mivorio.dev233649.app217592.extra.TITLE", caption);
    	}
        
        // Create a pending intent to reload the playlist
    	Intent loadIntent = Podcast29900_PlaylistManager.buildLoadIntent(context, "Podcast29900_playlist.json");
    	PendingIntent pi = PendingIntent.getService(
    			context,
    			IdGenerator.next(),
    			loadIntent,
    			0);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYLIST_LOAD_INTENT", pi);
        
        return intent;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * Sets retaining before the superclass builds the retained object; onPause sets it back to
     * false.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * The scroll position is saved on every pause in preferences, so refreshList can restore it
     * later, even in a new process.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	saveListPosition();
    	retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	findViewById(R.id.contentAdLayout);
    	AdManager.loadContentAd();
    }

    /**
     * Cancels a running info fetch and clears the fetch item and the audio service reference;
     * onStop has already unbound the services.
     */
    @Override
    public void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
    	audioService = null;
    	super.onDestroy();
    }
    
    /**
     * The dialog's scroll offset is read from the live view at save time, because scrolling does
     * not update trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
    	super.onSaveInstanceState(outState);
    	
		if (trackInfoItem != null) {
	    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		final View scroll = trackInfoView.findViewById(R.id.scrollview);
    		if (scroll != null) {
    			trackInfoScrollY = scroll.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    	// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);		
	}
    
    @Override
	protected void onUserLeaveHint() {
    }
    
    /**
     * Binds the audio service, starts and binds the cache service, and registers four local
     * receivers. Each receiver is created and registered only while its field is null. onStop
     * unregisters and nulls them, so each start registers a fresh set exactly once.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
    	playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind to service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
     	   	Intent bindIntent = new Intent(
     			"com.mivorio.dev233649.app217592.audio.action.START",
     			null,
     			this,
     			AudioService.class);
     	   	bindIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
     	   	// The START intent carries player type 2 and creates the service if needed;
     	   	// audioConnection takes over once it connects.
     	   	bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
        	Intent bindIntent = new Intent(
        			"com.mivorio.dev233649.app217592.AudioCache.action.START",
        			null,
        			getApplicationContext(),
        			AudioCacheService.class);
        	// The cache service is started before binding, so it keeps running as a started
        	// service after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
        	startService(bindIntent);
        	bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
        	if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast29900_cache.dat");
        	}
        }

        // Create the receivers if necessary
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
            	localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev233649.app217592.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    
	/**
	 * Publishes the screen's playlist as the manager's current one, then asks the manager to write
	 * it to the JSON file that LOAD reads.
	 */
	private void savePlaylist() {
    	Intent saveRequest = new Intent("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.SAVE", null, this, Podcast29900_PlaylistManager.class);
    	saveRequest.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", "Podcast29900_playlist.json");
    	Podcast29900_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(saveRequest);
	}
	
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels the cache check and unbinds the audio service. It then detaches the cache
     * from the adapter, asks the cache to save, unbinds it, unregisters the receivers and stops
     * refresh progress. The title and seek-bar views are dropped here and looked up again when
     * next needed.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	if (playlistExpandable && !Podcast29900_PlaylistManager.isSavingOrExpanding(this)) {
    		// Save if we started playlist manager so we don't have to redo it next time
    		savePlaylist();
    	}
    	
    	// Cancel the cache check, it runs again the next time around
       	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

    	// Unbind when the activity stops so we can rebind when it starts again
    	if (serviceBound || serviceBinding) {
    		unbindService(audioConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	
    	// The adapter loses its cache reference before the cache service is unbound and the field
    	// nulled.
    	EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCacheSource(null);
        }
        
        // Request cache save now
        AudioCacheService.requestSave(this, audioCacheService);
        
    	if (cacheBound || cacheBinding) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBinding = false;
    		
    		audioCacheService = null;
    	}
        
        // Remove our receivers
        if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
		}
        
        // Not bound
        titleView = null;
        seekBar = null;
        
        stopRefreshProgress();
    }
    
    /**
     * True only when the audio service plays a playlist from the same source as this screen.
     * Receivers, prev/next and the cache check use it to ignore, or route around, playback of
     * another playlist.
     */
    private boolean isPlaybackActive() {
    	return audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist());
    }
    
    /**
     * Handles cache broadcasts. Status changes redraw the rows, and a deletion shows a toast only
     * for a URI in this playlist. A LOADED broadcast for either cache file used by this screen
     * starts CacheRefreshTask and redraws. Errors carrying a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	isCachingEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		   "com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
	            	if (playlist != null) {
		            	playlist.indexOfUri(fileName);
	            	}
	            }
            } else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED".equals(action)) {
            	String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
            	if (fileName != null && fileName.length() > 0) {
	                // Show the message only if the file belongs to this playlist
	            	if (playlist != null && playlist.indexOfUri(fileName) != -1) {
	                	Toast.makeText(Podcast29900.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	            	}
            	}
            } else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
            	if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast29900_cache.dat"))) {
		        	// Kick off the cache status cleanup
		        	startCacheRefresh();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
            	}
            } else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED".equals(action)) {
            	// (Ignore for now)
            } else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR".equals(action)) {
            	String msg = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
            	if (msg != null && msg.length() > 0) {
	                Toast.makeText(Podcast29900.this, msg, Toast.LENGTH_LONG).show();
            	}
            }
        }
    }
    
    // Create a "blink" effect for the current time view
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        // Each run flips the current-time view between visible and invisible, so running it
        // repeatedly makes the time blink; a null view leaves the flag unchanged.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Handles the player control buttons. Play hands this playlist to the service and plays its
     * current index, or index 0 when there is no playlist. Pause and stop send the service's own
     * actions. Previous and next go through the service only while it plays this playlist;
     * otherwise the playlist's current index moves in place and the rows redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
        	switch (v.getId()) {
    			case R.id.play:
    				// Play the current track
    				if (audioService != null) {
                    	audioService.setPlaylist(playlist);
			    		audioService.playerType = 2;
		        		Intent playIntent = new Intent(
		               		audioService.getPlayAction(),
		               		null,
		               		Podcast29900.this,
		               		audioService.getClass());
		        		playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", Podcast29900.this.playlist != null ? Podcast29900.this.playlist.getCurrentIndex() : 0);
		    			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
		        		startService(playIntent);

		        		getEventName();
		        		getActivityTitleForAnalytics();
                    	Analytics.logEvent("Podcast", "Play", "Podcast29900");
		    		}
		    		break;
    				
    			case R.id.pause:
    				// Pause this track
    				if (audioService != null) {
		        		startService(new Intent(
        					audioService.getPauseAction(),
        					null,
        					this,
        					audioService.getClass()));
    				}
		    		break;
    				
    			case R.id.stop:
    				// Stop this track
    				if (audioService != null) {
		        		startService(new Intent(
		        			audioService.getStopAction(),
		        			null,
		        			this,
		        			audioService.getClass()));
    				}
		    		break;

    			case R.id.prev:
    				// Prev track, through the service if playing, otherwise just move in-place
			    	if (isPlaybackActive()) {
		        		startService(new Intent(
	        				audioService.getPreviousAction(),
	        				null,
	        				this,
	        				audioService.getClass()));
			    	}
			    	else if (playlist != null) {
			    		playlist.movePrevious();
		               	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
			    	}
			    	else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
			    	break;
    			
    			case R.id.next:
    				// Next track, through the service if playing, otherwise just advance in-place
			    	if (isPlaybackActive()) {
		        		startService(new Intent(
		        				audioService.getNextAction(),
		        				null,
		        				this,
		        				audioService.getClass()));
			    	}
			    	else if (playlist != null) {
			    		playlist.moveNext(Playlist.AdvanceType.MANUAL);
               	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
			    	}
			    	else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}
			    	break;
	
    			case R.id.indicator_shuffle:
    				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    					getString(R.string.audio_shuffle_is_on);
    				} else {
    					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    					getString(R.string.audio_shuffle_is_off);
    				}
			        break;
    			
    			case R.id.indicator_repeat:
    				// Each tap moves the playlist's mode on: off, one track, all tracks, off.
    				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    				switch (repeatMode) {
	    				case OFF:
	    	        		repeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    					break;
	    					
	    				case ONE_TRACK:
	    	        		repeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    					break;
	    					
	    				case ALL_TRACKS:
	    	        		repeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    					break;
	    					
	    				default:
	    					break;
    				}
			        break;
	    	}
        }   	
    }

    /**
     * Replaces any earlier task reference; cacheTask is the one onStop cancels.
     */
    private void startCacheRefresh() {
    	cacheTask = new CacheRefreshTask();
    	if (cacheTask != null) {
    		cacheTask.execute();
    	}
    }
    
    /**
     * Background check that makes each episode's cache entry agree with the files on disk and with
     * what the audio service is playing. It returns whether anything changed, so onPostExecute
     * knows whether to redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean> {
		public CacheRefreshTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Iterate playlist items and make sure each cache item matches its file,
			// e.g., remove the item if the cache item exists but the file doesn't, or
			// put the cache item back in downloaded state if the file exists.
			Playlist currentPlaylist = playlist;
			// The services are read once here, since onStop and onDestroy may clear the fields
			// while this runs.
			final AudioCacheService audioCacheService = Podcast29900.this.audioCacheService;
			final AudioService audioService = Podcast29900.this.audioService;
			boolean listChanged = false;
			if (currentPlaylist != null && audioCacheService != null) {
				// Queued downloads are started from this task only when the network is available.
				boolean autoQueue = NetworkState.isAvailable();
				
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist());
                    AudioItem playingItem =
							samePlaylist ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int limit = playlist.size();
					for (int entry = 0; entry < limit && !isCancelled(); entry++) {
						final AudioItem item = playlist.getItem(entry);
						if (item == null) continue;

						String itemUrl = item.uri;
						// The playing item is only a real match when the service plays this
						// playlist; otherwise AudioItem.empty() matches nothing.
						boolean isPlayingItem = item.isSameAs(playingItem);
						
						// If it's in the cache already, set status according to file existence
						if (audioCacheService.isInCache(itemUrl)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
							// Each entry is matched against its file. A persistent entry with no
							// file becomes non-persistent. A non-persistent DOWNLOADED entry
							// becomes persistent when its file exists and drops to NONE when it
							// does not. Example: a DOWNLOADED entry whose file was deleted outside
							// the app goes to NONE, so Download is offered again.
							if (cacheItem.persistent) {
								// Remove item from cache list if the file is gone
								if (!(isCachedFileFound(cacheItem.fileName))) {
									audioCacheService.setPersistent(itemUrl, false);
									listChanged = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (isCachedFileFound(cacheItem.fileName)) {
									// Put item back in downloaded state
									audioCacheService.setPersistent(itemUrl, true);
								} else {
									// Drop item back to none state so it can be retrieved again
									audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}

							// Start queued downloads
							final CacheItem.CacheState state = cacheItem.status;
							if (autoQueue && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.trackType.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
								// Clear playing or streaming status of items that aren't playing
								audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}
						
						// The playing track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED when paused, and unchanged otherwise.
						if (samePlaylist && isPlayingItem) {
							// Sync cache item with actual player state
							boolean changed = true;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
							} else {
								changed = false;
							}
							listChanged |= changed;
						}
					}
				} else {
					// Without a service there is no playing track to sync, so only the file
					// matching runs. Entries that need no change are skipped with continue and
					// leave listChanged untouched.
					int limit = playlist.size();
					for (int entry = 0; entry < limit && !isCancelled(); entry++) {
						final AudioItem item = playlist.getItem(entry);
						if (item == null) continue;

						String itemUrl = item.uri;
						
						// If it's in the cache already, set status according to file existence
						if (audioCacheService.isInCache(itemUrl)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.persistent) {
								if (isCachedFileFound(cacheItem.fileName)) {
									continue;
								}
								// Remove item from cache list
								audioCacheService.setPersistent(itemUrl, false);
							} else {
								if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCachedFileFound(cacheItem.fileName)) {
									// Put item back in downloaded state
									audioCacheService.setPersistent(itemUrl, true);
								} else {
									// Drop item back to none state so it can be retrieved again
									audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}
							}
							listChanged = true;
						}						
					}
				}				
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			
			return listChanged;
		}

		@Override
		protected void onPostExecute(Boolean listChanged) {
			// Nothing is redrawn after cancellation, when nothing changed, or once the list view
			// is gone.
			if (isCancelled() || !listChanged || recyclerView == null) return;
			
		    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
		    	adapter.notifyDataSetChanged();
		    }
		}
		
		@Override
		protected void onCancelled() {
		}
	}
    
    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the screen's one,
     * takes the default repeat mode and the shuffle mode, is synced into the audio service and is
     * shown. A load that found nothing starts an expansion, and an expansion error stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	// samePlaylist is decided against the old playlist before it is replaced. It is
		    	// true when the service has no playlist or one from the same source, and in that
		    	// case the service then takes the new object.
		    	boolean samePlaylist = false;
		    	if (audioService != null) {
		    		if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSourceAs(playlist)) {
				    	samePlaylist = true;
		    		}
		    	}
		    	Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
		    	Playlist.ShuffleMode shuffleMode =  getShuffleMode();

				Playlist newPlaylist = null;
		    	newPlaylist = Podcast29900_PlaylistManager.getCurrentPlaylist();
		    	
				if (newPlaylist != null) {
			    	playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					
					// Loaded playlist so save it to keep it updated
					savePlaylist();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					autoPlaysOnLoad();
					hasPlayerControls();
					isCachingEnabled();
			        supportInvalidateOptionsMenu();
				}
            } else if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Start expanding
            	startPlaylistExpand();
            } else if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		    	boolean samePlaylist = false;
		    	if (audioService != null ) {
		    		if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSourceAs(playlist)) {
				    	samePlaylist = true;
		    		}
		    	}
		    	Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
		    	Playlist.ShuffleMode shuffleMode =  getShuffleMode();

				Playlist newPlaylist = null;
				newPlaylist = Podcast29900_PlaylistManager.getCurrentPlaylist();
		    	
				if (newPlaylist != null) {
			    	playlist = newPlaylist;
			    	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					isCachingEnabled();
			        supportInvalidateOptionsMenu();
				}
            	
            	// Progress stops even when the manager had no playlist to hand over.
            	stopRefreshProgress();
            } else if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			    // No op
            } else if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String errorStatusName = intent.getStringExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.STATUS");
		    	if (errorStatusName != null) {
		    		// The status name must match an ErrorStatus constant; otherwise valueOf throws
		    		// IllegalArgumentException.
		    		ErrorStatus status = ErrorStatus.valueOf(errorStatusName);
		    		switch (status) {
		    			case ERROR_EXPANDING:
        					stopRefreshProgress();
			    			break;
		    			
		    			default:
		    				break;
		    		}
		    	}
        	}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev233649.app217592.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	} else if ("com.mivorio.dev233649.app217592.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
    }

	/**
	 * Stores, in this activity's private preferences, the first fully visible row, or 0 when no
	 * row is fully visible. When a playlist exists, its state name and current index are stored
	 * too. restoreListPosition reads back only the row.
	 */
	private void saveListPosition() {
 		if (layoutManager != null) {
 			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
 			if (index == -1) {
 				index = 0;
 			}
 	  		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	  		
	  		if (prefs != null) {
	  			final SharedPreferences.Editor ed = prefs.edit();
	  			if (ed != null) {
	  	 			ed.putInt("listIndex", index);
	  	  			if (playlist != null) {
		  	 			ed.putString("playerState", playlist.state.name());
		  	 			ed.putInt("currentTrack", playlist.getCurrentIndex());
	  	  			}
	  	 			ed.commit();
	  			}
	  		}
 		}
	}
 	
 	private void restoreListPosition() {
	  	// Restore the list position from shared preferences
	  	final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	  	if (prefs != null) {
	  		int index = prefs.getInt("listIndex", 0);
	  		if (layoutManager != null) {
	  			layoutManager.scrollToPosition(index);
	  		}
	  	}
 	}
 	
	/**
	 * On connect, the service reference is taken from the binder. If the service already plays a
	 * non-empty playlist from the same source, the screen adopts that very object, so both share
	 * one current index and state. If the service's playlist is empty or missing, the service gets
	 * the screen's playlist. A non-empty playlist from another source is left playing. A cache
	 * check and any pending auto-play follow.
	 */
	private ServiceConnection audioConnection
			= new ServiceConnection() {
		// Save the playlist off and start playing
		@Override
		public void onServiceConnected(ComponentName className,
		        IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameSourceAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
					    audioService.setCacheEnabled(isCachingEnabled());
					    isCachingEnabled();

						EpisodeListAdapter adapter = ((EpisodeListAdapter)recyclerView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
			    	audioService.setCacheEnabled(isCachingEnabled());
				}
				isCachingEnabled();

				// Fire off the cache check
		       	startCacheRefresh();

				// Handle auto-play request
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}
        	supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
    };
    
    /**
     * Makes index current, then sends PLAY for it if the adapter yields an item and the service is
     * connected. A saved position of zero or more from the cache service goes along as SEEK_TO, so
     * the track resumes where it stopped. If the service is not bound, the same play intent is
     * also used to bind it.
     */
    private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		final EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		
		if (item != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
			audioService.playerType = 2;
    		audioService.setCacheEnabled(true);
			final Intent playIntent = new Intent(
           		audioService.getPlayAction(),
           		null,
           		Podcast29900.this,
           		audioService.getClass());
    		
			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int currentTime = audioCacheService.getProgress(item.uri);
				if (currentTime >= 0) {
	        		playIntent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", currentTime);
				}
			}
			
    		startService(playIntent);
    		
    		// Clear status text
    		titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
      	        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
		}
    }

    /**
     * Updates the seek bar and time text from the service's position, and re-posts itself every
     * 1000 ms while playing. One post therefore starts a loop that ends when playback stops or
     * when the service or seek bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
        	if (audioService == null) {
                return;
            }
        	
            if (seekBar != null) {
            	int pos = audioService.getCurrentPosition();
            	if (pos != -1) {
            		seekBar.setProgress(pos);
                	setCurrentTimeText(formatPosition(pos));
            	}
            	else {
            		seekBar.setProgress(pos);
            		setCurrentTimeText("0:00");
            	}
                // Schedule next update if still playing
                if (audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            hasPlayerControls();
        }
    };

    /**
     * Looks up the time view once and reuses it; if the layout lacks that view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
           	currentTimeView.setText(text);
        }
    }

    /**
     * statusText is saved in the bundle and shown again after rotation. The view is looked up on
     * first use because onStop and playTrackAt clear the cached reference.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
        if (titleView == null) {
        	titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	/**
	 * On connect, the cache service loads the shared cache file and merges this screen's own file.
	 * If the audio service plays this playlist, caching is enabled on it. The cache service is
	 * then attached to the adapter and a cache check starts. On disconnect, the cache service is
	 * detached from the adapter.
	 */
	private ServiceConnection cacheConnection
		= new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className,
	        IBinder service) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		cacheBound = true;
		audioCacheService.setCurrentFile("audio_cache.dat");
		audioCacheService.loadAndMerge("Podcast29900_cache.dat");
		isCachingEnabled();
			
		if (audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist())) {
			audioService.setCacheEnabled(true);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(audioCacheService);
		}

		// Fire off the cache check
       	startCacheRefresh();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		cacheBound = false;
		cacheSource = null;
		isCachingEnabled();
		EpisodeListAdapter adapter = ((EpisodeListAdapter)recyclerView.getAdapter());
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
   	}
};
}
