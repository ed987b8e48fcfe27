/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, stream,
 * download, cancel, delete or share it. The playlist and trackIndex fields pick the episode, and
 * showTrack fills every view from them. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services,
 * unregisters the receivers and drops the cached view references, so those two calls must stay
 * paired. Each service connection squares its state with this screen when it arrives. The
 * receivers and the menu handlers then keep the buttons, seek bar, status text and menu items in
 * step with both services.
 */
package com.mivorio.dev233649.app217592;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Most methods read the shared fields playlist, trackIndex,
 * audioService and audioCacheService, and any of these may be null at a given moment.
 */
public class Podcast29901_Episode extends MivorioActivity {
	/**
	 * One checker shared by every instance of this screen. It is used only by isParentReachable,
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not yet looked up. onCreate fills it once, and showTrack passes it to
	 * ThemeUtils.getShareName for the analytics category.
	 */
	int componentId = -1;

	/**
	 * Index of the shown episode in playlist, or -1 before showTrack has accepted an item. It is
	 * saved under "Track" and compared with audioService.currentTrackIndex and
	 * playlist.getCurrentIndex() to decide whether the player is on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar. When false, it removes
	 * the item.
	 */
	private boolean showShareAction = true;
	/**
	 * Mode used by the play button and context item 15. onStart reloads it from PodcastPreferences
	 * each time, while context item 14 always passes STREAM instead.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Obtained in onCreate. onStart registers the receivers with it and onStop unregisters them,
	 * so every one of them only sees in-process local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered. onStart creates
	 * only null ones and onStop nulls them, so a second onStart never registers twice.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Static switch for the download menu entries. Nothing in this class assigns it, so it keeps
	 * its initial value here.
	 */
	private static boolean downloadsEnabled = true;

	private ProgressBar downloadProgress;
	/**
	 * The four menu item fields are null until onCreateOptionsMenu runs, which is why every method
	 * that touches them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by the setters below. onStop clears statusTextView so it is looked up again
	 * after a restart.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Progress and max are in milliseconds. showTrack sets max to duration × 1000, so a 90 second
	 * episode gives 90000. onStop nulls the field and getSeekBar or updateSeekBar finds it again.
	 */
	private SeekBar seekBar;
	private AudioService audioService;
	/**
	 * True only after onServiceConnected got a live service. bindRequested marks a bind that is
	 * still waiting to connect, so onStart does not bind a second time.
	 */
	private boolean audioBound;
	private boolean bindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Set true on connect even if the binder's reference yields null. onStop releases the binding
	 * when either this or cacheBindRequested is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * The playlist shown here. When the service already holds one from the same source, the
	 * connection swaps in the service's own instance so both sides share one object and its
	 * current index.
	 */
	private Playlist playlist;

