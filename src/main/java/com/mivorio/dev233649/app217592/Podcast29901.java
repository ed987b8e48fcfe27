/*
 * Displays a podcast's episodes as a RecyclerView list and lets the user play, stream, download,
 * delete, share or inspect each one, or set it as a ringtone. The Playlist is built straight from
 * resource arrays, or, when those arrays make it expandable, comes from
 * Podcast29901_PlaylistManager, which is started with LOAD or EXPAND intents and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist and a list refresh.
 * onStart binds AudioService, starts and binds AudioCacheService and registers four local
 * receivers; onStop saves state, unbinds both, unregisters the receivers and clears
 * audioCacheService, while audioService is cleared only in onDestroy. Row context-menu choices
 * carry the action as group id and the row as item id into processSelectedRow. CacheSyncTask
 * reconciles cache records with files on disk and with the service's playback state off the main
 * thread.
 */
package com.mivorio.dev233649.app217592;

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

public class Podcast29901 extends MivorioActivity
        implements View.OnClickListener, EpisodeListAdapter.EpisodeClickListener, EpisodeListAdapter.EpisodeMenuListener
{
    /**
     * Static, so its value is shared by every instance of this screen; when false,
     * onCreateEpisodeContextMenu leaves out the download and download-and-play entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Static checker used by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Constants
    static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The CONTEXT_MENU_ ids, from CONTEXT_MENU_RINGTONE down, are menu group ids, action types for
     * processSelectedRow and, for the ringtone, notification and alarm entries, the permission
     * request codes that come back to onRequestPermissionsResult, so they must stay distinct from
     * one another.
     */
    static final int CONTEXT_MENU_NOTIFICATION = 2;
    static final int CONTEXT_MENU_ALARM = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_INFO = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD = 12;
    static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    static final int CONTEXT_MENU_STREAM = 14;
    static final int CONTEXT_MENU_PLAY = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_REWIND = 18;
    static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. Those calls use their own key space, so sharing the value 2 with
     * CONTEXT_MENU_NOTIFICATION does not clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of a saved playlist when
     * onCreate asks the manager to load one.
     */
    static final long MILLIS_IN_24_HOURS = 86400000L;
    /**
     * File name under which the playlist manager loads and saves this screen's playlist;
     * createPlayIntent passes it on in the load intent as well.
     */
    static final String PLAYLIST_FILENAME = "Podcast29901_playlist.json";
    /**
     * Name given to every playlist this class builds, both from resources in onCreate and as the
     * seed in expandPlaylist.
     */
    static final String PLAYLIST_KEY = "Podcast29901/podcast_playlist_17";

    // Activity member variables
    protected RecyclerView recyclerView;
    /**
     * Kept in a field so saveListState and restoreScrollPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it may still refer
     * to a service that is no longer bound.
     */
    private AudioService audioService;
    /**
     * The bound flags are set in the connection callbacks and the requested flags just before
     * bindService. onStop unbinds when either is true, so a bind still in progress is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; task
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Read and then inverted on each blinkRunnable run, so successive runs alternate between
     * showing and hiding the time.
     */
    private boolean timeVisible = false;
    private Playlist playlist;
    private PlaylistSource cacheSource;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none; refreshAdapter or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Remembers which ringtone-type action and row are waiting on a permission answer across the
     * settings screen or the permission dialog; -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last primary colour reported by onToolbarSwatchReady; a reported -1 leaves the previous
     * value.
     */
    private int toolbarColor;
    private int viewMask = -536870913;
    private int menuMask = -536870913;
    /**
     * Last text given to setStatusText. It is saved in the instance state and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean refreshNeeded;
    /**
     * These flags gate the share and ringtone-type actions in processSelectedRow; shareEnabled
     * also decides whether the share entry is added to the row context menu, and shareMenuVisible
     * whether the toolbar keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * -1 means not yet set; onCreate fills it from ThemeUtils.getThemeId, and the share fallback
     * passes it to ThemeUtils.getShareName.
     */
    int accentColor = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * The most recently started sync; onStop cancels it so no list refresh lands after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcast;
    /**
     * True when showRefreshing ran before the refresh menu item existed; onCreateOptionsMenu then
     * expands the item. It is saved in the instance state so a refresh in flight survives
     * recreation.
     */
    private boolean progressPending;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves the playlist and onRestart notifies AdManager.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChangePending;
    /**
     * Null until onCreateOptionsMenu runs, or when refresh was removed from the menu;
     * showRefreshing records a pending spinner instead of expanding a null item.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the first row plays as soon as both the service and the playlist are ready;
     * onServiceConnected and refreshAdapter clear it once acted on.
     */
    private boolean autoPlayPending;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered with localBroadcast in onStart only while its field
     * is null, and onStop unregisters it and nulls the field, so registrations are never doubled.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace its text instead of
     * queueing more toasts.
     */
    private Toast toast = null;
    /**
     * Set in audioCacheConnection.onServiceConnected and nulled in onStop after the cache has been
     * asked to save.
     */
    private AudioCacheService audioCacheService;

    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows. They are written before showDialog and
     * saved to the bundle, so the dialog can be filled again after recreation; empty or null
     * values hide that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched behind the progress dialog. It is saved as a
     * Parcelable, and its presence on restore makes onCreate load the playlist with a maximum age
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the html value passed to onInfoError for the two error codes checked there; isNewHtml
     * compares a stream's uri against it. volatile makes a write from a callback thread visible to
     * the main thread.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers reset it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    // Toggles the current time text between visible and invisible.
    private BlinkRunnable blinkRunnable = new BlinkRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            // The visibility applied is the value before the flip, so with timeVisible false the
            // first run hides the time and the next one shows it.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs only while a service reference is held and the seek bar exists, and posts
            // itself again only while the service reports playing, so the loop ends by itself
            // after pause or stop and must be posted again to restart.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the bar gets that value
                    // and the label resets to 0:00 instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormat.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar ties the delay to the view; the one-second
                        // interval sets how often the time label moves.
                        seekBar.postDelayed(Podcast29901.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything below needs the superclass to have set up the activity, since findViewById is
        // used right after.
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the four receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast29901_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change, since row
        // content changes do not alter its bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A fresh instance starts at -1, so the theme value is read once per creation.
        if (accentColor == -1)
        {
            accentColor = ThemeUtils.getThemeId(this);
        }

        // Becomes true when the saved state carries an item whose information was still being
        // fetched; it forces a fresh playlist load below.
        boolean readTrackInfo = false;
        // The keys read here match those written in onSaveInstanceState; a missing key yields
        // null, false or the given default.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                readTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes back into the title view through setStatusText, which also
            // stores it again.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            // These three flags restore the refresh spinner, the refresh menu item and the
            // expandable state; the branch below may overwrite the last two when the manager is
            // idle.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a value of 0 or more is played once the service and
            // playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Three paths. When the manager is idle and the arrays make the playlist expandable, a
        // LOAD request is sent and the list appears on PLAYLIST_LOADED. When they do not, the
        // playlist is built here from the arrays. When the manager is already busy, nothing new
        // starts and its result arrives by broadcast.
        if (!Podcast29901_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast29901_track_types,
                    R.array.Podcast29901_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist can be fetched again, so the refresh item is kept in the
                // options menu.
                refreshNeeded = true;

                long maxAgeMs;
                // With the info dialog open, or a fetch pending, the maximum age is 0, so no saved
                // copy counts as fresh; otherwise a copy up to 86,400,000 ms old is accepted.
                if (showingTrackInfo || readTrackInfo)
                {
                    maxAgeMs = 0;
                }
                else
                {
                    // 24 hours
                    maxAgeMs = MILLIS_IN_24_HOURS;
                }

                // Explicit intent to the manager service; FILENAME names the saved playlist to
                // load and MAX_AGE_MILLISECS limits how old it may be.
                intent = new Intent("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.action.LOAD",
                        null, this, Podcast29901_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(intent);
            }
            else
            {
                // The non-expandable playlist is built synchronously from the four resource arrays
                // and gets the same name, kind, order and detail screen as the one expandPlaylist
                // seeds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast29901_track_files,
                        R.array.Podcast29901_track_titles,
                        R.array.Podcast29901_track_descriptions,
                        R.array.Podcast29901_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClass = "com.mivorio.dev233649.app217592.Podcast29901_Episode";
                playlist = resourceBuilder.build();
                // On first use this creates the adapter; it also restores the saved scroll row and
                // plays a pending auto-play track if the service is already connected.
                refreshAdapter();
            }
        }
        else
        {
            // After recreation the restored flags stand; only a fresh start computes them while
            // the manager is busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast29901_track_types, R.array.Podcast29901_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner if an expansion is under way; with no menu yet, this only records
            // progressPending for onCreateOptionsMenu.
            if (Podcast29901_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // Display.getRotation returns one of the Surface.ROTATION_ constants; -1 stays when no
            // display is returned.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView()
    {
        // Layout that supplies the recycler, track_title and time_current views looked up
        // elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the screens treated as parents of this one, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast29901_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public final void onEpisodeClick(int whichRow)
    {
        // A negative row comes from no valid position, so no screen is opened.
        if (whichRow < 0)
        {
            return;
        }

        // CLEAR_TOP brings back an Episode screen already in the task and closes what is above it,
        // instead of stacking a second copy; TRACK_INDEX names the tapped row.
        Intent intent = new Intent(Podcast29901.this, Podcast29901_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", whichRow);

        // The playlist is handed over through the manager's static current playlist before
        // navigating, since the intent carries only the row index.
        Podcast29901_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.navigate(Podcast29901.this, new PendingNavigation(Podcast29901.this, intent));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved only when one exists; onCreate treats its presence as a
        // fetch to resume.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the stored
        // trackInfoScrollY is written as it stands.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Written under the keys onCreate reads, so the spinner, refresh item and expandable state
        // survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
    {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Stays false for unmatched ids, and for the repeat items when no playlist exists, so
        // those fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                // Each repeat item changes the mode only when a playlist exists; setRepeatMode
                // also updates the service and stores the choice in preferences.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
            {
                // The stop request is sent only while a service reference exists, but the item
                // counts as handled either way.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                boolean gotoTrack = false;
                // Same test as onPrepareOptionsMenu uses for the item's visibility: the service
                // must be playing a playlist from the same source and the shown playlist must have
                // a current row.
                if (playlist != null && audioService != null)
                {
                    boolean isActive = playlist.isSameSourceAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isActive && currentIndex != -1)
                    {
                        intent = new Intent(this, Podcast29901_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast29901_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        gotoTrack = true;
                    }
                }
                if (!gotoTrack)
                {
                    // Reached when no service is connected, the service plays another playlist, or
                    // the current index is -1.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text is chosen in order: the service's now-playing text plus the current
                // item's uri, else a description of the shown playlist's current item, else the
                // screen title through listening_to.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as absent, so it is not wrapped
                    // in listening_to.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        // With a title, the uri follows after one space; without one, the text is
                        // the uri alone.
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    // If nothing could be described, the text falls back to the screen's title.
                    shareText = getString(R.string.listening_to, ThemeUtils.getShareName(this, accentColor));
                }

                // An implicit ACTION_SEND with text/plain lets the system offer every app that
                // accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The visible row is saved before expansion so restoreScrollPosition can return to
                // it when the refreshed list arrives.
                saveListState();
                // Sends the EXPAND request and shows the spinner; PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING broadcast hides it again.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast29901");
                handled = true;
                break;
            }
        }
        // Unhandled ids go to the superclass, which handles items this screen does not know, such
        // as navigation.
        return handled || super.onOptionsItemSelected(item);
    }

    // Builds "title (artist, album, date) uri", leaving out the parts that are missing.
    private String buildTrackDescription(AudioItem audioItem)
    {
        // Builds "title (artist, album, date) uri" from the parts present and wraps the result in
        // listening_to; an item with no title yields just its uri.
        String description = "";
        if (audioItem != null)
        {
            description = audioItem.title;
            if (description != null && description.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.pubDate;

                // A part counts only when it is non-null and non-empty, so a blank artist is
                // treated like a missing one.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parentheses appear only when at least one part is present, and ", " goes
                // only between parts. Example: title "Ep 1", no artist, album "Show", a date: "Ep
                // 1 (Show, <date>)".
                if (hasArtist || hasAlbum || hasDate)
                {
                    description += " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }
                        if (hasDate)
                        {
                            Date trackDate = DateParser.parse(date);
                            // The date string is parsed by DateParser and formatted with
                            // abbreviated names and the date only, no time of day.
                            description += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasDate)
                        {
                            Date trackDate = DateParser.parse(date);
                            description += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate)
                    {
                        Date trackDate = DateParser.parse(date);
                        description += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    description += ")";
                }

                // The title is non-empty here, so the space always separates it, or the closing
                // parenthesis, from the uri.
                if (description.length() > 0)
                {
                    description += " ";
                }
                description += audioItem.uri;
            }
            else
            {
                // Without a title the description is the uri alone, or stays "" when the uri is
                // missing too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = audioItem.uri;
                }
            }
        }
        // The result always goes through listening_to, even when the description is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Performs the row action named by menuItemType. It returns true for every known type,
     * including when a check makes it do nothing, and false only for unknown types;
     * onContextItemSelected ignores the value.
     */
    private boolean processSelectedRow(int menuItemType, int whichRow)
    {
        switch (menuItemType)
        {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(whichRow);
                // Only remote items that are not live streams can be downloaded; a live stream has
                // no finite file to store.
                if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLiveStream())
                {
                    break;
                }

                // A fresh request code per call keeps each PendingIntent distinct, so a second
                // download-and-play does not replace the first one's play intent.
                int requestCode = IdGenerator.next();
                PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, whichRow, audioItem.title, requestCode);
                if (autoplayIntent != null)
                {
                    // With the cache bound the call is direct; otherwise the same request goes out
                    // as a DOWNLOAD intent, which starts the cache service if it is not running.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast29901");
                }
                else
                {
                    // Shown when createPlayPendingIntent returned null.
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(whichRow);
                if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLiveStream())
                {
                    break;
                }

                // Same eligibility as download-and-play, but with autoplay off and no play intent.
                if (audioCacheService != null)
                {
                    audioCacheService.download(audioItem.uri, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(whichRow);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case CONTEXT_MENU_STREAM:
            // Streaming and playing both go through playTrackAt, which lets the service choose
            // between the cached file and the network.
            case CONTEXT_MENU_PLAY:
            {
                playTrackAt(whichRow);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast29901");
                break;
            }
            case CONTEXT_MENU_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause is sent only when the service plays this playlist and the row is its
                    // current one; any other row leaves playback untouched.
                    boolean isActive = playlist.isSameSourceAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(whichRow);
                    if (isActive)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isActive = playlist.isSameSourceAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(whichRow);
                    if (isActive)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REWIND:
            {
                if (audioService != null && playlist != null)
                {
                    // On the playing row, rewinding seeks the player to 0 and clears the saved
                    // progress. On any other row, only the saved progress is cleared, so its next
                    // play starts from the beginning.
                    boolean isActive = playlist.isSameSourceAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(whichRow);
                    boolean needRefresh = false;
                    if (isActive)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(whichRow), 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.uriAt(whichRow), 0);
                        needRefresh = true;
                    }

                    // The list is redrawn so row progress indicators show the reset.
                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE:
            {
                if (playlist == null)
                {
                    break;
                }

                AudioItem audioItem = playlist.getItem(whichRow);
                if (audioItem != null)
                {
                    // Direct call when the cache is bound; otherwise a DELETE intent starts the
                    // service to remove the stored file.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE:
            {
                // Disabled sharing makes the action a no-op even if a menu entry reached here.
                if (!shareEnabled)
                {
                    break;
                }

                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(whichRow);
                    if (audioItem != null)
                    {
                        String shareText = buildTrackDescription(audioItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, ThemeUtils.getShareName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // Started only when an item was found, so the error toasts above are the only
                // feedback on failure.
                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }
            case CONTEXT_MENU_RINGTONE:
            {
                // Each ringtone-type action first needs write-settings access (from API 23), then
                // the storage permission, and only then setAsRingtone runs.
                if (!ringtoneEnabled)
                {
                    break;
                }

                // With write-settings access, the flow moves on to the storage permission; without
                // it, the user is sent to the system screen and onActivityResult resumes.
                if (canWriteSettings())
                {
                    requestRingtonePermission(CONTEXT_MENU_RINGTONE, whichRow);
                }
                else
                {
                    requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, whichRow);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION:
            {
                if (!notificationEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, whichRow);
                }
                else
                {
                    requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, whichRow);
                }
                break;
            }
            case CONTEXT_MENU_ALARM:
            {
                if (!alarmEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestRingtonePermission(CONTEXT_MENU_ALARM, whichRow);
                }
                else
                {
                    requestWriteSettingsPermission(CONTEXT_MENU_ALARM, whichRow);
                }
                break;
            }
            case CONTEXT_MENU_INFO:
            {
                if (playlist == null)
                {
                    break;
                }

                // Only the item is stored here; onPrepareDialog for the progress dialog starts the
                // matching fetch.
                AudioItem audioItem = playlist.getItem(whichRow);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            default:
                // Unknown types report false without any side effect.
                return false;
        }
        return true;
    }

    /**
     * Records the pending action and row before asking, so onActivityResult can resume it after
     * the system settings screen returns.
     */
    private void requestWriteSettingsPermission(final int type, int whichRow)
    {
        pendingRequestType = type;
        pendingTrackIndex = whichRow;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog installs this listener on both buttons, so the button
                        // constant in which tells OK from Cancel.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the system screen open directly on this
                                // app's own write-settings toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev233649.app217592"));
                                // The result arrives in onActivityResult with
                                // REQUEST_WRITE_SETTINGS; the pending fields are kept until then.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button clear the pending request, so a later
                            // settings result does nothing.
                            default:
                            {
                                // Cancel
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Dismissal by back press or an outside tap is treated like Cancel.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the ringtone-type sound once WRITE_EXTERNAL_STORAGE is granted. Without it, a rationale
     * dialog or a direct request follows, and onRequestPermissionsResult completes the action
     * using pendingTrackIndex.
     */
    private void requestRingtonePermission(int type, int whichRow)
    {
        pendingRequestType = type;
        pendingTrackIndex = whichRow;
        // Below API 23 the permission is granted at install, so this check passes there and the
        // action runs at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // true when the user has denied before without choosing not to be asked again, so the
            // explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the action type, which
                                        // onRequestPermissionsResult uses to pick ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Podcast29901.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Cancel
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation is needed; the action type again serves as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                        type);
            }
        }
        else
        {
            // Already granted: the action runs at once and the pending fields are cleared, since
            // no result callback will come.
            switch (type)
            {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(whichRow, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsRingtone(whichRow, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsRingtone(whichRow, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog with one click listener on both buttons and a separate listener
     * for dismissal by back press.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: the framework calls this once per id and keeps the dialog until
        // removeDialog, then onPrepareDialog runs before every show.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing clears showingTrackInfo, so the saved state no longer
                                // records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and drops the item; removeDialog
                        // discards the cached dialog so the next showDialog builds a new one. With
                        // no task, the cancel only dismisses it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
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
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled only while showingTrackInfo is set and the view exists, so a framework
                // restore without that flag shows the layout unchanged.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank.
                        String text = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text of each optional section are shown together
                    // or all set to GONE, so an empty section takes no space; the album, year,
                    // shoutcast and description sections below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    ScrollView scrollView;

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll offset when it is
                    // shown.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog's views are laid out;
                                // before layout the scroll view has no content height to move
                                // through.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Copied to a final local so the listeners below keep the item even after
                // trackInfoItem is cleared.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    // Three routes: a live stream is queried with StreamInfoTask, an asset with
                    // AssetInfoTask on its file descriptor, and any other item with ItemInfoTask
                    // on its uri.
                    if (audioItem.trackType.isLiveStream())
                    {
                        // A stream whose uri equals lastHtml skips the fetch and shows the dialog
                        // with empty stream information.
                        if (isNewHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public void onInfoReady(StreamInfo streamInfo)
                                {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onInfoError(String html, int errorCode)
                                {
                                    // For these two error codes the html is kept in lastHtml, so
                                    // isNewHtml compares the next stream's uri against it.
                                    if (errorCode == -3 || errorCode == -1)
                                    {
                                        lastHtml = html;
                                    }
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    // The progress dialog is discarded; no info dialog follows a
                                    // stream error.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            // For files the dialog shows artist, album and year from the fetched
                            // metadata plus the item's own title and description, with the
                            // shoutcast section left empty.
                            @Override
                            public void onInfoReady(final StreamInfo streamInfo)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Result handling is posted to the main thread, since dialog and
                                // view calls must run there.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            // A null result leaves these three sections empty,
                                            // which hides them in onPrepareDialog.
                                            trackInfoArtist = streamInfo != null ? streamInfo.getArtist() : "";
                                            trackInfoAlbum = streamInfo != null ? streamInfo.getAlbum() : "";
                                            trackInfoYear = streamInfo != null ? streamInfo.getYear() : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            // A new dialog starts at the top; a saved offset
                                            // applies only to a dialog restored after recreation.
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onInfoError(String html, int errorCode)
                            {
                                // On failure the dialog still opens with the item's own title and
                                // description, and the status line reports the error.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showTrackInfo(audioItem, StreamInfo.empty());
                                            setStatusText(getString(R.string.track_info_unable_to_get));
                                        }
                                    });
                                }
                            }
                        };

                        // Assets have no uri to open, so their metadata is read from a file
                        // descriptor into the APK.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String file = audioItem.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and file "ep1.mp3" give "audio/ep1.mp3";
                                // a null or empty folder leaves just "ep1.mp3".
                                String filePath = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it does not exist, which leads to the catch below.
                                assetInfoTask.execute(getAssets().openFd(filePath));
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                // The same fallback as onInfoError: the dialog opens without
                                // metadata and the status reports the failure.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            showTrackInfo(audioItem, StreamInfo.empty());
                                            setStatusText(getString(R.string.track_info_unable_to_get));
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
                            trackInfoTask = itemInfoTask;
                            itemInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // No item to inspect: the progress dialog is removed, a toast explains and the
                    // status line is cleared.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast29901.this, R.string.track_info_unable_to_get, Toast.LENGTH_LONG).show();

                                setStatusText("");
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        // True only for a non-null uri that differs from lastHtml; a null uri counts as already
        // known, so no fetch starts.
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread fills the trackInfo fields from a
     * stream result and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the info dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String otherInfo;
                    // Compared by reference, so a result counts as empty only when it is the same
                    // object StreamInfo.empty() returns.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // A stream name goes under the title after a blank line; example: title
                        // "Live" and name "Station" give "Live", an empty line, then "Station".
                        trackInfoTitle = streamInfo.getName().length() > 0
                                ? audioItem.title + lineSep + lineSep + streamInfo.getName()
                                : audioItem.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value selects the online label; the listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        sb.append(getString(streamInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate,
                                streamInfo.bitrate));
                        otherInfo = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        otherInfo = "";
                    }

                    trackInfoShoutcast = otherInfo;
                    // Stream results carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is visible the item is pinned to the toolbar with a share icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable, and it shows the spinner
        // at once if a refresh began before the menu existed.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshing();
            }
        }
        else
        {
            // Nulled so showRefreshing and hideRefreshing do not act on a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean visible = false;
            // The item is visible only when the service plays a playlist from the same source and
            // this playlist has a current row, which is also what handling it requires.
            if (playlist != null && audioService != null)
            {
                boolean isActive = playlist.isSameSourceAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isActive && currentIndex != -1)
                {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        // Ads get another load attempt when the superclass reports a delayed ad load.
        AdManager.loadContentAd();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service, so the activity calls its methods
            // directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist whatsPlaying = audioService.getPlaylist();
                // A service playlist with no items counts as nothing playing.
                if (whatsPlaying != null && whatsPlaying.size() != 0)
                {
                    if (playlist.isSameSourceAs(whatsPlaying))
                    {
                        // When the service already plays the same source, the list adopts the
                        // service's instance so both share one current index and state.
                        playlist = whatsPlaying;

                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(whatsPlaying);
                        }
                    }
                }
                else
                {
                    // Nothing playing in service right now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // A sync runs on each connection so row states match what the service is doing
                // now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // An explicit auto-play row wins over the play-first request, and both are cleared
                // so each plays at most once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service reference arrives the same way as the audio service's.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own file is merged into it; a
            // LOADED broadcast naming either file makes AudioCacheServiceReceiver sync again.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast29901_cache.dat");

            if (audioService != null && playlist != null)
            {
                // Caching is switched on only when the service plays this screen's playlist.
                if (playlist.isSameSourceAs(audioService.getPlaylist()))
                {
                    audioService.setCacheEnabled(true);
                }
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Rows read download and progress state from the cache, so the adapter gets it as
                // soon as it is bound.
                adapter.setCacheSource(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // A disconnect from the cache drops the saved cache source and the list's cache source. Rows
            // cannot show cache state without the service.
            cacheSource = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, since they describe rows not on this
            // screen.
            if (!isPlayerActive())
            {
                return;
            }

            if ("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev233649.app217592.extra.STATE");
                intent.getIntExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 0);

                // A playback state change redraws every row, which covers both the old and the new
                // current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the seek bar and time label to the broadcast position, defaulting to 0
                    // when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev233649.app217592.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TextFormat.formatTime(position));
                }
            }
            else if ("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev233649.app217592.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
                // Service errors are shown in the status line, replacing the track title.
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev233649.app217592.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev233649.app217592.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the new playlist goes to the service
                // only when it holds nothing or plays the source this screen shows.
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameSourceAs(playlist));

                // A loaded playlist always gets repeat OFF and the current play order, whatever
                // was saved with it.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Podcast29901_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current row and state into the new playlist before the
                    // list is redrawn.
                    syncCurrentIndex(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved back under PLAYLIST_FILENAME.
                    savePlaylist();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so one is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameSourceAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // Handled like a load, except no save is requested here; expandPlaylist already
                // asked the manager to save after expanding.
                Playlist expandedPlaylist = Podcast29901_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncCurrentIndex(playlist);
                    refreshAdapter();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the spinner cannot stay on.
                hideRefreshing();
            }
            else if ("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatusStr = intent.getStringExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.STATUS");
                if (errorStatusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // ErrorStatus constant.
                    ErrorStatus errorStatus = ErrorStatus.valueOf(errorStatusStr);
                    switch (errorStatus)
                    {
                        // Only an expansion error changes the screen, by stopping the spinner;
                        // other errors leave it as it is.
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Any change of a download's status redraws all rows, since the broadcast handling
                // here does not look up a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                // The toast appears only for a uri that belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast29901.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                if (filename != null)
                {
                    // Only the shared cache file and this screen's file trigger a new sync and
                    // redraw; loads of other files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast29901_cache.dat"))
                    {
                        // New cache state available, force a full refresh...
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
                // A non-empty message from the cache is shown as a long toast.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast29901.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // The settings screen returns no useful result code, so the permission is checked
                // again directly.
                if (canWriteSettings())
                {
                    // Resumes the ringtone flow at the storage-permission step with the remembered
                    // action and row.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Write access is still missing, so the pending request is dropped.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the WRITE_SETTINGS permission is granted at install, so true; from API 23
        // the user must allow it in system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the ringtone-type action types; other codes go to the superclass.
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case CONTEXT_MENU_RINGTONE:
            {
                // An empty results array means the request was interrupted, which counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // Cleared for every request code, whether granted, denied or handed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Brings cache records in line with the files on disk and the service's playback state in the
     * background, returning whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... ignored)
        {
            // The services are read once here, since onStop and onDestroy may clear the fields
            // while this runs.
            final AudioCacheService audioCacheService = Podcast29901.this.audioCacheService;
            final AudioService audioService = Podcast29901.this.audioService;
            boolean needUpdate = false;
            // Without a playlist or a bound cache there is nothing to reconcile, and the result is
            // false.
            if (playlist != null && audioCacheService != null)
            {
                // Checked once per run; queued downloads resume only while the network is
                // available.
                boolean isOnline = NetworkState.isAvailable();

                if (audioService != null)
                {
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row here is treated as playing.
                    boolean isDisplayedAudioPlaying = playlist.isSameSourceAs(audioService.getPlaylist());
                    AudioItem currentItem = isDisplayedAudioPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int trackCount = playlist.size();
                    // The loop stops early when cancel is called, as onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(currentItem);

                        if (audioCacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A persistent record whose file is gone loses its persistent flag. A
                            // downloaded record becomes persistent if its file exists, or resets
                            // to NONE if it does not, and both of those count as changes.
                            if (cacheItem.persistent)
                            {
                                if (!isCachedFile(cacheItem.fileName))
                                {
                                    audioCacheService.setPersistent(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isCachedFile(cacheItem.fileName))
                                {
                                    audioCacheService.setPersistent(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            // Read from the record fetched above, as it was before the updates
                            // just made.
                            CacheItem.CacheState state = cacheItem.status;

                            // QUEUED remote, non-live items start downloading again once online.
                            if (isOnline && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                                {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A row marked PLAYING or STREAMING that is no longer the
                                // service's current item of this playlist becomes STOPPED.
                                if (!isDisplayedAudioPlaying || !isPlayingItem)
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // The current item then takes STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves its record unchanged.
                        if (isDisplayedAudioPlaying && isPlayingItem)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    needUpdate = true;
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    final int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (audioCacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.persistent)
                            {
                                if (!isCachedFile(cacheItem.fileName))
                                {
                                    audioCacheService.setPersistent(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isCachedFile(cacheItem.fileName))
                                {
                                    audioCacheService.setPersistent(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                @SuppressWarnings("unused")
                AudioCacheService cacheService = audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean refreshNeeded)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && refreshNeeded && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int whichRow)
    {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(whichRow))
        {
            return;
        }

        // Every entry uses the action type as group id and the row as item id, which
        // onContextItemSelected reads back.
        AudioItem audioItem = playlist.getItem(whichRow);

        // Header
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without the cache service bound, only share and info are offered.
        if (audioCacheService != null)
        {
            // Remote items not stored on the device get download and stream entries; local or
            // stored items get the play entries instead.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !audioCacheService.isStored(audioItem.uri))
            {
                if (downloadsEnabled)
                {
                    CacheItem.CacheState downloadState;
                    // The status is read once inside the expression. Download is offered unless
                    // the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
                    // download-and-play is also withheld while STREAMING.
                    boolean canDownload = audioCacheService != null
                            && (downloadState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload)
                    {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, whichRow, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD, whichRow, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only during an active download.
                if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, whichRow, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState;
                // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                // DOWNLOADED or PLAYING.
                boolean canStream = audioCacheService != null
                        && (streamState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream)
                {
                    menu.add(CONTEXT_MENU_STREAM, whichRow, Menu.NONE, R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind act only on the current row of the playlist the service
                // holds.
                boolean activeForUI = audioService != null
                        && playlist.isSameSourceAs(audioService.getPlaylist());
                boolean trackIsCurrent = activeForUI && playlist.isCurrentIndex(whichRow);
                if (trackIsCurrent && audioService.isPlaying())
                {
                    menu.add(CONTEXT_MENU_PAUSE, whichRow, Menu.NONE, R.string.audio_context_menu_pause);
                }

                // Stop appears while playing or paused, and rewind too once playback has moved
                // past 0.
                if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(CONTEXT_MENU_STOP, whichRow, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(CONTEXT_MENU_REWIND, whichRow, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For any other row, rewind appears when the cache holds saved progress above
                    // 0.
                    if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(CONTEXT_MENU_REWIND, whichRow, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else
            {
                boolean activeForUI = audioService != null
                        && playlist.isSameSourceAs(audioService.getPlaylist());
                boolean trackIsCurrent = activeForUI && playlist.isCurrentIndex(whichRow);
                // Playback state is read from the playlist, which syncCurrentIndex keeps in step
                // with the service.
                AudioService.PlaybackState playbackState = playlist.state;

                // Play is offered unless this row is the one currently playing.
                if (!(trackIsCurrent && playbackState == AudioService.PlaybackState.Playing))
                {
                    menu.add(CONTEXT_MENU_PLAY, whichRow, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (trackIsCurrent)
                {
                    // Pause appears while playing or preparing, stop in any state but Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(CONTEXT_MENU_PAUSE, whichRow, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(CONTEXT_MENU_STOP, whichRow, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                    {
                        menu.add(CONTEXT_MENU_REWIND, whichRow, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (audioCacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(CONTEXT_MENU_REWIND, whichRow, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for items with a stored file.
                if (audioItem != null && audioCacheService.isStored(audioItem.uri))
                {
                    menu.add(CONTEXT_MENU_DELETE, whichRow, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled)
        {
            menu.add(CONTEXT_MENU_SHARE, whichRow, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The info entry is added for every valid row.
        menu.add(CONTEXT_MENU_INFO, whichRow, Menu.NONE, R.string.track_info_dialog_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row, so -1 means no row and goes to the superclass.
        int whichRow = item.getItemId();
        if (whichRow != -1)
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    processSelectedRow(CONTEXT_MENU_RINGTONE, whichRow);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION:
                {
                    processSelectedRow(CONTEXT_MENU_NOTIFICATION, whichRow);
                    break;
                }
                case CONTEXT_MENU_ALARM:
                {
                    processSelectedRow(CONTEXT_MENU_ALARM, whichRow);
                    break;
                }
                case CONTEXT_MENU_SHARE:
                {
                    processSelectedRow(CONTEXT_MENU_SHARE, whichRow);
                    break;
                }
                case CONTEXT_MENU_DELETE:
                {
                    processSelectedRow(CONTEXT_MENU_DELETE, whichRow);
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    processSelectedRow(CONTEXT_MENU_DOWNLOAD_AND_PLAY, whichRow);
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD:
                {
                    processSelectedRow(CONTEXT_MENU_DOWNLOAD, whichRow);
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    processSelectedRow(CONTEXT_MENU_CANCEL_DOWNLOAD, whichRow);
                    break;
                }
                // Stream and play are both sent as CONTEXT_MENU_PLAY, which processSelectedRow
                // handles the same way.
                case CONTEXT_MENU_STREAM:
                case CONTEXT_MENU_PLAY:
                {
                    processSelectedRow(CONTEXT_MENU_PLAY, whichRow);
                    break;
                }
                case CONTEXT_MENU_PAUSE:
                {
                    processSelectedRow(CONTEXT_MENU_PAUSE, whichRow);
                    break;
                }
                case CONTEXT_MENU_STOP:
                {
                    processSelectedRow(CONTEXT_MENU_STOP, whichRow);
                    break;
                }
                case CONTEXT_MENU_REWIND:
                {
                    processSelectedRow(CONTEXT_MENU_REWIND, whichRow);
                    break;
                }
                case CONTEXT_MENU_INFO:
                {
                    processSelectedRow(CONTEXT_MENU_INFO, whichRow);
                    break;
                }
                default:
                    // Groups not created here belong to the superclass.
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // True if the cache has a file for this path and it still exists on disk.
    private boolean isCachedFile(String path)
    {
        // Null or empty names, or an unbound cache, return false without touching the disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    private boolean isPlayerActive()
    {
        // True only when the service is connected and plays a playlist from the same source as the
        // one shown.
        return audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist());
    }

    private void setStatusText(String text)
    {
        // Stored even when the view is missing, so the saved instance state still carries the
        // text.
        statusText = text;

        // The lookup is cached; playTrackAt and onStop null the field so the next call looks the
        // view up again.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Same lazy lookup as the title view; the reference is kept until the activity goes away.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setAsRingtone(int index, int type)
    {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and telephony or a non-ringtone type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                // An invalid index gives null instead of reaching getItem, which leads to the
                // could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service receives the item, the asset folder and the RingtoneManager
                        // type it should set.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev233649.app217592.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev233649.app217592.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev233649.app217592.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        // Example: on a device without a phone radio, a notification or alarm
                        // sound can be set, but TYPE_RINGTONE ends here.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED passes, so a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String ringtoneTypeName(int type)
    {
        int resId;
        // Maps a RingtoneManager type to its label for the error toasts; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        // Repeat mode applied to every playlist loaded or expanded by the manager.
        return Playlist.RepeatMode.OFF;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // The mode is applied to the service, the shown playlist and the preferences, so
            // playback, display and the next start agree.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev233649.app217592.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name, so reading it back needs RepeatMode.valueOf with the same
                // constant names.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (!(message == null || message.length() <= 0))
        {
            if (message != null && message.length() > 0)
            {
                // The toast is created once and its text replaced, so rapid taps update one
                // message.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void refreshAdapter()
    {
        // Called from broadcasts and onCreate; with no list view there is nothing to update.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // First call: the adapter gets this activity as context and both listeners, plus the
            // playlist, the cache (which may still be null) and this screen's row layout.
            recyclerView.setAdapter(new EpisodeListAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast29901));
        }
        else
        {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Later calls swap in the new playlist, and the cache only when it is bound, so a
                // null does not overwrite a cache the adapter already holds.
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved by saveListState.
        restoreScrollPosition();

        // Without the service, pending auto-play waits for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // An auto-play request is honoured only while the service is stopped, or paused on a
            // different playlist. It is then cleared either way, so it runs at most once.
            if (autoPlayTrack >= 0)
            {
                boolean activeForUI = playlist.isSameSourceAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives way to the requested row;
                // one paused on this playlist keeps its state.
                if (audioService.isStopped() || (audioService.isPaused() && !activeForUI))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean activeForUI = playlist.isSameSourceAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activeForUI))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            // Reached after either branch, so the play-first request is cleared whether or not it
            // played.
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity; with no saved row, 0 is used.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int whichRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(whichRow);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1, meaning no row is fully visible, becomes
            // 0.
            int whichRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (whichRow == -1)
            {
                whichRow = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", whichRow);
                    if (playlist != null)
                    {
                        // Playback state and current row are saved alongside the scroll row.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    ed.commit();
                }
            }
        }
    }

    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist currentPlaylist,
                                                 int whichRow,
                                                 String title,
                                                 int requestCode)
    {
        Intent intent = createPlayIntent(context, currentPlaylist, whichRow, title);
        // Flags 0 with a caller-supplied request code; reusing a code with an equal intent would
        // return the existing PendingIntent.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist currentPlaylist, int whichRow, String title)
    {
        // Explicit PLAY intent for AudioService carrying the row, player type, playlist id,
        // manager action prefix and, when non-empty, the title.
        Intent playIntent = new Intent("com.mivorio.dev233649.app217592.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", whichRow);
        playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
        if (currentPlaylist != null)
        {
            playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYLIST_MANAGER_PREFIX", Podcast29901_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TITLE", title);
        }

        // A LOAD intent for the manager travels inside as a PendingIntent under its own fresh
        // request code.
        Intent loadIntent = Podcast29901_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return playIntent;
    }

    private void playTrackAt(int whichRow)
    {
        if (playlist != null)
        {
            // The current index is set before playing, so the row highlight and the service agree.
            playlist.setCurrentIndex(whichRow);
        }

        AudioItem audioItem = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // The item comes from the adapter, so without an adapter, or with no item at the row,
            // nothing plays.
            audioItem = (AudioItem) adapter.getItem(whichRow);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", whichRow);

                if (audioCacheService != null)
                {
                    // Playback resumes from the cache's saved position; a value of 0 or more is
                    // passed as SEEK_TO, including 0.
                    int seekTo = audioCacheService.getProgress(audioItem.uri);
                    if (seekTo >= 0)
                    {
                        playIntent.putExtra("com.mivorio.dev233649.app217592.extra.SEEK_TO", seekTo);
                    }
                }

                // Starting the service keeps it running on its own after this activity unbinds.
                startService(playIntent);

                // Cleared so setStatusText looks the title view up again.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    // Binds with the play intent when no connection exists yet; onServiceConnected
                    // then wires the service to this screen.
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.action.SAVE",
                null, this, Podcast29901_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist to save from its static current playlist, so it must be
        // set before the service starts.
        Podcast29901_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast29901_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying this screen's name, kind, order,
        // repeat mode and detail class, then expands it from the four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_KEY;
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "com.mivorio.dev233649.app217592.Podcast29901_Episode";
        Podcast29901_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast29901_track_files);
        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast29901_track_titles);
        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast29901_track_descriptions);
        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast29901_track_types);
        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why PLAYLIST_EXPANDED does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        showRefreshing();
    }

    private void showRefreshing()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the item's action view shows the progress view in the toolbar.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // No menu yet: the request is recorded and onCreateOptionsMenu starts the spinner.
            progressPending = true;
        }
    }

    private void hideRefreshing()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a spinner requested before the menu existed is not started
        // later.
        progressPending = false;
    }

    // Carries the service's current track and playback state over to the given playlist.
    private void syncCurrentIndex(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.beginSync();
                // An identical playlist needs no index lookup; only the playback state is copied
                // below.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // A different source returns at once, so the service keeps its playlist and
                    // the new one gets no index or state.
                    if (!servicePlaylist.isSameSourceAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item matches what the
                    // service is actually playing; otherwise the item is found in the new playlist
                    // by identity and then by uri.
                    if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves its current row
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The service then gets the new playlist; this also runs when the service held no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // AdManager.onRestart is called only for an expandable playlist.
        if (playlistExpandable)
        {
            AdManager.onRestart();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent;
        // The audio service is bound but not started here, so it runs only while bound unless
        // something else starts it.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            intent = new Intent("com.mivorio.dev233649.app217592.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheBindRequested = true;
            intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // Already bound from an earlier start: the cache files are selected and merged again
            // so records are current.
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast29901_cache.dat");
            }
        }

        if (audioCacheReceiver == null)
        {
            // The cache receiver listens for the seven actions handled in
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcast.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // The playback receiver listens for the five actions AudioServiceReceiver handles.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev233649.app217592.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev233649.app217592.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager receiver listens for the load, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll row and playback state each time the screen leaves the foreground.
        saveListState();
        configChangePending = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved on stop only if it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Podcast29901_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelling stops the loop and skips onPostExecute, so no redraw follows after stop.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // Unbinding also covers a bind that was requested but not yet connected.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The list loses its cache source on stop and gets it again from refreshAdapter or the connection
        // callbacks once the activity is visible again.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }

        // Must run while audioCacheService is still set, since it is nulled below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // A spinner left running is cleared so it does not stay on when the menu is rebuilt.
        hideRefreshing();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an info fetch so its callbacks do not act on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        RecyclerView.Adapter adapter;
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.prev:
            {
                // When the service plays this playlist, previous and next go to it; otherwise the
                // shown playlist's cursor moves and the list is redrawn.
                if (isPlayerActive())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.movePrevious();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayerActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL marks the move as a user step, distinct from automatic advancing at
                    // track end.
                    playlist.moveNext(Playlist.AdvanceType.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.play:
            {
                if (audioService != null)
                {
                    // The service gets the shown playlist and plays its current row, or row 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev233649.app217592.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev233649.app217592.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast29901");
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.indicator_shuffle:
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;

            case R.id.indicator_repeat:
                // Each tap moves the playlist's mode on: off, one track, all tracks, off.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: a playlist at ONE_TRACK moves to ALL_TRACKS, and the toast says all
                // songs repeat; with no playlist, the cycle starts from OFF.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private static String getAnalyticsEvent()
    {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
}
