/*
 * These Robolectric tests drive the podcast list and episode screens end to end, with the test
 * itself playing the part of the Android system. setUp creates the audio, cache, downloader and
 * playlist-manager services by hand and registers their binders. drainUntil then takes each
 * service start request the screens queue and hands it to the matching service's onStartCommand or
 * onHandleIntent. Tests open the list, click a row to open an episode screen, and check playback,
 * download and cache state through the services' own query methods. The current playlist and the
 * cache map held under "audio_cache.dat" are reset before each test, so one test's state cannot
 * carry into the next.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Prepended to the action names and preference file names the tests build, so a bare
     * "audio.action.PLAY" becomes the package-qualified action the screens send.
     */
    private static final String PREFIX = "com.mivorio.dev233649.app217592.";
    private Application app;
    /**
     * Each of these is created once per test in setUp, and drainUntil delivers start requests to
     * these same objects, so queries such as isPlaying or getProgress see exactly the state the
     * screens changed.
     */
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private Podcast29900_PlaylistManager manager;
    /**
     * Kept so a test can later run an activity's lifecycle down with pause, stop and destroy;
     * openList, openEpisode and reopenWithPlaylistAged overwrite them.
     */
    private org.robolectric.android.controller.ActivityController<Podcast29900> listController;
    private org.robolectric.android.controller.ActivityController<Podcast29900_Episode> episodeController;

    /** Acts as the host: binds the screens to the two services and starts what they ask for. */
    @Before
    public void setUp() throws Exception {
        // The feed and audio URLs all point at StubServer.BASE; the unreachable-feed test stops
        // the server and starts it again.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // With no current playlist, the first list screen must go through LOAD or EXPAND instead
        // of reusing a playlist left by an earlier test.
        Podcast29900_PlaylistManager.setCurrentPlaylist(null);
        // Drops any cache map held under this name. The download test does the same before
        // building a new cache service, so that the state it checks must come back from the saved
        // file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Reports external storage as mounted to any code that asks.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 90000 ms and no preparation delay, so the 30000
        // ms seek in the playback test falls inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // Services are only created here, not started; each start is delivered by hand in
        // drainUntil.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        manager = Robolectric.buildService(Podcast29900_PlaylistManager.class).create().get();
        // Both audio actions are bound to the one AudioService instance, so a screen binding with
        // either intent reaches the same binder.
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            bind(new Intent(PREFIX + action, null, app, AudioService.class), audio.onBind(null));
        }
        bind(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Robolectric matches later bindService calls against this intent and its component and
     * connects them to the given binder.
     */
    private void bind(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * With no action to stop at, it runs until no start request is left or the round limit is
     * reached.
     */
    private void drain() {
        drainUntil(null);
    }

    /** Starts what the screens asked for, up to a request for the given action, which is left pending. */
    private void drainUntil(String action) {
        // The cap of 100 rounds ends the loop if services keep queueing requests for each other.
        // Each round idles the main looper first, so posted callbacks can add requests before the
        // queue is checked.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeking before taking leaves a matching request in the queue, so the caller can read
            // it afterwards, as savedPlaylistIsUsedForADayThenExpandedAgain does.
            Intent intent = shadowOf(app).peekNextStartedService();
            if (intent == null || (action != null && action.equals(intent.getAction()))) {
                return;
            }
            shadowOf(app).getNextStartedService();
            // Dispatch is by component class name. A request for a class not listed below is still
            // taken from the queue and dropped.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The round number serves as the start id, so calls within one drain get distinct
                // ids.
                audio.onStartCommand(intent, 0, round);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, round);
            } else if (name.equals(FileDownloader.class.getName())) {
                downloader.onStartCommand(intent, 0, round);
            } else if (name.equals(Podcast29900_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // The loader, saver and updater get a fresh instance for each request, unlike the
                // long-lived services created in setUp.
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
        }
    }

    /**
     * Polls up to 500 times, draining and then sleeping 20 ms, so it waits about ten seconds plus
     * the time spent draining. Work that does not run on the main looper gets time to finish in
     * between. After the last try the condition is checked once more and the test fails with a
     * message.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            drain();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }

    /**
     * setup() runs create, start and resume. The wait ends once the adapter holds the three
     * episodes every later test relies on.
     */
    private Podcast29900 openList() throws Exception {
        listController = Robolectric.buildActivity(Podcast29900.class,
                new Intent().setClassName(app, Podcast29900.class.getName())).setup();
        Podcast29900 list = listController.get();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        return list;
    }

    /**
     * Row 0 holds EPISODE3, row 1 EPISODE2 and row 2 EPISODE1, as the tests below confirm.
     */
    private Podcast29900_Episode openEpisode(Podcast29900 list, int row) throws Exception {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast29900_Episode.class.getName(), intent.getComponent().getClassName());
        // The episode screen is built from the very intent the row click started, so it gets
        // whatever extras the list put in.
        episodeController = Robolectric.buildActivity(Podcast29900_Episode.class, intent).setup();
        Podcast29900_Episode episode = episodeController.get();
        drain();
        return episode;
    }

    /**
     * The group carries the action named in the inline comments at each call, such as 12 for
     * download, and the item id carries the row. For example, contextItem(12, 1) downloads row 1,
     * which the cancel check then shows to be EPISODE2.
     */
    private static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static final String EPISODE3 = StubServer.BASE + "/podcast/audio/29900-3.mp3";

    @Test
    public void listIsExpandedFromTheFeedSavedAndLoadedLater() throws Exception {
        // Built without openList because the test has to stop at the EXPAND request before it
        // runs.
        Podcast29900 list = Robolectric.buildActivity(Podcast29900.class,
                new Intent().setClassName(app, Podcast29900.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        drainUntil(PREFIX + "Podcast29900.PlaylistManager.action.EXPAND"); // nothing saved yet: LOAD fails
        // The manager records its outcome as an ErrorStatus name under "STATUS" in its own
        // preference file.
        assertEquals(ErrorStatus.NOT_FOUND.name(), app.getSharedPreferences(PREFIX + "Podcast29900.PlaylistManager", 0).getString("STATUS", ""));
        // The refresh item's action view stays expanded while the feed is being read and is
        // collapsed once the list is filled.
        assertTrue(refresh.isActionViewExpanded());
        RecyclerView recycler = list.findViewById(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        assertFalse(refresh.isActionViewExpanded());
        // A successful EXPAND leaves the playlist saved to this file, which the LOAD below reads.
        assertTrue(app.getFileStreamPath("Podcast29900_playlist.json").exists());
        AudioItem first = Podcast29900_PlaylistManager.getCurrentPlaylist().getItem(0);
        assertEquals("Episode 3: Quiet Rooms", first.title);
        // The duration is in seconds: 3723 = 3600 + 120 + 3, which the episode screen shows as
        // 1:02:03.
        assertEquals(3723, first.duration);
        assertEquals("Ana Ruiz", first.artist);
        assertEquals("Mivorio Studio", Podcast29900_PlaylistManager.getCurrentPlaylist().getItem(1).artist);

        // Clearing the playlist makes the new screen ask for LOAD. The test takes that request
        // itself and runs the manager directly.
        Podcast29900_PlaylistManager.setCurrentPlaylist(null);
        Podcast29900 again = Robolectric.buildActivity(Podcast29900.class,
                new Intent().setClassName(app, Podcast29900.class.getName())).setup().get();
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "Podcast29900.PlaylistManager.action.LOAD", load.getAction());
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView loaded = again.findViewById(R.id.recycler);
        assertEquals(3, loaded.getAdapter().getItemCount());
        // Loading a file that was just saved gives FRESH, not SAVED.
        assertEquals(ErrorStatus.FRESH.name(), app.getSharedPreferences(PREFIX + "Podcast29900.PlaylistManager", 0).getString("STATUS", ""));
        try (java.io.OutputStream out = app.openFileOutput("Podcast29900_playlist.json", 0)) {
            out.write('{'); // a damaged saved playlist is a load error
        }
        // The same LOAD intent is run again against the damaged file.
        manager.onHandleIntent(load);
        assertEquals(ErrorStatus.ERROR_LOADING.name(), app.getSharedPreferences(PREFIX + "Podcast29900.PlaylistManager", 0).getString("STATUS", ""));

        // Draining first empties the queue, so the next started service must be the one the
        // refresh item queues.
        drain();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PREFIX + "Podcast29900.PlaylistManager.action.EXPAND", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void episodeScreenShowsTheTrack() throws Exception {
        Podcast29900_Episode episode = openEpisode(openList(), 0);
        assertEquals("Episode 3: Quiet Rooms", text(episode, R.id.title_text));
        // Row 0 is the first of the three tracks.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("Why a quiet room helps you think.", text(episode, R.id.description_text));
        assertEquals("Ana Ruiz", text(episode, R.id.artist_text));
        // The 3723-second duration is formatted as hours, minutes and seconds.
        assertEquals("1:02:03", text(episode, R.id.time_total));
        // The status line stays empty until playback or a download begins.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void playPauseSeekStopRewindAndResume() throws Exception {
        Podcast29900 list = openList();
        Podcast29900_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        // Play goes through service start requests, so the test polls until the player reports
        // playing.
        await(() -> audio.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Without a saved play mode the track is streamed.
        assertEquals("Streaming", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));

        android.widget.SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true. The position 30000 lies
        // within the 90000 ms duration and is also stored as the cache's progress for the track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        drain();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals(30000, cache.getProgress(EPISODE3));

        episode.onContextItemSelected(new RoboMenuItem(17)); // stop
        drain();
        assertTrue(audio.isStopped());
        // Stopping keeps the saved progress.
        assertEquals(30000, cache.getProgress(EPISODE3));

        list.onContextItemSelected(contextItem(15, 0)); // play from the list resumes
        await(() -> audio.isPlaying());
        // The upper bound of 31000 allows for time played between resuming and this check.
        assertTrue(audio.getCurrentPosition() >= 30000 && audio.getCurrentPosition() < 31000);

        list.onContextItemSelected(contextItem(18, 0)); // rewind
        drain();
        // Rewinding resets both the player position and the stored progress.
        assertTrue(audio.getCurrentPosition() < 1000 && cache.getProgress(EPISODE3) < 1000);
        list.onContextItemSelected(contextItem(16, 0)); // pause
        drain();
        assertTrue(audio.isPaused());
    }

    private static final String EPISODE1 = StubServer.BASE + "/podcast/audio/29900-1.mp3";
    private static final String EPISODE2 = StubServer.BASE + "/podcast/audio/29900-2.mp3";

    @Test
    public void downloadDeleteCancelAndDownloadAndPlayKeepTheCache() throws Exception {
        Podcast29900 list = openList();
        // Row 2 is EPISODE1.
        Podcast29900_Episode episode = openEpisode(list, 2);
        episode.onContextItemSelected(new RoboMenuItem(12)); // download
        await(() -> cache.isStored(EPISODE1) && "Downloaded".equals(text(episode, R.id.status_text)));
        // The stored file must have the full length the stub serves for this episode.
        assertEquals(6032, new File(cache.getFilePath(EPISODE1)).length());

        MenuItem delete = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete);
        assertTrue(delete.isVisible());
        episode.onOptionsItemSelected(delete); // delete the file
        // The path is still computed after the delete request, so the test can check that the file
        // itself is gone.
        String path = cache.getFilePath(EPISODE1);
        await(() -> !cache.isStored(EPISODE1));
        assertFalse(new File(path).exists());
        assertEquals("Deleted", text(episode, R.id.status_text));

        list.onContextItemSelected(contextItem(12, 1)); // download, cancelled while it waits in the queue
        list.onContextItemSelected(contextItem(13, 1));
        // Other services' start requests are skipped until the first FileDownloader request, which
        // is the download.
        Intent download = shadowOf(app).getNextStartedService();
        while (!FileDownloader.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1); // the cancel is there before the worker takes the request
        // The download is delivered after the cancel, so it is cancelled before the worker starts
        // it.
        downloader.onStartCommand(download, 0, 2);
        await(() -> cache.getStatus(EPISODE2) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isStored(EPISODE2));

        // Row 2 is EPISODE1, which is already stored, so it plays from the local file.
        list.onContextItemSelected(contextItem(11, 2)); // download and play
        await(() -> audio.isPlaying());
        assertTrue(audio.isPlayingLocalFile());
        assertEquals(EPISODE1, audio.getCurrentItem().uri);

        // a change made while a save runs is saved later
        String extra = StubServer.BASE + "/podcast/audio/extra.mp3";
        drain();
        // The sleeps put a few milliseconds between each status change and the save around it.
        Thread.sleep(5);
        cache.setStatus(extra, CacheItem.CacheState.STOPPED);
        // A save request starts AudioCacheSaver, which the test runs by hand.
        AudioCacheService.requestSave(app, cache);
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // This change lands after the saver has run but before the main looper confirms the save.
        cache.setStatus(extra, CacheItem.CacheState.CANCELLED);
        shadowOf(Looper.getMainLooper()).idle(); // the save is confirmed
        // A new request still starts the saver, so the change made during the earlier save is
        // written too.
        AudioCacheService.requestSave(app, cache);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the screens and the cache service go; the cache file brings the state back
        episodeController.pause().stop().destroy();
        listController.pause().stop().destroy();
        drain();
        // The in-memory map is dropped and a new service is bound, so the state checked below can
        // only come back from the cache file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
        openList();
        await(() -> cache.isStored(EPISODE1));
        // A cancelled status also survives the reload, not only a finished download.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EPISODE2));
    }

    @Test
    public void downloadModePlaysAfterTheDownload() throws Exception {
        // commit writes synchronously, so the play mode is stored before the list screen reads it.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast29900 list = openList();
        Podcast29900_Episode episode = openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        await(() -> audio.isPlaying());
        // In DOWNLOAD mode the file is stored before playing starts, so playback uses the local
        // file.
        assertTrue(cache.isStored(EPISODE2));
        assertTrue(audio.isPlayingLocalFile());
        assertEquals("Playing", text(episode, R.id.status_text));

        // a download that ends while another track plays keeps this track's saved position
        cache.setProgress(EPISODE3, 30000);
        // Row 0 is EPISODE3, whose progress was set just above.
        Podcast29900_Episode other = openEpisode(list, 0);
        other.onContextItemSelected(new RoboMenuItem(12));
        await(() -> cache.isStored(EPISODE3) && "Downloaded".equals(text(other, R.id.status_text)));
        assertEquals(30000, cache.getProgress(EPISODE3));
    }

    @Test
    public void trackInfoDialogShowsTheTags() throws Exception {
        Podcast29900 list = openList();
        // Robolectric's metadata retriever keys entries by data source, here EPISODE3 with no
        // headers, so the dialog finds the album and year for that uri.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource(EPISODE3, new java.util.HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Notes");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                org.robolectric.shadows.util.DataSource.toDataSource(EPISODE3, new java.util.HashMap<String, String>()),
                android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2003");
        list.onContextItemSelected(contextItem(6, 0));
        // The list's showingTrackInfo field is read directly as the sign that the dialog is up.
        await(() -> list.showingTrackInfo);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode 3: Quiet Rooms", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Morning Notes", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2003", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Why a quiet room helps you think.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareRepeatGoToCurrentTrackAndStop() throws Exception {
        Podcast29900 list = openList();
        list.onContextItemSelected(contextItem(4, 0));
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is the title, then artist, album and date in parentheses, then the
        // track's uri.
        assertEquals("Listening to Episode 3: Quiet Rooms (Ana Ruiz, Morning Notes, Jun 10, 2003) " + EPISODE3,
                share.getStringExtra(Intent.EXTRA_TEXT));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The repeat mode is stored under "REPEAT_MODE" in the "SoundBoardActivity" preference
        // file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(PREFIX + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));

        // Row 1 is EPISODE2. The playlist the player holds carries the repeat mode chosen above.
        list.onContextItemSelected(contextItem(15, 1));
        await(() -> audio.isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(list).getNextStartedActivity();
        // The track index matches the row that is playing.
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Sharing from the options menu uses the playing track, EPISODE2, not the first row.
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(EPISODE2));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        drain();
        assertTrue(audio.isStopped());
    }

    @Test
    public void preferencesShowThePlayModeAndDriveNotifications() throws Exception {
        Podcast29900 list = openList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The preferences screen is built from the intent the list started.
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        android.support.v7.preference.ListPreference playMode =
                (android.support.v7.preference.ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the label of the selected entry, not the stored value.
        assertEquals("Stream", playMode.getSummary().toString());
        playMode.setValue("DOWNLOAD");
        assertEquals("Download, then play", playMode.getSummary().toString());
        // The chosen value is readable through PodcastPreferences.getDefaultPlayMode.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        android.support.v7.preference.CheckBoxPreference notifications =
                (android.support.v7.preference.CheckBoxPreference) fragment.findPreference("enable_notifications");
        assertTrue(notifications.isEnabled());
        // The empty loop discards every queued start request, so the next one read must come from
        // the checkbox.
        while (shadowOf(app).getNextStartedService() != null) { }
        notifications.performClick(); // off
        notifications.performClick(); // on again: registers with the push server
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(AirBopIntentService.class.getName(), register.getComponent().getClassName());
        // The registration request carries REG_TASK set to true.
        assertTrue(register.getBooleanExtra("REG_TASK", false));

        // With the EU flag set, a new preferences screen built from the same intent shows the
        // notifications checkbox disabled.
        ConsentStore.setEuCountry(app, true);
        PodcastPreferences euPrefs = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        android.support.v7.preference.PreferenceFragmentCompat euFragment = (android.support.v7.preference.PreferenceFragmentCompat)
                euPrefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        assertFalse(euFragment.findPreference("enable_notifications").isEnabled());
    }

    private String savedStatus() {
        // Returns an empty string if no status has been saved.
        return app.getSharedPreferences(PREFIX + "Podcast29900.PlaylistManager", 0).getString("STATUS", "");
    }

    @Test
    public void unreachableFeedEndsInErrorExpandingAndALaterRefreshListsTheEpisodes() throws Exception {
        // The finally block starts the server again even if an assertion fails, so it is not left
        // stopped.
        StubServer.stop();
        try {
            listController = Robolectric.buildActivity(Podcast29900.class,
                    new Intent().setClassName(app, Podcast29900.class.getName())).setup();
            Podcast29900 list = listController.get();
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            drain(); // LOAD finds nothing, EXPAND cannot reach the feed
            assertEquals(ErrorStatus.ERROR_EXPANDING.name(), savedStatus());
            assertFalse(refresh.isActionViewExpanded());
            RecyclerView recycler = list.findViewById(R.id.recycler);
            // After a failed EXPAND the adapter is either unset or empty.
            assertTrue(recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0);
            assertFalse(app.getFileStreamPath("Podcast29900_playlist.json").exists());
            // The list screen stays open after the failure.
            assertFalse(list.isFinishing());

            StubServer.start();
            list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertTrue(refresh.isActionViewExpanded());
            await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
            assertFalse(refresh.isActionViewExpanded());
            // A refresh that reads the feed and saves the playlist ends in SAVED.
            assertEquals(ErrorStatus.SAVED.name(), savedStatus());
        } finally {
            StubServer.start();
        }
    }

    /** Moves the saved playlist's time back by the given hours and opens the list, which asks for a LOAD. */
    private Intent reopenWithPlaylistAged(long hours) throws Exception {
        File file = app.getFileStreamPath("Podcast29900_playlist.json");
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // Hours are turned into milliseconds, for example 25 × 3600000 = 90,000,000 ms back. The L
        // suffix keeps the product in long arithmetic.
        json.put("savedAt", System.currentTimeMillis() - hours * 3600000L);
        java.nio.file.Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Podcast29900_PlaylistManager.setCurrentPlaylist(null);
        listController = Robolectric.buildActivity(Podcast29900.class,
                new Intent().setClassName(app, Podcast29900.class.getName())).setup();
        // Requests ahead of the LOAD are discarded. The LOAD is returned without being run, so the
        // caller decides when the manager handles it. If no LOAD is queued, the result is null.
        while (shadowOf(app).peekNextStartedService() != null
                && !(PREFIX + "Podcast29900.PlaylistManager.action.LOAD").equals(shadowOf(app).peekNextStartedService().getAction())) {
            shadowOf(app).getNextStartedService();
        }
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void savedPlaylistIsUsedForADayThenExpandedAgain() throws Exception {
        // The extra drain after openList empties the queue before the saved file is aged.
        openList();
        drain();
        manager.onHandleIntent(reopenWithPlaylistAged(23)); // younger than a day: loaded as it is
        assertEquals(ErrorStatus.FRESH.name(), savedStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((RecyclerView) listController.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        drain();

        manager.onHandleIntent(reopenWithPlaylistAged(25)); // older: not loaded, the feed is read again
        assertEquals(ErrorStatus.STALE.name(), savedStatus());
        // A stale file leaves no current playlist, so the screen has to expand again.
        assertNull(Podcast29900_PlaylistManager.getCurrentPlaylist());
        drainUntil(PREFIX + "Podcast29900.PlaylistManager.action.EXPAND");
        assertEquals(PREFIX + "Podcast29900.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        RecyclerView recycler = listController.get().findViewById(R.id.recycler);
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
        org.json.JSONObject saved = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath("Podcast29900_playlist.json").toPath()), "UTF-8"));
        // The new save time must lie within the last minute, which shows that the file was written
        // again.
        assertTrue(System.currentTimeMillis() - saved.getLong("savedAt") < 60000L);
    }

    @Test
    public void failedDownloadsStoreNothingAndTheCacheDropsItsEldestEntry() throws Exception {
        Podcast29900 list = openList();
        String missing = StubServer.BASE + "/podcast/audio/missing.mp3";
        String page = StubServer.BASE + "/web/page2.html";
        // The uris of rows 0 and 1 in the shared current playlist are rewritten, so those rows
        // point at a missing file and at a web page.
        Podcast29900_PlaylistManager.getCurrentPlaylist().getItem(0).uri = missing;
        Podcast29900_PlaylistManager.getCurrentPlaylist().getItem(1).uri = page;
        list.onContextItemSelected(contextItem(11, 0)); // download and play: 404
        await(() -> cache.getStatus(missing) == CacheItem.CacheState.ERROR);
        // The toast text names the HTTP status.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("404"));
        list.onContextItemSelected(contextItem(12, 1)); // download: an HTML page is refused
        await(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("text/html"));
        for (String uri : new String[] {missing, page}) {
            assertFalse(cache.isStored(uri));
            // A failed download leaves no file at the path the cache would have used.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertFalse(audio.isPlaying());
        assertFalse(cache.startDownload("", false, false, null)); // no foreground notice for a request that starts nothing
        // The cache service's foreground state is stopped after a request that starts nothing.
        assertTrue(shadowOf(cache).isForegroundStopped());

        java.util.List<String> reports = new java.util.ArrayList<>();
        // A map capped at two entries. Its listener receives the key, the path and whether a file
        // was deleted, and the test records the key and the flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
        File eldest = new File(map.getDirectory(), "eldest.mp3");
        eldest.getParentFile().mkdirs();
        assertTrue(eldest.createNewFile());
        map.setFileName("a", "eldest.mp3");
        map.setFileName("b", "gone.mp3");
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED); // a change keeps the place in line
        // Adding "c" makes three entries, so the eldest, "a", is removed and its file deleted; the
        // first report is "a true".
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(eldest.exists());
        map.setProgress("d", 0); // "b" goes; its file was never there
        // Reports come in eviction order, and "b" reports false because no file was ever created
        // for it.
        assertEquals(java.util.Arrays.asList("a true", "b false"), reports);
        assertTrue(map.contains("c") && map.contains("d"));
    }
}