	/**
	 * Toggled by blinkTimer on each run to alternate the current-time view between shown and
	 * hidden.
	 */
	private boolean blinkOn;
	/**
	 * Last non-white toolbar swatch received by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Colour applied to the play and pause icons and the five text views. applyToolbarColor
	 * replaces it.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * One instance of each listener is reused. updatePlayPauseButtons switches which one the
	 * buttons container gets.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// used for accessing a service
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference that can yield null. In that case the connection is
			// ignored and audioBound stays false.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if(audioService == null) return;
			audioBound = true;

			// Refreshes the bar before the playlists are squared. It is called again through
			// showTrack when a playlist is recovered.
			updateSeekBar();

			if(playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by this screen's playlist,
				// tagged with player type 2. This is the same value sent with every PLAY intent
				// here and required by the STATE_CHANGED handler.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// Same source: adopt the service's instance so its current index drives this
					// screen.
					if(playlist.isSameSourceAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if(servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing &&
							servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The menu is rebuilt so onPrepareOptionsMenu can now use the bound service for
				// the go-to-track item.
				supportInvalidateOptionsMenu();

				// If the service is paused on this very item, the time starts blinking at once
				// instead of waiting for the next STATE_CHANGED broadcast.
				if(audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if(item != null) {
							if(item.isSameAs(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
			} else {
				// Try to recover playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen takes the service's playlist only if it
				// is non-empty, has type 2 and was started from this activity class.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
					String componentName = Podcast29901_Episode.this.getClass().getName();
					// Matches either the stored full class name or a stored short name contained
					// in this class's name.
					if (componentName.equals(servicePlaylist.activityClassName) || componentName.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the service but not bindRequested, so onStop still unbinds.
			audioBound = false;
			audioService = null;
		}
	};

	// used for accessing a service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// The current file is set before this podcast's file is merged in. The LOADED
				// handler below refreshes the menu for either of these two file names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				// Restore cache for this podcast
				audioCacheService.loadAndMerge("Podcast29901_cache.dat");
				
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						updateCacheStatus(item.uri);
						// The saved position is restored only when the player is not on this
						// track. Otherwise updateSeekBar and the POSITION_CHANGED broadcasts
						// supply the live position.
						if(audioService == null || !(
								playlist.isSameSourceAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex)) {
							restoreSeekPosition(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29901_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Each run flips the current-time view. With blinkOn false the view is hidden and blinkOn
	 * becomes true, so the next run shows it again.
	 */
	private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable() {
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the bar from the service and re-posts itself every 1000 ms while playing. When
	 * paused, it updates once and is not re-posted.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(seekBar != null && audioService != null) {
				if(audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrent = false;
					if(playlist != null) {
						// Only the service's position for this same playlist and track is shown.
						// Any other track leaves the bar untouched.
						isCurrent = playlist.isSameSourceAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					}
					if(isCurrent) {
						int progress = audioService.getCurrentPosition();
						// A position of 0 or less is shown as "0:00" with empty progress.
						if(progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TextFormat.formatTime(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if(audioService.isPlaying()) {
						// If playing, schedule up next update in one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Plays in the preference-driven mode and logs a Play event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast29901");
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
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
		return true;
	}

	/**
	 * Looks the bar up again after onStop has nulled it.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's status and uses the fallback only when that status is NONE or
	 * the service is unbound. For example, DOWNLOADED with fallback PLAYING gives DOWNLOADED,
	 * while NONE gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if(audioCacheService != null) {
			cacheState = audioCacheService.getStatus(uri);
		}
		if(cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		} else {
			return fallback;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast29901_activity_title);

		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated layout keeps the id from its own root element.
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden.
			View view = stub.inflate();
			if(view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the buttons container each get a click listener and a long-press context
		// menu built by onCreateContextMenu.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if(this.componentId == -1) {
			componentId = ThemeUtils.getComponentIndex(this, "com.mivorio.dev233649.app217592.Podcast29901");
		}

		// The saved track is shown here only if a playlist already exists. Otherwise onStart shows
		// it once it has fetched the playlist.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Only runs when a playlist exists but no track was restored. The TRACK_INDEX extra
		// defaults to -1, and showTrack ignores an index whose item is missing.
		if(playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast29901_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White asks applyToolbarColor to take the accent colour from the toolbar theme's text
		// colour.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Sets the accent colour and applies it as an SRC_IN tint to the play and pause icons and as
	 * the text colour of the time, status, track and date views. Any view missing from the layout
	 * is skipped.
	 */
	private void applyToolbarColor(int color) {
		// White means no explicit colour was given. A theme that does not resolve leaves the current
		// accent colour as it is.
		if(color == Color.WHITE) {
			int toolbarTheme = ThemeUtils2.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				this.accentColor = ThemeUtils2.getTextColor(ThemeUtils2.createTheme(this, toolbarTheme));
			}
		} else {
			this.accentColor = color;
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)this.findViewById(R.id.status_text);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)this.findViewById(R.id.track_text);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)this.findViewById(R.id.date_text);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * startService keeps the service running beyond the binding. It binds only when not yet bound,
	 * because a bound connection will not call onServiceConnected again, so the bar is refreshed
	 * directly instead.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);
		if(!audioBound) {
			bindRequested = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls never add
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
		if(menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, 0, titleId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote and not yet stored: download, cancel and stream choices are candidates.
			if(item != null && item.isRemote()) {
				if(!audioCacheService.isStored(getCurrentUri())) {
					// File is not currently stored
					if(downloadsEnabled && canStartDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if(isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered only when the episode is in none of the five active or
					// stored cache states.
					CacheItem.CacheState streamState = getCacheState(this.getCurrentUri());
					if(audioCacheService != null &&
							streamState != CacheItem.CacheState.STREAMING &&
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING &&
							streamState != CacheItem.CacheState.PAUSED) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// Pause and stop only apply when the service is on this track, and pause only
					// while it is actually playing.
					if(isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// File exists in local device
					if(audioService != null) {
						// Play is shown unless this track is playing right now, so a paused track
						// shows both play and stop.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if(isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isPlayingCurrentTrack is false, so the condition
						// short-circuits before audioService is dereferenced and play is added.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
			} else {
				// File is definitely not a cache candidate
				if(audioService != null) {
					if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if(isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if(!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind is offered only when the bar has moved past zero.
			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete depends only on whether a stored copy exists, whether or not the item is
			// remote.
			if(audioCacheService.isStored(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Builds a PendingIntent that plays this track once the download finishes. It calls
			// the bound cache service directly, or else starts the service with a DOWNLOAD intent
			// carrying the same URI and autoplay extras.
			case 11: // downloadAndPlay;
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						int requestCode = IdGenerator.next();
						PendingIntent playIntent = Podcast29901.createPlayPendingIntent(
								this, playlist, trackIndex,
								audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
						} else {
							intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// The break, and so the analytics log, only happens when the item exists.
						// A missing item returns true without logging.
						break;
					}
				}
				return true;
			case 12: // download;
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancelling needs the bound cache service. There is no intent fallback, so nothing
			// happens while it is unbound.
			case 13: // cancelDownload;
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14: // stream;
				startPlayback(PlayMode.STREAM);
				break;
			case 15: // play;
				startPlayback(playMode);
				break;
			case 16: // pause;
				// Pausing is ignored when the service is on another track.
				if(isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // stop;
				// Stop goes through a STOP intent and only when the service holds this playlist.
				if(isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev233649.app217592.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: // rewind;
				// Seeks the service to 0 and clears the stored progress of the playlist's current
				// item. The bar is reset only when this screen shows the track the service is on.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if(getSeekBar() != null) {
						if(isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19: // delete;
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast29901");
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShareAction) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String shareTitle;
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
				// Builds "title (author, subtitle, date) uri", leaving out missing parts. For
				// example, a title "Ep", artist "A", no album and a date that does not parse gives
				// "Ep (A) " followed by the URI. If only an unparseable date exists, the
				// parentheses stay empty.
				String shareText = "";
				shareTitle = getTitle().toString();
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						String itemText = audioItem.title;
						String author = audioItem.artist;
						String subtitle = audioItem.album;
						String publicationDate = audioItem.pubDate;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
						boolean hasPublicationDate = publicationDate != null && publicationDate.length() > 0;
						if(hasAuthor || hasSubtitle || hasPublicationDate) {
							itemText += " (";
							if(hasAuthor) {
								itemText += author;
								if (hasSubtitle) {
									itemText += ", " + subtitle;
								}
								if(hasPublicationDate) {
									Date date = DateParser.parse(publicationDate);
									if(date != null) {
										itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if(hasSubtitle) {
								itemText += subtitle;
								if(hasPublicationDate) {
									Date date = DateParser.parse(publicationDate);
									if(date != null) {
										itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if(hasPublicationDate) {
								Date date = DateParser.parse(publicationDate);
								if(date != null) {
									itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemText += ")";
						}
						itemText += " ";
						itemText += audioItem.uri;
						shareText = itemText;
					}
					// With a playlist but no item at trackIndex, the share text ends up empty
					// rather than the activity title.
					shareTitle = shareText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is wrapped in the listening_to string and sent as plain text.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
				startActivity(intent);
				return true;
			case R.id.rewind: // rewind;
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if(audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if(getSeekBar() != null) {
						if(isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case R.id.stop: // stop;
				if(isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev233649.app217592.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Jumps to the playlist's current index, or shows a toast when there is none or no
			// playlist.
			case R.id.goto_current_track:
				if(playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if(audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentTrackItem != null) {
			if(this.playlist != null && this.audioService != null) {
				boolean isPlaylistActive = this.playlist.isSameSourceAs(this.audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != this.trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// The download items need downloads enabled, a bound cache service and a playlist.
		// Otherwise all three are hidden.
		if(downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
			String currentUri = getCurrentUri();

			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			boolean isPodcastFile = audioItem != null && audioItem.isRemote();
			// A cache candidate is a remote item with no stored copy yet.
			boolean isCacheCandidate = isPodcastFile && !audioCacheService.isStored(currentUri);
			if(downloadItem != null) {
				downloadItem.setVisible(isCacheCandidate && canStartDownload(currentUri));
			}
			if(cancelDownloadItem != null) {
				// Cancel counts both QUEUED and DOWNLOADING here, whereas updateDownloadMenu
				// counts only DOWNLOADING.
				cancelDownloadItem.setVisible(isCacheCandidate && isQueuedOrDownloading(currentUri));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(isPodcastFile && audioCacheService.isStored(getCurrentUri()));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns "" when there is no playlist or item. The receivers reject empty URIs before
	 * comparing, so "" never matches a broadcast.
	 */
	private String getCurrentUri() {
		if(playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				return item.uri;
			}
		}
		return "";
	}

	@Override
	public void onStart() {
		super.onStart();

		if(playlist == null) {
			playlist = Podcast29901_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null) {
			// A restored trackIndex takes priority. Otherwise the TRACK_INDEX extra is used if
			// present.
			if(trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a preference changed in PodcastPreferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, which creates it if needed. startService is sent
		// only when playback starts, through startAudioService.
		if(!audioBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound with BIND_IMPORTANT. If it is already bound, the
		// two cache files are loaded again instead.
		if(!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				// Restore cache for this podcast
				audioCacheService.loadAndMerge("Podcast29901_cache.dat");
			}
		}

		// Five player actions reach AudioServiceReceiver. The same pattern follows for the
		// downloader and cache receivers.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Runs last so an already bound service is reflected once the receivers are in place.
		updateSeekBar();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs before audioCacheService is nulled below, so the save sees the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbinding also covers a bind still waiting to connect. Resetting both flags lets the
		// next onStart bind afresh.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
			audioService = null;
		}
		if(cacheBound || cacheBindRequested) {
			// A binding that is still waiting for its connection is released as well.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropped so the lazy lookups fetch fresh views after a restart.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast29901_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Keeps play and pause buttons, seek bar, blinking and status in step with the player. Each
	 * recognised action returns after handling.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 0);
				AudioItem eventItem = intent.getParcelableExtra("com.mivorio.dev233649.app217592.extra.CURRENT_ITEM");
				// State is applied only for player type 2 when this playlist's current index is
				// the shown track and the event's item matches it. Any other event resets the
				// screen to its idle look.
				if(playerType == 2 &&
						Podcast29901_Episode.this.playlist != null &&
						eventItem != null &&
						Podcast29901_Episode.this.playlist.getCurrentIndex() == trackIndex &&
						eventItem.isSameAs(Podcast29901_Episode.this.playlist.getCurrentItem())) {
					// stateName must be the name of a PlaybackState constant, because Enum.valueOf
					// throws on null or on any other text.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
					if(playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();

						// While playing, a meaningful cache status such as DOWNLOADED is shown in
						// place of the plain playing label.
						cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
						updateStatus(cacheState);
					} else if(playbackState == AudioService.PlaybackState.Paused) {
						startBlinking();

						cacheState = CacheItem.CacheState.PAUSED;
						updateStatus(cacheState);
					} else if(playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();

						cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
						updateStatus(cacheState);
					} else if(playbackState == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null) {
								if(audioItem.isRemote()) {
									if(audioCacheService == null || !audioCacheService.isStored(audioItem.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}

					if(playbackState == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Another track or player is active, so this screen shows stopped controls.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILE");
				// Only positions for the shown file move the bar. Each position is also saved as
				// the episode's progress.
				if(Podcast29901_Episode.this.isCurrentFile(filename)) {
					int progress = intent.getIntExtra("com.mivorio.dev233649.app217592.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TextFormat.formatTime(progress));
					}

					if(audioCacheService != null) {
						audioCacheService.setProgress(filename, progress);
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// No now-playing text is shown on this screen
				return;
			}
			if("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", -1);
				// Follows the player to a new track, ignoring a broadcast for the track already
				// shown.
				if(newTrackIndex != Podcast29901_Episode.this.trackIndex) {
					showTrack(newTrackIndex);
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.broadcast.ERROR".equals(action)) {
				if(Podcast29901_Episode.this.audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
				return;
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown episode's URI. Broadcasts for
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev233649.app217592.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev233649.app217592.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev233649.app217592.extra.TOTAL_BYTES", 0);
						// With a known total, the bar shows progress. Without one, only the
						// downloaded size is reported.
						if(total > 0) {
							// Displaying a status message for the file download
							String message = TextFormat.formatDownloadProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							// Displaying a progress bar for the file download
							int progressUnits = TextFormat.toProgressUnits(progress);
							int totalUnits = TextFormat.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(progressUnits);
								// The bar hides itself once progress reaches the total. For
								// example, 100 of 100 units gives GONE.
								downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
							}
						} else {
							// Displaying only the size of the downloaded portion with a single status message
							String message = TextFormat.formatDownloadSize(context, progress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}

						// Menu items may change once a download is running.
						updateDownloadMenu();
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						updateStatus(CacheItem.CacheState.CANCELLED);

						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
						if(errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}

						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
				return;
			}
		}
	}

	/**
	 * Reacts to cache service events for the shown episode's URI, plus LOADED events for the two
	 * cache files set up on connect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
				if(filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast29901_cache.dat")) {
						updateDownloadMenu();
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateDownloadMenu();
					}
				}
				return;
			}
			// A finished download and an already stored file are treated alike: the bar is hidden,
			// the menu refreshed and DOWNLOADED shown.
			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateDownloadMenu();
						updateStatus(CacheItem.CacheState.DOWNLOADED);

						// Set cache state to DOWNLOADED
						if(audioCacheService != null && playlist != null) {
							int seekPosition = -1;
							// The live position is kept only while the service is playing or
							// paused on this track.
							if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
								seekPosition = audioService.getCurrentPosition();
							}
							// -1 means the player is not playing or pausing this track. In that
							// case only the status is updated and the stored progress is left
							// untouched.
							if(seekPosition != -1) {
								audioCacheService.setStatusWithProgress(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						// "Deleted" is shown for 4500 ms. The delayed task then restores the
						// playback status or the cache status and refreshes the menu.
						setStatusMessage(context.getString(R.string.status_deleted));
						if(handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatus(CacheItem.CacheState.PLAYING);
										} else if(audioService.isPaused()) {
											updateStatus(CacheItem.CacheState.PAUSED);
										} else if(audioCacheService != null) {
											updateStatus(audioCacheService.getStatus(getCurrentUri()));
										}
									} else if(audioCacheService != null) {
										updateStatus(audioCacheService.getStatus(getCurrentUri()));
									}
									updateDownloadMenu();
								}
							}, 4500);
						}
						Toast.makeText(Podcast29901_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						updateStatus(CacheItem.CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR".equals(action)) {
				// This action reads the FILE extra, unlike the other cache actions, which read
				// FROM_URI.
				String fromUri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILE");
				if(fromUri != null && fromUri.length() > 0) {
					if(fromUri.equals(getCurrentUri())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenu();
					}
				}
				return;
			}
			if("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILE");
				if(fileName != null && fileName.length() > 0) {
					if(fileName.equals(getCurrentUri())) {
						String stateName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.STATUS");
						if(stateName != null) {
							// Enum.valueOf throws if the status text is not a CacheState name.
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(stateName);
							updateStatus(cacheState);
							updateDownloadMenu();
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Returns false when the cache service is unbound. Otherwise it returns true for every state
	 * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so CANCELLED or ERROR allow a new
	 * attempt.
	 */
	private boolean canStartDownload(String uri) {
		if(this.audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState != CacheItem.CacheState.QUEUED &&
				cacheState != CacheItem.CacheState.DOWNLOADING &&
				cacheState != CacheItem.CacheState.DOWNLOADED &&
				cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * True when the service holds a playlist from the same source, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameSourceAs(this.audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own cursor with the shown track without consulting the service.
	 */
	private boolean isCurrentTrack() {
		return this.playlist != null &&
				this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * True when the service is on this track of this playlist, whether playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameSourceAs(this.audioService.getPlaylist()) &&
				this.audioService.currentTrackIndex == trackIndex;
	}

	private boolean isDownloading(String uri) {
		if(this.audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = this.audioCacheService.getStatus(uri);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Used for the cancel entries, which appear for queued and running downloads alike.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if(this.audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = this.audioCacheService.getStatus(uri);
		return cacheState == CacheItem.CacheState.QUEUED ||
				cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if(this.audioCacheService != null) {
			cacheState = this.audioCacheService.getStatus(uri);
		}
		return cacheState;
	}

	/**
	 * Null or empty names never match, even when getCurrentUri returns "".
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null &&
				uri.length() > 0 &&
				uri.equals(getCurrentUri());
	}

	/**
	 * Marks the episode PAUSED in the cache before sending PAUSE. It does nothing unless the
	 * service is on this track.
	 */
	private void pausePlayback() {
		if(this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameSourceAs(this.audioService.getPlaylist()) &&
				this.audioService.currentTrackIndex == trackIndex) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev233649.app217592.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Falls back to 0 when the bar is not in the layout.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if(getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Picks one of three routes: play a local or asset file, play a stored copy or stream a remote
	 * file, or download and then play. An index the playlist rejects starts nothing.
	 */
	private void startPlayback(PlayMode mode) {
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				// The service takes this playlist with auto-advance before the PLAY intent, so the
				// intent's TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 2;
				audioService.setAutoAdvance(true);
			}
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if(audioItem != null) {
				if(audioItem.isLocalFile() || audioItem.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
					// Playback resumes from the bar's position, which is also stored as the
					// episode's progress.
					int seekPosition = this.getSeekPosition();
					intent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", seekPosition);
					if(audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, seekPosition);
					}
					updateStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if(!audioItem.trackType.isLiveStream() && audioItem.isRemote()) {
					if(audioCacheService != null) {
						// A stored copy plays from the device, whatever the mode.
						if(audioCacheService.isStored(audioItem.uri)) {
							Intent intent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);

							int seekPosition = this.getSeekPosition();
							intent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(audioItem.uri, seekPosition);
							// STREAMING is shown only if the service is already on this file and
							// still streaming it. Otherwise PLAYING is shown.
							updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioService(intent);
							return;
						}

						// In STREAM mode a remote file that is not stored is played straight from
						// the network. Other modes fall through to starting a download with a
						// play PendingIntent, which plays it once it is stored.
						if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);

							int seekPosition = this.getSeekPosition();
							intent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", seekPosition);

							audioCacheService.setProgress(audioItem.uri, seekPosition);
							updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAudioService(intent);
							return;
						}

						// When a download cannot start because one is queued, running or done,
						// this call does nothing further.
						if(canStartDownload(audioItem.uri)) {
							String uri = audioItem.uri;
							if (uri != null && uri.length() > 0) {
								// Start a download
								if (NetworkState.isExternalStorageAvailable()) {
									int seekPosition = this.getSeekPosition();
									audioCacheService.setProgress(audioItem.uri, seekPosition);
									// The PendingIntent plays this track once the download
									// finishes. A false return from startDownload shows an error
									// toast.
									if (!audioCacheService.startDownload(uri, false, true, Podcast29901.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.next()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows the item at index and makes it the current track. An index with no item leaves
	 * trackIndex and the views unchanged.
	 */
	private void showTrack(int index) {
		if(this.playlist != null) {
			AudioItem audioItem = this.playlist.getItem(index);
			if(audioItem != null) {
				trackIndex = index;
				String title = audioItem.title;
				String description = audioItem.description;
				String publicationDate = "";
				if(audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
					Date date = DateParser.parse(audioItem.pubDate);
					Date currentDate = new Date();
					if(date != null) {
						// A parsed date is shown relative to now. A date that does not parse is
						// shown as its raw text.
						publicationDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						publicationDate = audioItem.pubDate;
					}
				}
				TextView textView = (TextView)this.findViewById(R.id.title_text);
				if(textView != null) {
					textView.setText(title);
				}

				// Display the "X of Y" track position
				textView = (TextView)this.findViewById(R.id.track_text);
				if(trackIndex != -1 && this.playlist != null) {
					// The position is one-based. Index 0 in a 12-item playlist passes 1 and 12 to
					// the x_of_y string.
					String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, this.playlist.size());
					if(textView != null) {
						textView.setText(trackNumberText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Display a "date" string if there is one
				textView = (TextView)this.findViewById(R.id.date_text);
				if(publicationDate != null && publicationDate.length() > 0) {
					if(textView != null) {
						textView.setText(publicationDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)this.findViewById(R.id.description_text);
				if(textView != null) {
					// Only null falls back to no_description, so an empty description shows as
					// blank.
					if(description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				TextView authorHeadingView = (TextView)this.findViewById(R.id.artist_heading);
				View authorLineView = this.findViewById(R.id.artist_line);
				TextView authorView = (TextView)this.findViewById(R.id.artist_text);
				// The heading, divider and text for the author are shown or hidden together.
				String author = audioItem.artist != null ? audioItem.artist : "";
				if(author.length() > 0) {
					if(authorHeadingView != null) {
						authorHeadingView.setVisibility(View.VISIBLE);
					}
					if(authorLineView != null) {
						authorLineView.setVisibility(View.VISIBLE);
					}
					if(authorView != null) {
						authorView.setText(author);
						authorView.setVisibility(View.VISIBLE);
					}
				} else {
					if(authorHeadingView != null) {
						authorHeadingView.setVisibility(View.GONE);
					}
					if(authorLineView != null) {
						authorLineView.setVisibility(View.GONE);
					}
					if(authorView != null) {
						authorView.setVisibility(View.GONE);
					}
				}

				// Display the cache status and the saved position
				updateCacheStatus(audioItem.uri);
				// The progress bar stays visible only while this episode is downloading.
				if(getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				restoreSeekPosition(audioItem.uri);

				// Duration is in seconds and the bar works in milliseconds. A duration of 0 leaves
				// the previous total and max in place.
				if(audioItem.duration > 0) {
					this.setTotalTimeText(TextFormat.formatSeconds(audioItem.duration));
					if(getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateDownloadMenu();
				// Applied last so the buttons and status reflect the service after the cache
				// status set above.
				syncPlaybackState();

				// Analytics
				getActivityTitleForAnalytics();
				// The category includes the theme's share name, for example "Podcast (" + name +
				// ")".
				String themeName = ThemeUtils.getShareName(this, componentId);
				String category = "Podcast (" + themeName + ")";
				Analytics.logEvent(category, "Show Track", title);
			}
		}
	}

	/**
	 * Changes visibility and rebuilds the menu only when the desired state differs, so repeated
	 * calls do not trigger needless rebuilds.
	 */
	private void updateGotoTrackItem() {
		if(gotoCurrentTrackItem != null) {
			boolean currentVisibility = gotoCurrentTrackItem.isVisible();
			boolean desiredVisibility = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack();
			if(currentVisibility != desiredVisibility) {
				gotoCurrentTrackItem.setVisible(desiredVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * A saved position of 0 or less leaves the bar as it is.
	 */
	private void restoreSeekPosition(String uri) {
		if(audioCacheService != null) {
			int savedPosition = audioCacheService.getProgress(uri);
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPosition);
					this.setCurrentTimeText(TextFormat.formatTime(savedPosition));
				}
			}
		}
	}

	private void updateCacheStatus(String uri) {
		if(audioCacheService != null) {
			updateStatus(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * STOPPED and READY show an empty status. Every other state shows its label.
	 */
	private void updateStatus(CacheItem.CacheState cacheState) {
		if(this.statusTextView == null) {
			this.statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if(this.statusTextView != null) {
			if(cacheState == CacheItem.CacheState.STOPPED ||
					cacheState == CacheItem.CacheState.READY) {
				this.statusTextView.setText("");
			} else {
				this.statusTextView.setText(cacheState.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String text) {
		if(this.statusTextView == null) {
			this.statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if(this.statusTextView != null) {
			this.statusTextView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if(timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Applies the same download, cancel and delete rules as onPrepareOptionsMenu without the
	 * downloadsEnabled check. It rebuilds the menu once, and only if any item changed, and the
	 * rebuild runs onPrepareOptionsMenu again.
	 */
	private void updateDownloadMenu() {
		boolean menuChanged = false;
		if(this.audioCacheService != null && this.playlist != null) {
			String uri = getCurrentUri();

			AudioItem audioItem = this.playlist.getItem(trackIndex);
			boolean isPodcastFile = audioItem != null &&
					audioItem.isRemote();
			// Same candidate rule as onPrepareOptionsMenu: remote and not stored.
			boolean isCacheCandidate = isPodcastFile &&
					!this.audioCacheService.isStored(uri);
			if(this.downloadItem != null) {
				boolean itemVisibility = this.downloadItem.isVisible();
				boolean desiredVisibility = isCacheCandidate && canStartDownload(uri);
				if(itemVisibility != desiredVisibility) {
					this.downloadItem.setVisible(desiredVisibility);
					menuChanged = true;
				}
			}
			if(this.cancelDownloadItem != null) {
				boolean itemVisibility = this.cancelDownloadItem.isVisible();
				boolean desiredVisibility = isCacheCandidate && isDownloading(uri);
				if(itemVisibility != desiredVisibility) {
					this.cancelDownloadItem.setVisible(desiredVisibility);
					menuChanged = true;
				}
			}
			if(this.deleteItem != null) {
				boolean itemVisibility = this.deleteItem.isVisible();
				boolean desiredVisibility = isPodcastFile && this.audioCacheService.isStored(this.getCurrentUri());
				if(itemVisibility != desiredVisibility) {
					this.deleteItem.setVisible(desiredVisibility);
					menuChanged = true;
				}
			}
		} else {
			// Hide all three
			if(this.downloadItem != null) {
				if(this.downloadItem.isVisible()) {
					this.downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if(this.cancelDownloadItem != null) {
				if(this.cancelDownloadItem.isVisible()) {
					this.cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			if(this.deleteItem != null) {
				if(this.deleteItem.isVisible()) {
					this.deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}

		if(menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks the bar up afresh on each call. It takes position and length from the service when
	 * that service is prepared on this track, and otherwise the saved cache position. It then
	 * reinstalls the drag listener and sets the buttons.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null && this.audioService != null) {
			boolean isCurrent = false;
			if(this.playlist != null) {
				isCurrent = this.playlist.isSameSourceAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == trackIndex;
			}
			if(this.audioService.isPrepared() && isCurrent) {
				// getDuration is used for both the max and the total label, so they always agree.
				this.seekBar.setMax(this.audioService.getDuration());

				int progress = this.audioService.getCurrentPosition();
				if(progress > 0) {
					this.seekBar.setProgress(progress);
					setCurrentTimeText(TextFormat.formatTime(progress));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int length = this.audioService.getDuration();
				if(length > 0) {
					setTotalTimeText(TextFormat.formatTime(length));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the once-per-second progressUpdater loop while playing.
				if(this.audioService.isPlaying()) {
					// If the audio is currently playing, schedule a progress update
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				// With no cache service or item, only the progress is zeroed and the time label is
				// left as it is.
				if(audioCacheService != null && audioItem != null) {
					int savedPosition = audioCacheService.getProgress(audioItem.uri);
					if(savedPosition > 0) {
						this.seekBar.setProgress(savedPosition);
						setCurrentTimeText(TextFormat.formatTime(savedPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}
			// A drag seeks the player only when it is on this track, but the progress is always
			// saved. A later play then starts from it through getSeekPosition.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Seek and update the time display when the user drags the bar
					if(fromUser && Podcast29901_Episode.this.audioService != null) {
						boolean isCurrent = false;
						if(Podcast29901_Episode.this.playlist != null) {
							isCurrent = Podcast29901_Episode.this.playlist.isSameSourceAs(Podcast29901_Episode.this.audioService.getPlaylist()) && Podcast29901_Episode.this.audioService.currentTrackIndex == trackIndex;
						}
						if(isCurrent) {
							Podcast29901_Episode.this.audioService.seekTo(progress);
						}
						setCurrentTimeText(TextFormat.formatTime(progress));

						if(Podcast29901_Episode.this.audioCacheService != null) {
							Podcast29901_Episode.this.audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			boolean isPlaying = false;
			// Shows pause only if the service is playing this very track.
			if(this.audioService.isPlaying() && isCurrent) {
				isPlaying = true;
			}
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The container's click action matches, pausing
	 * while playing and playing otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;

		if(buttonsView != null) {
			buttonsView.setOnClickListener(listener);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the time view visible after stopping, so it does not stay hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if(timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reads the service state directly and applies the same state handling as the STATE_CHANGED
	 * broadcast handler. Does nothing when the service is unbound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			if(state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();

				cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
				updateStatus(cacheState);
			} else if(state == AudioService.PlaybackState.Paused) {
				startBlinking();

				cacheState = CacheItem.CacheState.PAUSED;
				updateStatus(cacheState);
			} else if(state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();

				cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
				updateStatus(cacheState);
			} else if(state == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						if(audioItem.isRemote()) {
							if(audioCacheService == null || !audioCacheService.isStored(audioItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				return;
			}
		}
	}

	/**
	 * Zeroes the bar and shows "0:00" without touching the stored progress.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryTextColor) {
		// A white swatch leaves the backgrounds as they are. The text colour is applied even in
		// that case.
		if(color != Color.WHITE) {
			this.toolbarColor = color;

			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout)this.findViewById(R.id.episode_header);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(primaryTextColor);
	}

	@Override
	protected void setContentView() {
		// Layout that holds the music_controls stub inflated in onCreate.
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen can be reached, using the "material"
		// key.
		return Podcast29901_Episode.parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}
}
