/*
 * Loads one YouTube API request per intent into the app's content provider and reports progress by
 * broadcast. onHandleIntent reads the channel id and URL from the extras, announces FEED_STARTING,
 * records the refresh time for first-page loads, checks connectivity, then picks one of
 * YouTubeApiClient's loaders from the URL's last path segment. Failures show as toasts, posted
 * through a Handler made in onCreate. On success, a first-page load may delete the channel's
 * videos that the request did not update. The static pendingCount brackets each request, and
 * FEED_PROCESSED is sent only when it drops back to zero.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService
  extends IntentService
{
  // Number of feed requests currently being processed
  private static int pendingCount = 0;
  /**
   * Set from each intent's CHANNEL_ID extra and -1 until one arrives; it keys both the stored
   * refresh date and the stale-row delete.
   */
  private long channelId = -1L;
  /**
   * Created in onCreate, which runs on the main thread, so posted toasts run there while
   * onHandleIntent runs on the IntentService worker thread.
   */
  private Handler handler = null;
  private String url = "";
  
  public YouTubeService()
  {
    super("YouTubeService");
  }
  
  private void showToast(String message)
  {
    // Before onCreate the handler is null and the message is dropped.
    if (handler != null) {
      handler.post(new ToastRunnable(message, getApplicationContext()));
    }
  }
  
  public void onCreate()
  {
    super.onCreate();
    handler = new Handler();
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    Bundle extras = intent.getExtras();
    // Reset for each intent; if the URL extra is missing, getString returns null, and the check
    // below turns that into a failed load.
    url = "";
    if (extras != null)
    {
      // getLong returns 0 when the extra is absent.
      channelId = extras.getLong("CHANNEL_ID");
      url = extras.getString("URL");
      Intent startingIntent = new Intent();
      startingIntent.setAction("com.mivorio.dev233649.app217592.intent.action.FEED_STARTING");
      startingIntent.addCategory(Intent.CATEGORY_DEFAULT);
      startingIntent.putExtra("URL", url);
      startingIntent.putExtra("STARTING", true);
      sendBroadcast(startingIntent);
      // Incremented after the starting broadcast and decremented below on every path through this
      // block, so each request adds and removes exactly one.
      pendingCount += 1;
      boolean nextPage = extras.getBoolean("NEXT_PAGE", false);
      // Taken before the request runs, so the same value serves as the stored refresh date and as
      // the cutoff for deleting stale rows.
      String refreshTimestamp = TimeUtils.currentTimestamp();
      // Next-page loads keep the previous refresh date, so only a first-page load updates it;
      // commit writes synchronously on this worker thread before the request starts.
      if (!nextPage)
      {
        SharedPreferences refreshDates = getSharedPreferences("com.mivorio.dev233649.app217592.YouTubeRefreshDates", MODE_PRIVATE);
        if (refreshDates != null)
        {
          SharedPreferences.Editor editor = refreshDates.edit();
          if (editor != null)
          {
            editor.putString(String.valueOf(channelId), refreshTimestamp);
            editor.commit();
          }
        }
      }
      ContentResolver contentResolver = getContentResolver();
      boolean online;
      boolean loaded = false;
      if (!NetworkUtils.isLocalUrl("http://www.youtube.com/"))
      {
        // The permission result is cached in static NetworkUtils fields, so it is looked up once
        // per process; without ACCESS_NETWORK_STATE the device counts as offline.
        if (!NetworkUtils.permissionChecked)
        {
          NetworkUtils.hasNetworkStatePermission = NetworkUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE");
          NetworkUtils.permissionChecked = true;
        }
        online = (NetworkUtils.hasNetworkStatePermission) && (NetworkUtils.isConnected(this));
      }
      else
      {
        online = true;
      }
      if (online)
      {
        YouTubeApiClient client = new YouTubeApiClient(this);
        // A null URL, an empty URL or a null API key skips the request and is treated as a failed
        // load.
        if ((url != null) && (!url.equals("")) && (client.apiKey != null))
        {
          Uri uri = Uri.parse(url);
          if (uri != null)
          {
            // The request type is taken from the last path segment of the API URL
            int requestType;
            // Example: a URL whose path ends in /playlistItems yields "playlistItems", type 1 and
            // loadPlaylistItems; any segment not listed gives -1.
            String endpoint = uri.getLastPathSegment();
            if ((endpoint != null) && (!endpoint.equals("")))
            {
              if (endpoint.equals("channels")) {
                requestType = 0;
              } else if (endpoint.equals("playlistItems")) {
                requestType = 1;
              } else if (endpoint.equals("search")) {
                requestType = 2;
              } else {
                requestType = -1;
              }
            }
            else
            {
              requestType = -1;
            }
            switch (requestType)
            {
            case 0: 
              loaded = client.loadChannels(uri, channelId, contentResolver, nextPage);
              break;
            case 1: 
              loaded = client.loadPlaylistItems(uri, channelId, contentResolver, nextPage);
              break;
            case 2: 
              loaded = client.loadSearch(uri, channelId, contentResolver, nextPage);
              break;
            default: 
              // An unrecognised endpoint records error 51 on the client and counts as a failed
              // load.
              client.setError(51);
              loaded = false;
              break;
            }
          }
          else
          {
            loaded = false;
          }
        }
        else
        {
          loaded = false;
        }
        if (!loaded)
        {
          // The client's errorMessage is shown on the main thread through the handler.
          showToast(client.errorMessage);
        }
      }
      else
      {
        showToast(getString(R.string.no_data_connection));
      }
      pendingCount -= 1;
      // Removing stale videos only on a first-page load matters because a later page covers just
      // part of the feed. Rows whose last_update is older than this request's start timestamp were
      // not touched by it. Without a connection, or when the request fails, no row is touched, so
      // none is removed.
      if ((extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) && (!nextPage) && (loaded))
      {
        String[] selectionArgs = { String.valueOf(channelId), refreshTimestamp };
        contentResolver.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id= ? AND last_update < ?", selectionArgs);
      }
      // While other requests are still counted, the finished broadcast is held back; it carries
      // this request's URL.
      if (pendingCount == 0)
      {
        Intent processedIntent = new Intent();
        processedIntent.setAction("com.mivorio.dev233649.app217592.intent.action.FEED_PROCESSED");
        processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        processedIntent.putExtra("URL", url);
        processedIntent.putExtra("STARTING", false);
        sendBroadcast(processedIntent);
      }
    }
  }
  
  /**
   * Keeps the application context, which outlives the service, and skips the toast if that context
   * is null.
   */
  static final class ToastRunnable
    implements Runnable
  {
    private final Context context;
    private final String message;
    
    public ToastRunnable(String message, Context context)
    {
      this.message = message;
      this.context = context.getApplicationContext();
    }
    
    public final void run()
    {
      if (context != null) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
