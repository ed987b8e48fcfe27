/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, status text,
 * and menus for downloading, deleting and sharing. On start it binds to a playback service and an
 * audio cache service and registers three local broadcast receivers; on stop it releases all of
 * them, so service references and receivers are live only between onStart and onStop. Player,
 * downloader and cache events arrive as broadcasts, and only events for the shown episode are
 * acted on, found by comparing a URI with getCurrentUrl(). They then funnel into shared helpers
 * such as showCacheStatus, updateCacheMenuItems and syncSeekBar. The playlist and
 * currentTrackIndex are the shared state most methods read, and the playlist may be swapped for
 * the playback service's own instance when the service connects. Playback starts through PLAY
 * intents carrying the track index, player type 2 and a seek position, and downloads go through
 * the cache service or a start intent when it isn't bound.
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

import com.mivorio.dev233649.app217592.AudioService.PlaybackState;
import com.mivorio.dev233649.app217592.CacheItem.CacheState;

import java.util.Date;

public class Podcast29900_Episode extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares it; in the shown code it is used only by
	 * isParentReachable, which asks it about the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Handles broadcasts from the cache service. LOADED is matched by cache file name. Every other
	 * action is ignored unless its URI extra equals getCurrentUrl(), so events for other episodes
	 * never change this screen. ERROR and STATUS_CHANGE carry that URI in the FILE extra; the
	 * others use FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
				// Only the two file names loaded in cacheServiceConnection and onStart count. A
				// null name, or a load of any other cache file, leaves the menu as it is.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat")
								|| fileName
										.equals("Podcast29900_cache.dat"))) {

					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				// The emptiness check comes first because getCurrentUrl() returns an empty string
				// when no track is shown, and an empty extra would otherwise match it.
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// The file is now stored, so the byte progress bar is hidden, the menu
						// items are recomputed against the new cache state, and the status label
						// switches to DOWNLOADED.
						hideDownloadProgress();
						updateCacheMenuItems();

						showCacheStatus(CacheState.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// Remember the playback position together with the new status
							int position;
							if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
								position = audioService.getCurrentPosition();
							} else {
								position = -1;
							}
							// Position is -1 unless the player is playing or pausing this track. In
							// that case only the status is written, so a previously stored playback
							// position is kept.
							if (position != -1) {
								// Example: if this episode is paused at 90000 ms, the cache
								// records DOWNLOADED together with progress 90000, so a later
								// restoreDownloadProgress can show that point again.
								audioCacheService.setStatusWithProgress(fromUri,
										position, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri,
										CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// The "deleted" text shows at once and is replaced 4.5 seconds later.
						// While bound, it becomes PLAYING or PAUSED from the player, and otherwise
						// the stored cache state. Unbound, it becomes the cache state alone.
						setStatusText(context
								.getString(R.string.status_deleted));
						if (handler != null) {
							// The runnable calls getCurrentUrl() again when it fires. If the user
							// moved to another episode in those 4.5 seconds, that episode's status
							// and menus are shown instead.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheState.PAUSED);
										} else if (audioCacheService != null) {
											showCacheStatus(audioCacheService
													.getStatus(getCurrentUrl()));
										}
									}

									else if (audioCacheService != null) {
										showCacheStatus(audioCacheService
												.getStatus(getCurrentUrl()));
									}

									updateCacheMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(
								Podcast29900_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						// A cancel from the cache service shows CANCELLED and recomputes the
						// menus. Unlike the downloader's CANCELLED, it does not hide the progress
						// bar here.
						showCacheStatus(CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMsg = intent
								.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
						// A non-empty message is shown through the error_message format string.
						// Without one, the generic ERROR label from showCacheStatus is used.
						if (errorMsg != null && errorMsg.length() > 0) {
							setStatusText(context.getString(
									R.string.error_message, errorMsg));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String status = intent
								.getStringExtra("com.mivorio.dev233649.app217592.extra.STATUS");
						if (status != null) {
							// valueOf throws IllegalArgumentException if the string is not the
							// name of a CacheState constant. Only a null status is filtered out
							// first.
							final CacheState newStatus = CacheState
									.valueOf(status);
							showCacheStatus(newStatus);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles player broadcasts. STATE_CHANGED drives the controls only when it comes from player
	 * type 2, its item matches the playlist's current item, and that index is the one on screen.
	 * Any other state change resets the seek bar to 0:00, shows Play and stops the blinking,
	 * because the player is then busy with something this screen isn't showing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 0);
				final PlaybackState currentState;

				AudioItem item = intent
						.getParcelableExtra("com.mivorio.dev233649.app217592.extra.CURRENT_ITEM");

				// Example: with currentTrackIndex 3, a Playing broadcast for playlist index 3
				// updates this screen. One for index 4 falls to the else branch, and the screen
				// shows Play at 0:00.
				if (playerType == 2
						&& playlist != null && item != null
						&& playlist.getCurrentIndex() == currentTrackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// stateString must name a PlaybackState constant. A null or unknown name makes
					// valueOf throw.
					currentState = PlaybackState.valueOf(stateString);

					showPlayingControls(currentState == PlaybackState.Playing);

					if (currentState == PlaybackState.Playing) {
						syncSeekBar();
						stopTimeBlink();
						// resolveCacheState lets a stored cache state, for example DOWNLOADED, win
						// over the plain PLAYING label. PLAYING shows only when the cache reports
						// NONE or isn't bound.
						showCacheStatus(resolveCacheState(getCurrentUrl(),
								CacheState.PLAYING));
					} else if (currentState == PlaybackState.Paused) {
						startTimeBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if (currentState == PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						showCacheStatus(resolveCacheState(getCurrentUrl(),
								CacheState.STOPPED));
					} else if (currentState == PlaybackState.Preparing) {
						// Buffering text appears only for a remote track with no stored copy. For
						// a stored or local track the previous status text stays.
						stopTimeBlink();
						if (playlist != null) {
							AudioItem track = playlist
									.getItem(currentTrackIndex);
							if (track != null) {
								if (track.isRemote()
										&& (audioCacheService == null || !audioCacheService
												.isStored(track.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					if (currentState == PlaybackState.Playing) {
						updateGotoTrackMenuItem();
					}
				} else {
					resetSeekBar();
					showPlayingControls(false);
					stopTimeBlink();
				}
			} else if ("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILE");
				// Positions for other files are dropped. Each accepted position is shown and also
				// saved in the cache service, which is where restoreDownloadProgress and
				// syncSeekBar read a resume point from later.
				if (isCurrentItem(file)) {
					int position = intent.getIntExtra(
							"com.mivorio.dev233649.app217592.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TextFormat.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED".equals(action)) {
				int current = intent.getIntExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX",
						-1);

				// When the player advances to the track already on screen, nothing is redrawn.
				if (current != currentTrackIndex) {
					showTrack(current);
				}
			} else if ("com.mivorio.dev233649.app217592.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown only while the playback service is bound. The broadcast
				// is not checked against the shown track.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Follows byte-level download progress for the shown episode. PROGRESS updates the text and
	 * bar, while CANCELLED and ERROR hide the bar. Each handled case ends by recomputing the cache
	 * menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						long progress = intent.getLongExtra(
								"com.mivorio.dev233649.app217592.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
								"com.mivorio.dev233649.app217592.extra.TOTAL_BYTES", 0);

						// With a known total, the status reads "x of y" and the bar is scaled.
						// With a total of 0 or less, only the byte count is shown and the bar is
						// left alone.
						if (total > 0) {
							setStatusText(TextFormat.formatDownloadProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							// The byte counts are longs while ProgressBar takes ints, so both go
							// through the same toProgressUnits conversion before setMax and
							// setProgress.
							int progressUnits = TextFormat
									.toProgressUnits(progress);
							int totalUnits = TextFormat.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(progressUnits);
								// The bar hides itself once progress reaches the total. The last
								// progress broadcast removes it without waiting for the cache's
								// DOWNLOADED event.
								if (progressUnits >= totalUnits) {
									downloadProgress.setVisibility(View.GONE);
								} else {
									downloadProgress
											.setVisibility(View.VISIBLE);
								}
							}
						} else {
							setStatusText(TextFormat.formatDownloadSize(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						showCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUrl())) {
						String errorMsg = intent
								.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
						if (errorMsg != null && errorMsg.length() > 0) {
							setStatusText(context.getString(
									R.string.error_message, errorMsg));
						} else {
							showCacheStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Bound to the pause button and, while playing, to the buttons container through
	 * showPlayingControls.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays the shown track in the default play mode read from preferences in onStart, then logs a
	 * play event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast29900");
		}
	}

	/**
	 * Static, so one switch covers every instance. When false, the context menu offers no download
	 * entries, and onPrepareOptionsMenu hides Download, Cancel and Delete.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Component index of the podcast source. It is looked up in onCreate while still -1 and used
	 * to name the podcast in the show-track analytics event.
	 */
	int sourceId = -1;
	/**
	 * Index into playlist of the episode on screen, -1 until showTrack accepts one. It is saved
	 * under "Track" across recreation, and getCurrentUrl() and most state checks derive from it.
	 */
	private int currentTrackIndex = -1;
	/**
	 * Colour used to tint the icons and texts. applyControlColor replaces it.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int toolbarColor;
	private boolean shareEnabled = true;
	/**
	 * Mode used by Play. It is replaced from preferences on every onStart. Only STREAM streams an
	 * unstored remote track; other modes download it first.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	private TextView timeCurrentText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private AudioService audioService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set only while bound, and cleared in onStop and in onServiceDisconnected. Every use has to
	 * allow for null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * May be handed to the playback service, or replaced by the service's own instance when both
	 * come from the same source. Index comparisons between the two then refer to the same list.
	 */
	private Playlist playlist;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * serviceConnected and cacheBound record a live connection. The BindRequested flags record
	 * that bindService was called, so onStart binds at most once and onStop unbinds even if the
	 * connection never arrived.
	 */
	private boolean serviceConnected;
	private boolean playerBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists. Every updater checks for that.
	 */
	private MenuItem gotoTrackMenuItem;

	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * When the service connects, the playlist is reconciled with the service. If the service has
	 * none, it takes ours. If both come from the same source, we adopt the service's instance. If
	 * the service's list is from elsewhere, it is replaced only when it isn't preparing, playing
	 * or paused, so other audio already in progress keeps going.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The binder's reference can be empty. The connection is then left unmarked and
			// nothing is synced.
			if (audioService == null) {
				return;
			}
			serviceConnected = true;
			syncSeekBar();

			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this activity puts in every PLAY intent and
					// requires in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				} else if (playlist.isSameSourceAs(serviceList)) {
					playlist = serviceList;
				} else {
					if (serviceList.state != PlaybackState.Preparing
							&& serviceList.state != PlaybackState.Playing
							&& serviceList.state != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// If the service is paused on exactly the shown episode, the time display starts
				// blinking, as a Paused broadcast would do.
				if (audioService != null) {
					if (playlist
							.getCurrentIndex() == currentTrackIndex && audioService
							.getPlaybackState() == PlaybackState.Paused) {
						AudioItem currentItem = playlist
								.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isSameAs(audioService
									.getCurrentItem())) {
								startTimeBlink();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only if
				// it is non-empty, played as type 2, and recorded as coming from this activity. It
				// then shows the track the service is on.
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null) {
					if (serviceList.size() > 0
							&& audioService.playerType == 2) {
						String epClassName = getClass().getName();

						// Either the full class name equals the recorded one, or it contains the
						// recorded activityName.
						if (epClassName.equals(serviceList.activityClassName) || epClassName.contains(serviceList.activityName)) {
							playlist = serviceList;
							showTrack(playlist
									.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Loads the cache index, then shows the stored status of the displayed episode. The saved
	 * position goes into the seek bar only when the player isn't on this playlist and track;
	 * otherwise the live position the player reports is left in place.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Set before the null check, so onStop still unbinds even when the reference came back
			// empty.
			cacheBound = true;

			if (audioCacheService != null) {
				// The general cache file is set first, then this podcast's file is merged into it.
				// The cache receiver reacts to loads of exactly these two names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast29900_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateStatus(item.uri);

						boolean playlistPlaying = false;
						if (audioService != null) {
							playlistPlaying = playlist.isSameSourceAs(audioService
									.getPlaylist())
									&& audioService.currentTrackIndex == currentTrackIndex;
						}
						if (!playlistPlaying) {
							restoreDownloadProgress(item.uri);
						}
					}
					// Runs whenever a playlist exists, even if no item is at currentTrackIndex.
					// The menus are then hidden or shown for an empty URL.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run toggles the current-time text between visible and invisible. startTimeBlink runs it
	 * while paused, and stopTimeBlink forces the text visible again.
	 */
	private BlinkRunnable timeBlinker = new BlinkRunnable(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(timeBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Flipped on every blink step; its starting value only decides whether the first step shows or
	 * hides the text.
	 */
	private boolean timeBlinkOn;

	/**
	 * Ids for the entries onCreateContextMenu may add and onContextItemSelected handles. Each must
	 * be distinct from the others.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE = 19;

	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY_DEFAULT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;

	/**
	 * Polls the player once a second. It writes the seek bar only when the service is on this
	 * playlist and track. It reschedules itself whenever the service is playing anything, and it
	 * stops once playback pauses or stops, or once the seek bar is gone.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					boolean playlistPlaying;
					if (playlist != null) {
						playlistPlaying = playlist.isSameSourceAs(audioService
								.getPlaylist());
					} else {
						playlistPlaying = false;
					}
					boolean currentTrackPlaying = playlistPlaying
							&& audioService.currentTrackIndex == currentTrackIndex;

					if (currentTrackPlaying) {
						int pos = audioService.getCurrentPosition();
						// A position of 0 or less shows 0:00.
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TextFormat.formatTime(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity, so the delayed runnable posted from the DELETED branch runs on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looks the view up lazily. onStop clears seekBar, so the next use finds it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Example: a track stored in the cache returns DOWNLOADED even while it plays. An unknown
	 * track gives NONE, so the fallback the caller passed is returned.
	 */
	private CacheState resolveCacheState(String url, CacheState fallback) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}

		if (status != CacheState.NONE) {
			return status;
		}

		return fallback;
	}

	/**
	 * White means no swatch colour. In that case the tint comes from the toolbar theme's text
	 * colour, and if no toolbar theme attribute resolves, the previous controlColor stays. The
	 * tint is applied to the play and pause icons and to the current-time, status, total-time,
	 * track and date texts.
	 */
	private void applyControlColor(int color) {
		if (color == Color.WHITE) {
			int themeId = ThemeUtils2.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils2.getTextColor(ThemeUtils2
						.createTheme(this, themeId));
			}
		} else {
			controlColor = color;
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(controlColor);
		}

		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(controlColor);
		}

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(controlColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(controlColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(controlColor);
		}
	}

	/**
	 * The service is started, not only bound, so playback continues after onStop unbinds. If
	 * already connected, onServiceConnected will not fire again, so the seek bar is resynced here
	 * instead.
	 */
	private void startPlaybackService(Intent playIntent) {
		startService(playIntent);

		if (!serviceConnected) {
			playerBindRequested = true;
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			syncSeekBar();
		}
	}

	/**
	 * Stops several branches of onCreateContextMenu from adding the same entry twice. Every entry
	 * uses group 0 and order 0, so entries appear in the order they are added.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label. Every other state shows the
	 * label CacheState gives for this context.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED
					|| status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Local files and assets play directly. Remote tracks need the cache service: a stored copy is
	 * played from the cache, STREAM mode streams, and any other mode starts a download that plays
	 * when stored. An invalid index, a missing track, or a track that is neither local nor
	 * remote does nothing.
	 */
	private void playWithMode(PlayMode mode) {
		// Needs a playlist and a valid currentTrackIndex; otherwise nothing happens, not even an
		// error message.
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
			return;
		}

		// The service gets this playlist and type 2 before any intent is sent, so the TRACK_INDEX
		// in the PLAY intent points into this list, and auto-advance continues through it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoAdvance(true);
		}

		AudioItem track = playlist.getItem(currentTrackIndex);
		if (track == null) {
			return;
		}

		if (track.isLocalFile() || track.isAsset()) {
			Intent playIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY",
					null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", currentTrackIndex);
			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
			// The seek bar value, which may be a restored resume point, becomes the start position
			// and is written to the cache. Example: a bar at 125000 starts playback at 125000 ms.
			int position = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(track.uri, position);
			}
			showCacheStatus(CacheState.PLAYING);
			startPlaybackService(playIntent);
		} else if (!track.isResource() && track.isRemote()) {
			// A remote track needs the cache service to tell whether a stored copy exists. Without
			// it, only an error toast is shown.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			} else if (audioCacheService.isStored(track.uri)) {
				Intent playIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", position);
				audioCacheService.setProgress(track.uri, position);
				// STREAMING is chosen only when the service is already on this item and streaming
				// it. Otherwise the label is PLAYING.
				showCacheStatus(audioService != null
						&& isCurrentItem(audioService.getCurrentItem().uri)
						&& audioService.isStreaming() ? CacheState.STREAMING
						: CacheState.PLAYING);
				startPlaybackService(playIntent);
			} else if (mode == PlayMode.STREAM) {
				Intent playIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", currentTrackIndex);
				playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", position);
				audioCacheService.setProgress(track.uri, position);
				// The reverse choice: PLAYING when the service is already on this item from a
				// local file, otherwise STREAMING.
				showCacheStatus(audioService != null
						&& isCurrentItem(audioService.getCurrentItem().uri)
						&& audioService.isPlayingLocalFile() ? CacheState.PLAYING
						: CacheState.STREAMING);
				startPlaybackService(playIntent);
			} else if (isDownloadable(track.uri)) {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					if (NetworkState.isExternalStorageAvailable()) {
						audioCacheService.setProgress(track.uri, getSeekPosition());
						// The pending intent plays this track once it is stored. A new request
						// code from IdGenerator keeps it distinct from earlier pending intents. A
						// false return means the download couldn't be started.
						if (!audioCacheService.startDownload(url, false, true, Podcast29900.buildPlayPendingIntent(this, playlist, currentTrackIndex, track.title, IdGenerator.next()))) {
							Toast.makeText(this, R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play or pause. It also points the click of the shared buttons container
	 * at the matching action, so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void showPlayingControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			if (isPlaying) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An unbound cache service means not downloadable. Example: CANCELLED or ERROR returns true,
	 * so a failed or cancelled download can be started again.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(uri);
			return status != CacheState.QUEUED
					&& status != CacheState.DOWNLOADING
					&& status != CacheState.DOWNLOADED
					&& status != CacheState.PLAYING;
		}

		return false;
	}

	/**
	 * Accepts an index only if the playlist has an item there. Otherwise currentTrackIndex and the
	 * screen stay as they were. It fills the text views, shows the stored status and saved
	 * position, sets the total time, refreshes the menus and player controls, and logs the view.
	 */
	private void showTrack(int current) {
		String trackTitle = null;
		String trackDate = null;
		String trackDesc = null;

		if (playlist == null) {
			return;
		}

		AudioItem track = playlist.getItem(current);

		if (track == null) {
			return;
		}

		currentTrackIndex = current;

		trackTitle = track.title;
		trackDesc = track.description;

		// A date that parses is shown relative to now, with abbreviations. An unparsable string is
		// shown as it is, and an empty one hides the date view.
		if (track.pubDate != null && track.pubDate.length() > 0) {
			Date pubDate = DateParser.parse(track.pubDate);
			Date now = new Date();
			if (pubDate != null) {
				trackDate = DateUtils.getRelativeTimeSpanString(
						pubDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				trackDate = track.pubDate;
			}

		} else {
			trackDate = "";
		}

		String artist = track.artist;

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackTitle);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (currentTrackIndex != -1 && playlist != null) {
			// Example: index 0 in a 12-item playlist fills x_of_y with 1 and 12.
			String trackNumberStatus = getString(R.string.x_of_y,
					currentTrackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackNumberStatus);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (trackDate != null && trackDate.length() > 0) {
			if (textView != null) {
				textView.setText(trackDate);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description shows the no_description text. An empty one is shown as empty.
			textView.setText(trackDesc == null ? getString(R.string.no_description) : trackDesc);
		}

		textView = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = (TextView) findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		updateStatus(track.uri);

		CacheState cacheStatus = getCacheState(track.uri);

		// The byte progress bar stays only while the new track is still downloading. The saved
		// playback position is then restored into the seek bar.
		if (cacheStatus != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		restoreDownloadProgress(track.uri);

		// duration is in seconds while the seek bar works in milliseconds. Example: 1800 gives a
		// max of 1800000. With no duration, the previous total text and max remain.
		if (track.duration > 0) {
			setTotalTime(TextFormat.formatSeconds(track.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(track.duration * 1000);
			}
		}

		updateGotoTrackMenuItem();
		updateCacheMenuItems();

		// Runs last, so a live PLAYING or PAUSED state from the player overrides the stored cache
		// status shown above.
		updatePlaybackState();
		getActivityTitleForAnalytics();
		Analytics
				.logEvent("Podcast ("
						+ ThemeUtils.getShareName(this, sourceId)
						+ ")",
						"Show Track", trackTitle);
	}

	/**
	 * True when the service holds a playlist from the same source, whether or not it is on this
	 * track or playing at all.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameSourceAs(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(uri);
			return status == CacheState.DOWNLOADING;
		}

		return false;
	}

	/**
	 * Compares with the playlist's own current index, not with the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null
				&& playlist.getCurrentIndex() == currentTrackIndex;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(uri);
			return status == CacheState.QUEUED
					|| status == CacheState.DOWNLOADING;
		}

		return false;
	}

	/**
	 * Checks only that the service is on this playlist and track. Whether audio is actually
	 * playing or paused is left to callers.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameSourceAs(audioService
						.getPlaylist())
				&& audioService.currentTrackIndex == currentTrackIndex;
	}

	/**
	 * Null or empty names never match, even though getCurrentUrl() can return an empty string.
	 */
	private boolean isCurrentItem(String fileName) {
		if (fileName != null && fileName.length() > 0
				&& fileName.equals(getCurrentUrl())) {
			return true;
		}

		return false;
	}

	private CacheState getCacheState(String uri) {
		CacheState cacheStatus = CacheState.NONE;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(uri);
		}
		return cacheStatus;
	}

	/**
	 * Acts only when the service is on the shown track. PAUSED is written to the cache before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean currentTrackPlaying = playlist != null
					&& playlist.isSameSourceAs(audioService
							.getPlaylist())
					&& audioService.currentTrackIndex == currentTrackIndex;
			if (currentTrackPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUrl(),
							CacheState.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Returns 0 when the seek bar can't be found, which makes playback start from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at currentTrackIndex.
	 */
	private String getCurrentUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem currentItem = playlist
					.getItem(currentTrackIndex);
			if (currentItem != null) {
				url = currentItem.uri;
			}
		}
		return url;
	}

	private void updateStatus(String url) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(url));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the saved playback position, not download bytes. A stored value of 0 leaves the
	 * seek bar and time text untouched.
	 */
	private void restoreDownloadProgress(String url) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(url);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TextFormat.formatTime(progress));
			}
		}
	}

	/**
	 * Visible only while the service holds this playlist and the playlist's current index differs
	 * from the shown track. The menu is invalidated only when the visibility changes.
	 */
	private void updateGotoTrackMenuItem() {
		if (gotoTrackMenuItem != null) {
			boolean showGotoTrack = gotoTrackMenuItem.isVisible();
			boolean enableGotoTrack = false;
			if (audioService != null && currentTrackIndex != -1) {
				if (isPlaylistPlaying()) {
					enableGotoTrack = !isCurrentTrack();
				}
			}

			if (showGotoTrack != enableGotoTrack) {
				gotoTrackMenuItem.setVisible(enableGotoTrack);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Download shows for an unstored remote track that isDownloadable allows, Cancel only while
	 * DOWNLOADING, and Delete for a stored remote track. Without the cache service or a playlist,
	 * all three hide. The menu is invalidated once at the end, and only if some visibility
	 * changed.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;

		if (audioCacheService != null && playlist != null) {
			final String url = getCurrentUrl();
			boolean downloadable = false;
			final AudioItem track = playlist.getItem(
					currentTrackIndex);
			if (track != null) {
				downloadable = track.isRemote()
						&& !audioCacheService.isStored(url);
			}

			boolean actualState;

			if (downloadMenuItem != null) {
				actualState = downloadMenuItem.isVisible();
				boolean state = downloadable && isDownloadable(url);
				if (actualState != state) {
					downloadMenuItem.setVisible(state);
					changed = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				actualState = cancelDownloadMenuItem.isVisible();
				boolean state = downloadable && isDownloading(url);
				if (actualState != state) {
					cancelDownloadMenuItem.setVisible(state);
					changed = true;
				}
			}

			if (deleteMenuItem != null) {
				actualState = deleteMenuItem.isVisible();
				boolean state = track != null && track.isRemote()
						&& audioCacheService.isStored(getCurrentUrl());
				if (actualState != state) {
					deleteMenuItem.setVisible(state);
					changed = true;
				}
			}
		} else {
			if (downloadMenuItem != null) {
				if (downloadMenuItem.isVisible()) {
					downloadMenuItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				if (cancelDownloadMenuItem.isVisible()) {
					cancelDownloadMenuItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteMenuItem != null) {
				if (deleteMenuItem.isVisible()) {
					deleteMenuItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Uses the same state mapping as the STATE_CHANGED branch of AudioServiceReceiver, but reads
	 * the state directly from the bound service. It does nothing when the service isn't bound.
	 */
	private void updatePlaybackState() {
		CacheState overallState = null;
		if (audioService != null) {
			showPlayingControls(audioService.isPlaying());

			PlaybackState currentState = audioService
					.getPlaybackState();
			if (currentState == PlaybackState.Playing) {
				syncSeekBar();
				stopTimeBlink();
				overallState = resolveCacheState(getCurrentUrl(),
						CacheState.PLAYING);
			} else if (currentState == PlaybackState.Paused) {
				startTimeBlink();
				overallState = CacheState.PAUSED;
			} else if (currentState == PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				overallState = resolveCacheState(getCurrentUrl(),
						CacheState.STOPPED);
			} else if (currentState == PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem track = playlist.getItem(currentTrackIndex);
					if (track != null) {
						if (track.isRemote()
								&& (audioCacheService == null || !audioCacheService
										.isStored(track.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
			// Preparing leaves overallState null, so only the buffering text, if any, is shown.
			if (overallState != null) {
				showCacheStatus(overallState);
			}
		}
	}

	/**
	 * Used on Stopped and on foreign state changes, so the seek bar and time text both go back to
	 * the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Find the service and update the seekbar to reflect playback position
	private void syncSeekBar() {
		// Always looks the view up again rather than reusing the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrackPlaying = playlist != null
					&& playlist.isSameSourceAs(audioService
							.getPlaylist())
					&& audioService.currentTrackIndex == currentTrackIndex;

			// When the player is prepared on this track, max, position and total come from the
			// live player, and the poller starts if playing. Otherwise the cache's saved position
			// is shown, or 0 without one.
			if (audioService.isPrepared() && currentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				String curTime = "0:00";
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					curTime = TextFormat.formatTime(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(curTime);
				int total = audioService.getDuration();
				String totalTime = "0:00";
				if (total > 0) {
					totalTime = TextFormat.formatTime(total);
				}
				setTotalTime(totalTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				String url = "";
				AudioItem item = null;
				int progress = 0;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				if (audioCacheService != null && item != null) {
					url = item.uri;
					progress = audioCacheService.getProgress(url);
					String time = "0:00";
					if (progress > 0) {
						seekBar.setProgress(progress);
						time = TextFormat.formatTime(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the player only when it is on this track. The time text and saved
			// cache position update either way, so the next Play starts from the dragged point
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean currentTrackPlaying = playlist != null
								&& playlist.isSameSourceAs(audioService
										.getPlaylist())
								&& audioService.currentTrackIndex == currentTrackIndex;
						if (currentTrackPlaying) {
							audioService.seekTo(progress);
						}

						String text = TextFormat.formatTime(progress);
						setCurrentTime(text);

						if (audioCacheService != null) {
							audioCacheService
									.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			});

			// Pause shows only when the player is on this track and actually playing.
			boolean playlistPlaying = audioService.isPlaying()
					&& currentTrackPlaying;
			showPlayingControls(playlistPlaying);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Stops blinking and leaves the current time visible
	private void stopTimeBlink() {
		// Does nothing until setCurrentTime has looked up the time view.
		if (timeBlinker != null && timeCurrentText != null) {
			timeBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast29900_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Cache actions go to the bound cache service, or without a binding fall back to start intents
	 * carrying the current URI. Every handled id returns true; other ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem currentItem = playlist
						.getItem(currentTrackIndex);
				if (currentItem != null) {
					int requestCode = IdGenerator.next();
					// Both paths use the same pending intent: the bound service's startDownload
					// with autoplay, or a DOWNLOAD start intent with AUTOPLAY true and the intent
					// in AUTOPLAY_INTENT.
					PendingIntent autoPlayIntent = Podcast29900.buildPlayPendingIntent(this, playlist, currentTrackIndex, currentItem.title,
							requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUrl(),
								false, true, autoPlayIntent);
					} else {
						intent = new Intent(
								"com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev233649.app217592.extra.FROM_URI",
								getCurrentUrl());
						intent.putExtra(
								"com.mivorio.dev233649.app217592.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
						startService(intent);
					}

					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast Episode", "Play", "Podcast29900");
				}
			}

			break;

		case CONTEXT_MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI",
						getCurrentUrl());
				intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancel needs the bound service. With no binding there is no start-intent fallback,
			// and nothing happens.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			break;

		case CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUrl());
			} else {
				intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI",
						getCurrentUrl());
				startService(intent);
			}
			break;

		case CONTEXT_MENU_STREAM:
			playWithMode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast29900");
			break;

		case CONTEXT_MENU_PLAY_DEFAULT:
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast29900");
			break;

		case CONTEXT_MENU_PAUSE:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;

		case CONTEXT_MENU_STOP:
			// Stops whenever the service holds this playlist, even when it is on a different
			// track.
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev233649.app217592.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case CONTEXT_MENU_REWIND:
			if (isPlaylistPlaying()) {
				// Seeks the service to 0 even if it is on another track of this playlist. The
				// saved progress reset targets the playlist's current item, and the seek bar is
				// zeroed only when that item is the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						audioCacheService.setProgress(track.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast29900_activity_title);

		// The controls stub is inflated first, so the play, pause and buttons lookups below can
		// find the views it adds.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);

			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons container opens the menu built in
			// onCreateContextMenu.
			this.registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}

		// The index names this source in the show-track analytics event.
		if (sourceId == -1) {
			sourceId = ThemeUtils.getComponentIndex(this, "com.mivorio.dev233649.app217592.Podcast29900");
		}

		// The saved index stays in currentTrackIndex, and onStart shows it once the playlist has
		// been fetched.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {

			Intent launchIntent = getIntent();

			if (launchIntent != null) {
				int trackIndex = launchIntent.getIntExtra(
						"TRACK_INDEX", -1);

				playlist = Podcast29900_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White here selects the toolbar theme's text colour as the starting tint, until
		// onToolbarSwatchReady supplies one.
		applyControlColor(Color.WHITE);
	}

	/**
	 * Built from scratch each time from the current cache and player state. Nothing is added
	 * unless the cache service is bound and a playlist exists. An unstored remote track offers
	 * download, cancel, stream, pause and stop as their states allow; any other track offers play,
	 * pause and stop. Rewind appears whenever the seek bar is past 0, and Delete whenever the file
	 * is stored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(currentTrackIndex);

			if (currentItem != null && currentItem.isRemote()
					&& !audioCacheService.isStored(getCurrentUrl())) {

				if (downloadEnabled) {
					if (isDownloadable(getCurrentUrl())) {
						addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
								R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD,
								R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				boolean streamingOK = false;
				String uri = getCurrentUrl();
				if (audioCacheService != null) {
					CacheState status = audioCacheService.getStatus(uri);
					// Example: NONE, QUEUED or CANCELLED allow streaming. A track already
					// streaming, downloading, downloaded, playing or paused does not.
					streamingOK = (status != CacheState.STREAMING
							&& status != CacheState.DOWNLOADING
							&& status != CacheState.DOWNLOADED
							&& status != CacheState.PLAYING && status != CacheState.PAUSED);
				}
				if (streamingOK) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM,
							R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
				}

			} else if (audioService == null) {
				if (!isPlayingCurrentTrack()
						|| !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY_DEFAULT,
							R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack()
						|| !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY_DEFAULT,
							R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
				}
			}

			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND,
							R.string.audio_context_menu_rewind);
				}
			}

			if (audioCacheService.isStored(getCurrentUrl())) {
				addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
			}

		}
	}

	/**
	 * Keeps references to the four items other methods toggle. Share is pinned to the action bar
	 * with its icon when sharing is on, and removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses this instance for a new request. The manager's current playlist replaces ours when
	 * present. A missing TRACK_INDEX, or -1, keeps the shown track.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist current = Podcast29900_PlaylistManager.getCurrentPlaylist();
			if (current != null) {
				playlist = current;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX",
					-1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		Intent serviceIntent;

		switch (item.getItemId()) {
		case R.id.share:
			// Builds "title (artist, album, date) url" from whichever parts exist, and a date that
			// doesn't parse is dropped. Without a track at the index the text is empty; without a
			// playlist the activity title is used with no URL.
			String shareUrl = "";
			String shareTitle = getTitle().toString();

			if (playlist != null) {
				AudioItem track;
				track = playlist.getItem(currentTrackIndex);
				if (track != null) {
					shareUrl = track.uri;
					shareTitle = track.title;
					boolean hasArtist = track.artist != null
							&& track.artist.length() > 0;
					boolean hasAlbum = track.album != null
							&& track.album.length() > 0;
					boolean hasDate = track.pubDate != null
							&& track.pubDate.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						shareTitle += " (";
						Date pubDate;

						if (hasArtist) {
							shareTitle += track.artist;
							if (hasAlbum) {
								shareTitle += ", " + track.album;
							}
							if (hasDate) {
								pubDate = DateParser
										.parse(track.pubDate);
								if (pubDate != null) {
									shareTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															pubDate.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							shareTitle += track.album;
							if (hasDate) {
								pubDate = DateParser
										.parse(track.pubDate);
								if (pubDate != null) {
									shareTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															pubDate.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							pubDate = DateParser
									.parse(track.pubDate);
							if (pubDate != null) {
								shareTitle += DateUtils.formatDateTime(this,
										pubDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						shareTitle += ")";
					}

					shareTitle += " ";
					shareTitle += shareUrl;
				} else {
					shareTitle = "";
				}
			}

			// Only share and preferences set intent, so only they start an activity after the
			// switch.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareTitle));

			break;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUrl());
			} else {
				serviceIntent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI",
						getCurrentUrl());
				startService(serviceIntent);
			}
			break;

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;

		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						audioCacheService.setProgress(track.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				// -1 from getCurrentIndex means the playlist has no current track, so a toast is
				// shown instead.
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.stop:
			if (isPlaylistPlaying()) {
				serviceIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			break;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false);
			} else {
				serviceIntent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI",
						getCurrentUrl());
				serviceIntent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			break;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		if (intent != null) {
			startActivity(intent);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility every time the menu is prepared. Here Cancel also shows while QUEUED,
	 * and go-to-current needs the service on this playlist with a current index that is set and
	 * isn't the shown one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSameSourceAs(audioService
						.getPlaylist());
				int track = playlist.getCurrentIndex();
				gotoTrackMenuItem.setVisible(playlistPlaying && track != -1
						&& track != currentTrackIndex);
			} else {
				gotoTrackMenuItem.setVisible(false);
			}
		}

		if (downloadEnabled) {
			if (audioCacheService != null && playlist != null) {
				final String url = getCurrentUrl();
				boolean downloadable = false;
				AudioItem track = playlist
						.getItem(currentTrackIndex);
				if (track != null) {
					downloadable = track.isRemote()
							&& !audioCacheService.isStored(url);
				}

				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(downloadable
							&& isDownloadable(url));
				}
				if (cancelDownloadMenuItem != null) {
					cancelDownloadMenuItem.setVisible(downloadable
							&& isQueuedOrDownloading(url));
				}
				if (deleteMenuItem != null) {
					deleteMenuItem.setVisible(track != null && track.isRemote()
							&& audioCacheService.isStored(getCurrentUrl()));
				}
			} else {
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(false);
				}
				if (cancelDownloadMenuItem != null) {
					cancelDownloadMenuItem.setVisible(false);
				}
				if (deleteMenuItem != null) {
					deleteMenuItem.setVisible(false);
				}
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, with the index as the saved value.
		outState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Fetches the playlist if needed and shows the track, then reads the play mode. It then binds
	 * each service at most once per start and stop cycle and registers the three receivers. A
	 * receiver is created only when its field is null, matching the nulling in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast29900_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex = -1;
			if (currentTrackIndex != -1) {
				trackIndex = currentTrackIndex;
				showTrack(trackIndex);
			} else {
				Intent launchIntent = getIntent();

				if (launchIntent != null) {
					trackIndex = launchIntent.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent binds with player type 2 and only creates the service. Unlike
		// startPlaybackService, it does not start it as a running service.
		if (!serviceConnected && !playerBindRequested) {
			playerBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE",
					2);
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);

			bindService(cacheServiceIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast29900_cache.dat");
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev233649.app217592.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev233649.app217592.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						filter);
			}
		}

		// Does work only if the playback service is still bound; otherwise onServiceConnected
		// calls it once the connection arrives.
		syncSeekBar();
	}

	/**
	 * Saves the cache before dropping its reference. It unbinds every connection that was
	 * requested or made, unregisters the receivers, and forgets the status and seek-bar views so
	 * the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceConnected || playerBindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			playerBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	/**
	 * A white swatch is treated as no colour: the backgrounds stay as they are, and
	 * applyControlColor falls back to the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int toolbarTitleColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}
		applyControlColor(toolbarTitleColor);
	}

	/**
	 * Supplies the layout the base activity inflates, which holds the ViewStub that onCreate fills
	 * with the episode controls.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
