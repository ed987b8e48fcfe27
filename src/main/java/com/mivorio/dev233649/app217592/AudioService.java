/*
 * Service that owns one MediaPlayer and the current Playlist. Start commands select a track; play
 * builds a fresh player, chooses a cached file, stream, asset, raw resource or file path, and
 * prepares asynchronously, while onPrepared, onCompletion and onError drive setState. Every state
 * change is mirrored into the playlist and, for remote tracks, into the audio cache map under
 * audio_cache.dat, toggles the foreground notification and is broadcast locally. When a play
 * request names another playlist, the request is parked until notifyPlaylistLoaded or
 * notifyPlaylistExpanded hands the matching playlist in on the main thread.
 */
package com.mivorio.dev233649.app217592;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions and bound by the player screens; tells them what happens through local
 * broadcasts. In the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.mivorio.dev233649.app217592.";
    private static final String ACTION = PREFIX + "audio.action.";
    /**
     * While playing, the position is broadcast and saved every three seconds.
     */
    private static final int POSITION_INTERVAL_MS = 3000;
    /**
     * Lets the static playlist callbacks reach the running service; cleared only by the instance
     * that set it.
     */
    private static AudioService instance;

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Taken from play requests and echoed in state broadcasts so receivers know which player
     * screen asked.
     */
    public int playerType;
    /**
     * -1 means no track has been played yet.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * True only when the current track plays straight from its uri over the network.
     */
    private boolean streaming;
    private boolean playingLocalFile;
    private boolean autoAdvance = true;
    private boolean cacheEnabled = true;
    /**
     * Shared by a parked play request and a seek asked for before preparation; play overwrites it,
     * onPrepared consumes it.
     */
    private int pendingSeek;
    /**
     * Non-null while a play request waits for this playlist to be delivered.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Posts to the main thread so the ticker and playlist delivery run on the same thread as the
     * player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself only while Playing, so any other state ends the loop at its next run.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action does nothing; START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREVIOUS act only when the playlist allows the move; otherwise the current
            // playback is left as it is.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        int seek = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist than the one held (e.g. a cold start after a download): have it
            // loaded, then play when notifyPlaylistLoaded hands it over.
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeek = seek;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
                // Returns whether or not sending worked; playback waits for adopt. Without a load
                // intent, the request falls through and plays from the held playlist.
                return;
            }
        }
        // Same track and already prepared: resume the existing player instead of rebuilding it.
        if (player != null && index == currentTrackIndex && playlist != null && playlist.isCurrentIndex(index)
                && (playbackState == PlaybackState.Paused || playbackState == PlaybackState.Playing)) {
            // Seeks only when the extra is present, since the default of 0 would rewind a plain
            // resume.
            if (intent.hasExtra(PREFIX + "extra.SEEK_TO")) {
                player.seekTo(seek);
            }
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        play(index, seek);
    }

    /**
     * Runs on the main thread and acts only if a service is alive and still waiting for this
     * playlist's id, so stale or unrequested deliveries are ignored.
     */
    private static void adopt(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // The parked index and seek are replayed; pendingSeek is set again inside play
                    // and used once preparation finishes.
                    service.play(service.pendingTrackIndex, service.pendingSeek);
                }
            }
        });
    }

    /**
     * Loading and expanding lead to the same handover.
     */
    public static void notifyPlaylistLoaded(Playlist playlist) {
        adopt(playlist);
    }

    public static void notifyPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * An index with no item broadcasts an error and leaves the current player untouched.
     */
    private void play(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // The old player is released first so two players never run at once and its callbacks are
        // filtered out by the mp != player checks.
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        pendingSeek = seek;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcastPosition();
            }
        });
        streaming = false;
        playingLocalFile = false;
        try {
            // Live streams always stream, since cachedPath refuses them; other remote tracks
            // prefer a stored copy.
            if (item.isRemote() || item.trackType.isLiveStream()) {
                String path = cachedPath(item);
                if (path != null) {
                    player.setDataSource(path);
                    playingLocalFile = true;
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            } else if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Asset uris are relative to the playlist's audio folder when it has one.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference to the data once setDataSource returns, so
                // the descriptor can be closed here.
                fd.close();
            } else if (item.isResource()) {
                // The uri is a raw resource name; an unknown name gives id 0 and the open throws a
                // RuntimeException, caught below.
                AssetFileDescriptor fd = getResources().openRawResourceFd(getResources().getIdentifier(item.uri, "raw", getPackageName()));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
                playingLocalFile = true;
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.toString());
            return;
        }
        Intent trackChanged = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastNowPlaying();
        // Preparing is set before prepareAsync so onPrepared always finds it; this state leaves
        // the foreground notification as it was.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /** The stored file of a remote item in the audio cache, null when it is not stored. */
    private String cachedPath(AudioItem item) {
        // A disabled cache or a live stream never uses a stored file.
        if (!cacheEnabled || item.trackType.isLiveStream()) {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isStored(item.uri)) {
            String path = map.getFilePath(item.uri);
            // A stored entry is trusted only if its file still exists on disk.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Only positive offsets seek; 0 starts from the beginning anyway.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        AudioItem item = getCurrentItem();
        AudioCacheMap map = cacheEnabled ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
        // A finished track's saved position goes back to 0.
        if (map != null && item.uri != null) {
            map.setProgress(item.uri, 0);
        }
        // ONE_TRACK repeats the same index; otherwise the playlist advances, and with nothing left
        // the player is released and stopped.
        if (autoAdvance && playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(currentTrackIndex, 0);
        } else if (autoAdvance && playlist != null && playlist.moveNext(Playlist.AdvanceType.MANUAL)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (player != null && playbackState == PlaybackState.Playing) {
            player.pause();
            broadcastPosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // The last position is saved only if the player was prepared; stopping during
            // preparation saves nothing.
            if (isPrepared()) {
                broadcastPosition();
            }
            releasePlayer();
        }
        // A stop cancels any parked play request.
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // The ticker is removed with the player so it never reads from a released player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Order: record the state, mirror it into the playlist and cache map, toggle foreground and
     * ticker, then broadcast.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        AudioItem item = getCurrentItem();
        AudioCacheMap map = cacheEnabled ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
        // Cache status mapping for remote tracks: Playing gives STREAMING or PLAYING, Paused gives
        // PAUSED, Stopped gives DOWNLOADED when stored or STOPPED, and only for a uri already in
        // the map.
        if (map != null && item.isRemote()) {
            if (state == PlaybackState.Playing) {
                map.setStatus(item.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            } else if (state == PlaybackState.Paused) {
                map.setStatus(item.uri, CacheItem.CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped && map.contains(item.uri)) {
                map.setStatus(item.uri, map.isStored(item.uri) ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED);
            }
        }
        if (state == PlaybackState.Playing) {
            // Foreground is renewed on every entry to Playing, and the ticker is restarted so only
            // one is queued.
            startForeground(R.id.audio_player_notification, buildNotification());
            handler.removeCallbacks(positionTicker);
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MS);
        } else if (state != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // The item may be the empty item when no track is current.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", item);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_player",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build();
    }

    private void broadcastPosition() {
        int position = getCurrentPosition();
        AudioItem item = getCurrentItem();
        // Nothing is sent while the player is not prepared or the item has no uri.
        if (position < 0 || item.uri == null) {
            return;
        }
        AudioCacheMap map = cacheEnabled ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
        // Only remote tracks have their position saved in the cache map.
        if (map != null && item.isRemote()) {
            map.setProgress(item.uri, position);
        }
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        intent.putExtra(PREFIX + "extra.FILE", item.uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = playbackState;
        }
    }

    /** Never null: an empty item when no track is current. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public int getCurrentPosition() {
        // -1 stands for no prepared player, as with getDuration.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Preparedness follows the service state, so a player still in Preparing counts as not
        // prepared.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return player != null && playingLocalFile;
    }

    public boolean hasTrack() {
        return player != null && playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Before preparation the position is kept and applied in onPrepared, unless a new play call
     * replaces it.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, sequential order is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }
}
