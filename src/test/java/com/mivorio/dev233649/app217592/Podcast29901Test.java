/*
 * Robolectric tests of the Podcast29901 list and episode screens, using the feed and audio files
 * that StubServer serves. The audio, cache and download services are created once per test and
 * bound to the screens through the application shadow, so assertions can read their state
 * directly. Nothing runs on its own. pump drains started service intents round by round, handing
 * each to those instances or to a built IntentService. idleFor advances the main looper clock so
 * that media playback moves on. Every track reports a 60 s duration, and the playlist and cache
 * map are reset before each test.
 */
package com.mivorio.dev233649.app217592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class Podcast29901Test {
    /**
     * Prefix of the app's intent actions, extras and broadcast names.
     */
    private static final String P = "com.mivorio.dev233649.app217592.";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private FileDownloader downloader;
    /**
     * The action of every service intent pump has run, in order. Tests clear it before checking
     * whether a step ran.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the port is shared with other runs on this machine: wait until it serves this feed
        for (int i = 0; i < 120 && !feedServed(); i++) {
            // Up to 120 tries half a second apart, so at most a minute of waiting before the test
            // goes on regardless.
            Thread.sleep(500);
        }
        app = RuntimeEnvironment.getApplication();
        // Both are static and would otherwise carry a playlist or saved positions over from an
        // earlier test in the same run.
        Podcast29901_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // MediaInfo(60000, 0): every data source lasts 60 000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A bindService call with an intent equal to this one, in action and component, yields the
        // binder of the instance built above. The screens therefore talk to the same services the
        // test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    private static boolean feedServed() throws Exception {
        StubServer.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/podcast/Podcast29901.xml").openConnection();
            // Only status 200 counts. An IOException, such as a refused connection, counts as not
            // yet served.
            return c.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs what the screens start, as the system would: services, downloads, posted work. */
    private void pump() throws Exception {
        // Capped at 100 rounds, so services that keep starting each other cannot loop forever.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            // The whole queue is drained first, so intents started while this round is handled
            // wait for the next round.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(i);
            }
            if (started.isEmpty()) {
                // Done once a round finds no service started.
                return;
            }
            for (Intent intent : started) {
                String name = intent.getComponent().getClassName();
                actions.add(intent.getAction());
                if (name.equals(AudioService.class.getName())) {
                    // The same instances are reused in every round, always with startId 1.
                    audio.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(intent, 0, 1);
                } else if (name.equals(FileDownloader.class.getName())) {
                    downloader.onStartCommand(intent, 0, 1);
                    // The private worker executor is read by reflection. The get() below blocks
                    // until an empty task submitted to it has run.
                    Field worker = FileDownloader.class.getDeclaredField("worker");
                    worker.setAccessible(true);
                    ((ExecutorService) worker.get(downloader)).submit(() -> { }).get();
                } else {
                    // Any other service is taken to be an IntentService. Each intent gets a fresh
                    // instance, and its protected onHandleIntent is called by reflection on this
                    // thread.
                    IntentService service = (IntentService) Robolectric.buildService(
                            Class.forName(name).asSubclass(IntentService.class), intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
                // Delivers what the service posted before the next intent is handled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private ActivityController<Podcast29901> openList() throws Exception {
        // setup runs create, start, postCreate, resume and visible, so the screen has asked for
        // its playlist before pump runs that request.
        ActivityController<Podcast29901> list = Robolectric.buildActivity(Podcast29901.class,
                new Intent().setClassName(app, Podcast29901.class.getName())).setup();
        pump();
        return list;
    }

    private static String rowText(RecyclerView recycler, int row, int id) {
        // Measure and layout are forced so the RecyclerView creates and binds its rows. getChildAt
        // counts laid-out children from the first visible row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listIsExpandedFromFeedSavedAndRefreshed() throws Exception {
        Podcast29901 list = openList().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The served feed holds three episodes.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Sharpening chisels", rowText(recycler, 0, R.id.title_text));
        // Expanding the feed also saved the playlist to the app's files.
        assertTrue(app.getFileStreamPath(Podcast29901.PLAYLIST_FILENAME).exists());
        Playlist expanded = Podcast29901_PlaylistManager.getCurrentPlaylist();

        list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        // A refresh builds a new Playlist object even though the episode count is the same.
        assertNotSame(expanded, Podcast29901_PlaylistManager.getCurrentPlaylist());
        assertEquals(3, recycler.getAdapter().getItemCount());

        // a second visit within a day lists the saved playlist without the feed
        Podcast29901_PlaylistManager.setCurrentPlaylist(null);
        actions.clear();
        RecyclerView again = (RecyclerView) openList().get().findViewById(R.id.recycler);
        // No EXPAND action among the services pump ran shows that the saved file was used.
        assertFalse(actions.contains(P + "Podcast29901.PlaylistManager.action.EXPAND"));
        assertEquals("Finishing with oil", rowText(again, 2, R.id.title_text));

        // a damaged saved playlist is reported as a load error
        try (java.io.OutputStream out = app.openFileOutput(Podcast29901.PLAYLIST_FILENAME, 0)) {
            // A single '{' replaces the saved file's content, which cannot then be read as a
            // playlist.
            out.write('{');
        }
        List<String> notLoaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded.add(intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
            }
        }, new IntentFilter(P + "Podcast29901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        Podcast29901_PlaylistManager.setCurrentPlaylist(null);
        openList();
        // Exactly one broadcast arrived, and it carried ERROR_LOADING.
        assertEquals("[ERROR_LOADING]", notLoaded.toString());
    }

    private ActivityController<Podcast29901_Episode> openEpisode(Podcast29901 list, int row) throws Exception {
        // The list screen starts the episode screen, and the intent it started is replayed into a
        // built activity.
        list.onEpisodeClick(row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<Podcast29901_Episode> episode = Robolectric.buildActivity(Podcast29901_Episode.class, intent).setup();
        pump();
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idleFor(int seconds) throws Exception {
        // Advances the looper clock, so delayed posts and media playback move on by that many
        // seconds. Any services they started then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        pump();
    }

    @Test
    public void episodePlaysPausesSeeksStopsRewindsAndResumes() throws Exception {
        Podcast29901 list = openList().get();
        Podcast29901_Episode episode = openEpisode(list, 1).get();
        assertEquals("Glue-ups without tears", text(episode, R.id.title_text));
        // The track text counts from 1, so row 1 reads "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Clamps, cauls and open time.", text(episode, R.id.description_text));
        String uri = "http://localhost:8089/podcast/audio/29901-2.mp3";

        episode.findViewById(R.id.play).performClick();
        idleFor(4);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(1, audio.currentTrackIndex);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Reports a change to 20 000 ms as coming from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 20000);
        // Two more seconds of playback put the position near 22 000 ms.
        idleFor(2);
        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        int saved = cache.getProgress(uri);
        // Pausing stored the position in the cache: at least 20 000 + 2 000 ms.
        assertTrue(saved >= 22000);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertTrue(audio.isStopped());
        // a stopped track shows 0 on this screen; the cache keeps where it stopped
        assertTrue(seekBar.getProgress() == 0 && cache.getProgress(uri) == saved);

        // after another episode played, this one shows its saved position and plays from it
        openEpisode(list, 0).get().findViewById(R.id.play).performClick();
        idleFor(1);
        assertEquals(0, audio.currentTrackIndex);
        Podcast29901_Episode again = openEpisode(list, 1).get();
        again.onOptionsItemSelected(new RoboMenuItem(R.id.download)); // it ends while track 0 plays
        pump();
        // Finishing the download keeps the saved position.
        assertTrue(cache.isStored(uri) && cache.getProgress(uri) == saved);
        assertEquals(saved, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        again.findViewById(R.id.play).performClick();
        idleFor(1);
        // Play resumes from the saved position rather than from 0.
        assertTrue(audio.isPlaying() && audio.getCurrentPosition() >= saved);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        shadowOf(Looper.getMainLooper()).idle();
        // Rewind puts playback back near the start and clears the saved position in the cache.
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getProgress(uri));
    }

    @Test
    public void trackInfoShareRepeatAndGoToCurrentTrack() throws Exception {
        Podcast29901 list = openList().get();
        openEpisode(list, 0).get().findViewById(R.id.play).performClick();
        // Track 0 playing for a second gives the list screen a current track for share and go-to.
        idleFor(1);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String shared = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is "Listening to", the title and the audio URL, joined by spaces.
        assertEquals("Listening to Sharpening chisels http://localhost:8089/podcast/audio/29901-1.mp3", shared);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The repeat mode is set on the playlist that AudioService holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast29901_Episode.class.getName(), current.getComponent().getClassName());
        // Go-to opens the episode screen on the index of the playing track.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));

        // Item id 2 in the CONTEXT_MENU_INFO group asks for the info dialog of row 2.
        RoboMenuItem info = new RoboMenuItem(2);
        info.setGroupId(Podcast29901.CONTEXT_MENU_INFO);
        list.onContextItemSelected(info);
        // Polls up to 50 times, 100 ms apart, idling the looper each time, until the latest dialog
        // is an AlertDialog.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows row 2's title and description.
        assertEquals("Finishing with oil", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Three coats, one week.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void downloadShowsProgressDeleteCancelDownloadAndPlayAndPlayModes() throws Exception {
        Podcast29901 list = openList().get();
        Podcast29901_Episode episode = openEpisode(list, 2).get();
        String uri = "http://localhost:8089/podcast/audio/29901-3.mp3";
        List<String> shown = new ArrayList<>(); // the status line as each progress report leaves it
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on each progress broadcast and records the status text at that moment.
                shown.add(text(episode, R.id.status_text));
            }
        }, new IntentFilter(P + "FileDownloader.broadcast.PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        pump();
        assertTrue(cache.isStored(uri));
        // The first report shows a "Downloading X of Y" line.
        assertTrue(shown.get(0).matches("Downloading .+ of .+"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Deletion finishes asynchronously, so the check is polled up to 50 times, with a pump
        // between tries.
        for (int i = 0; i < 50 && cache.isStored(uri); i++) {
            Thread.sleep(100);
            pump();
        }
        assertFalse(cache.isStored(uri));

        // cancelled while the request waits for the downloader
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        // The menu is prepared again so the cancel item reflects the pending download.
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(menu.findItem(R.id.cancel_download));
        // The download request was started first and the cancel second. They are handed to the
        // downloader in reverse order, so the cancel arrives before the request it cancels.
        Intent download = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(download, 0, 2);
        pump();
        // The cancelled request stores nothing, and the status line says so.
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertFalse(cache.isStored(uri));

        episode.onContextItemSelected(new RoboMenuItem(11)); // download and play
        pump();
        // The file is stored and played locally as track 2.
        assertTrue(cache.isStored(uri) && audio.isPlaying() && audio.isPlayingLocalFile());
        assertEquals(2, audio.currentTrackIndex);

        // Download mode, read when the screen starts: Stream still streams; once stopped, Play stores the file, then plays it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Committed synchronously, so the episode screen opened next sees DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast29901_Episode second = openEpisode(list, 1).get();
        String uri2 = "http://localhost:8089/podcast/audio/29901-2.mp3";
        second.onContextItemSelected(new RoboMenuItem(14)); // stream
        idleFor(1);
        // Streaming in download mode does not store the file.
        assertTrue(audio.isPlaying() && audio.isStreaming() && !cache.isStored(uri2));
        second.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        second.findViewById(R.id.play).performClick();
        idleFor(1);
        // After a stop, Play in download mode stores track 1 first and then plays the local file.
        assertTrue(cache.isStored(uri2) && audio.isPlaying() && audio.isPlayingLocalFile());
        assertEquals(1, audio.currentTrackIndex);
    }
}
