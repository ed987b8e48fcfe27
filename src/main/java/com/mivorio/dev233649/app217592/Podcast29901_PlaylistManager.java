/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. The static currentPlaylist links the
 * steps: a successful load or expand stores its playlist there, and EXPAND and SAVE read it, so
 * EXPAND needs a playlist set first. Each step records its progress through setStatus, which also
 * persists it so the static status checks can read it from other components. CANCEL is caught in
 * onStartCommand on the main thread and marks the running loader or expander; onHandleIntent
 * checks those marks after the work returns.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29901_PlaylistManager extends IntentService
{
	public Podcast29901_PlaylistManager()
	{
		super("Podcast29901_PlaylistManager");
	}

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Expander expander;

	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND read it to end early with a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static volatile Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Starts as UNKNOWN; error broadcasts send the name of whatever value it holds at send time.
	 */
	private volatile ErrorStatus status = ErrorStatus.UNKNOWN;

	/*
	 * Creates intent for loading a playlist from a specified file.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Explicit intent, so it reaches only this service.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast29901_PlaylistManager.class);
		loadIntent.putExtra(getExtraPrefix() + "FILENAME", fileName);
		// A max age of 0 disables the staleness check.
		loadIntent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", (long)0);
		return loadIntent;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager.";
	}

	private static String getBroadcastPrefix()
	{
		return getActionPrefix() + "broadcast.";
	}
	
	private static String getExtraPrefix()
	{
		// Extras use this prefix, which differs from the action prefix, so receivers must build
		// extra keys from it.
		return "com.mivorio.dev233649.app217592.PlaylistManager.extra.";
	}
	
	/*
	 * Loads a playlist from a specified file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasError())
				{
					long elapsed = now - loader.timestampMillis;
					// Example: maxAge 3,000, timestamp 1,000, now 5,000 gives elapsed 4,000, so
					// STALE and a null result; a timestamp later than now also counts as stale.
					if(maxAgeMilliSecs > 0 && (elapsed < 0 || elapsed > maxAgeMilliSecs))
					{
						setStatus(ErrorStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(ErrorStatus.FRESH);
						AudioService.notifyPlaylistLoaded(result);
					}
				}
				else if(loader.hasError())
				{
					setStatus(ErrorStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(ErrorStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(ErrorStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, a null or empty name and an IOException all end in ERROR_SAVING and an
		// error broadcast below.
		if(playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(ErrorStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it uncancelled while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			
			try
			{
				loader.save(this, fileName);
				setStatus(ErrorStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returns so the error path below runs only on failure.
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(ErrorStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(ErrorStatus value)
	{
		status = value;
		// The status is also persisted so the static isLoadingOrExpanding, isExpanding and
		// isSavingOrExpanding checks can read it from another component without a reference to
		// this service.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, ErrorStatus value)
	{
		// commit writes synchronously, so the status is stored before the worker thread moves on.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getBroadcastPrefix() + "PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(getExtraPrefix() + "FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getBroadcastPrefix() + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the status before broadcasting.
		broadcast.putExtra(getExtraPrefix() + "STATUS", status.name());
		if(fileName != null)
			broadcast.putExtra(getExtraPrefix() + "FILENAME", fileName);
		if(playlistId != null)
			broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; stored names come from name(), so valueOf maps
	 * them back.
	 */
	private static ErrorStatus getStatus(ContextWrapper context)
	{
		ErrorStatus result = ErrorStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev233649.app217592.Podcast29901.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString("STATUS", ErrorStatus.UNKNOWN.name());
			result = ErrorStatus.valueOf(name);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		ErrorStatus status = getStatus(context);
		return (status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		ErrorStatus status = getStatus(context);
		return (status == ErrorStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		ErrorStatus status = getStatus(context);
		return (status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING);
	}

	@Override
    public void onCreate()
    {
		super.onCreate();
		// Done here because IntentService calls onCreate before any onHandleIntent, and every
		// broadcast needs this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy()
    {
		//If not saving, cancel loading.
		if(status != ErrorStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status is.
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return; 
		
		final String action = intent.getAction();
		if((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(ErrorStatus.LOADING);
			String fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// Without the extra, the limit is one day (24 × 60 × 60 × 1000 = 86,400,000 ms);
			// createLoadIntent always sends 0.
			long maxAgeMilliSecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if(fileName == null || "".equals(fileName))
			{
				setStatus(ErrorStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Checked after loading, so a CANCEL that arrives during the load wins over any
				// result.
				boolean loadCancelled = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
				if(loadCancelled)
				{
					setStatus(ErrorStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if(playlist != null)
				{				
					if(playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(getBroadcastPrefix() + "PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// this playlist.
						Podcast29901_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(getExtraPrefix() + "FILENAME", fileName);
						broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getBroadcastPrefix() + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
					broadcast.putExtra(getExtraPrefix() + "STATUS", status.name());
					broadcast.putExtra(getExtraPrefix() + "FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(ErrorStatus.EXPANDING);
			
			Playlist playlist = null;
			Playlist currentPlaylist = getCurrentPlaylist();
			if(currentPlaylist == null)
			{
				setStatus(ErrorStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept for the error broadcasts after expansion.
			String playlistId = currentPlaylist.id;
			
			// Each resource id defaults to 0 when its extra is absent.
			int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// A null fileName passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
			
			if(cancelled)
			{
				setStatus(ErrorStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
			}
			else if(currentPlaylist != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
					if(expander != null)
					{
						// The four arrays are passed as parallel inputs to expand.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copies the metadata so the expanded playlist keeps it.
						expander.author = currentPlaylist.author;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.description = currentPlaylist.description;
						expander.link = currentPlaylist.link;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Detects a CANCEL that onStartCommand applied while expand was running.
			boolean expandCancelled = (expander != null && expander.isCancelled());
			if(expandCancelled)
			{
				setStatus(ErrorStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if(playlist != null)
			{
				setStatus(ErrorStatus.EXPANDED);
				AudioService.notifyPlaylistExpanded(playlist);
				if(playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getBroadcastPrefix() + "PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the stored playlist so a later SAVE writes the expanded one.
					Podcast29901_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if(saveAfterExpanding)
				{
					// Runs after the EXPANDED broadcast; savePlaylist sets its own SAVING and
					// SAVED or ERROR_SAVING status.
					savePlaylist(playlist, fileName);
				}
			}
			else
			{
				setStatus(ErrorStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if((getActionPrefix() + "action.SAVE").equals(action))
		{
			setStatus(ErrorStatus.SAVING);
			String fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			savePlaylist(getCurrentPlaylist(), fileName);
		}
		else if((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent would see this intent only
			// after the running work finishes.
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
