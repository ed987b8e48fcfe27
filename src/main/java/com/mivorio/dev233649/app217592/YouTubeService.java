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
  private long channelId = -1L;
  private Handler handler = null;
  private String url = "";
  
  public YouTubeService()
  {
    super("YouTubeService");
  }
  
  private void showToast(String paramString)
  {
    // Toasts are posted to the handler made in onCreate, so they show on the thread that created
    // the service rather than the worker thread.
    if (handler != null) {
      handler.post(new ToastRunnable(paramString, getApplicationContext()));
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
  
  protected void onHandleIntent(Intent paramIntent)
  {
    Bundle localBundle = paramIntent.getExtras();
    url = "";
    if (localBundle != null)
    {
      channelId = localBundle.getLong("CHANNEL_ID");
      url = localBundle.getString("URL");
      paramIntent = new Intent();
      paramIntent.setAction("com.mivorio.dev233649.app217592.intent.action.FEED_STARTING");
      paramIntent.addCategory("android.intent.category.DEFAULT");
      paramIntent.putExtra("URL", url);
      paramIntent.putExtra("STARTING", true);
      sendBroadcast(paramIntent);
      pendingCount += 1;
      boolean bool = localBundle.getBoolean("NEXT_PAGE", false);
      // This timestamp is both the stored refresh date and the cutoff for deleting stale rows
      // below, so both must use the same value.
      String str2 = TimeUtils.currentTimestamp();
      // A next-page load leaves the channel's refresh date unchanged, so it only records full
      // refreshes.
      if (!bool)
      {
        String str3 = String.valueOf(channelId);
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev233649.app217592.YouTubeRefreshDates", 0);
        if (localSharedPreferences != null)
        {
          SharedPreferences.Editor localEditor = localSharedPreferences.edit();
          if (localEditor != null)
          {
            localEditor.putString(str3, str2);
            localEditor.commit();
          }
        }
      }
      ContentResolver localContentResolver = getContentResolver();
      String str4 = url;
      boolean bool2;
      boolean bool3 = false;
      // The connectivity check is skipped when the YouTube base URL counts as local. The
      // network-state permission is looked up once and cached in NetworkUtils.
      if (!NetworkUtils.isLocalUrl("http://www.youtube.com/"))
      {
        if (!NetworkUtils.permissionChecked)
        {
          NetworkUtils.hasNetworkStatePermission = NetworkUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE");
          NetworkUtils.permissionChecked = true;
        }
        // Without the network-state permission the device is treated as offline and no request is
        // made.
        bool2 = (NetworkUtils.hasNetworkStatePermission) && (NetworkUtils.isConnected(this));
      }
      else
      {
        bool2 = true;
      }
      if (bool2)
      {
        YouTubeApiClient localClient = new YouTubeApiClient(this);
        long l = channelId;
        // An empty URL or a missing API key fails without a request and shows the client's current
        // error message.
        if ((str4 != null) && (!str4.equals("")) && (localClient.apiKey != null))
        {
          Uri localUri = Uri.parse(str4);
          if (localUri != null)
          {
            // The request type is taken from the last path segment of the API URL
            int i;
            String str5 = localUri.getLastPathSegment();
            if ((str5 != null) && (!str5.equals("")))
            {
              if (str5.equals("channels")) {
                i = 0;
              } else if (str5.equals("playlistItems")) {
                i = 1;
              } else if (str5.equals("search")) {
                i = 2;
              } else {
                i = -1;
              }
            }
            else
            {
              i = -1;
            }
            switch (i)
            {
            case 0: 
              bool3 = localClient.loadChannels(localUri, l, localContentResolver, bool);
              break;
            case 1: 
              bool3 = localClient.loadPlaylistItems(localUri, l, localContentResolver, bool);
              break;
            case 2: 
              bool3 = localClient.loadSearch(localUri, l, localContentResolver, bool);
              break;
            // Any other endpoint name sets error 51 and counts as a failed load.
            default: 
              localClient.setError(51);
              bool3 = false;
              break;
            }
          }
          else
          {
            bool3 = false;
          }
        }
        else
        {
          bool3 = false;
        }
        if (!bool3)
        {
          String str1 = localClient.errorMessage;
          showToast(str1);
        }
      }
      else
      {
        showToast(getString(R.string.no_data_connection));
      }
      // The counter drops before the stale-row delete, whether or not the load succeeded.
      pendingCount -= 1;
      // Removing stale videos only on a first-page load matters because a later page covers just
      // part of the feed. Rows whose last_update is older than this request's start timestamp were
      // not touched by it. Without a connection, or when the request fails, no row is touched, so
      // none is removed.
      if ((localBundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) && (!bool) && (bool3))
      {
        String[] arrayOfString = new String[2];
        arrayOfString[0] = String.valueOf(channelId);
        arrayOfString[1] = str2;
        localContentResolver.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id= ? AND last_update < ?", arrayOfString);
      }
      // The finished broadcast goes out only when no other request is still counted, so a listener
      // sees one end signal per burst of overlapping requests.
      if (pendingCount == 0)
      {
        paramIntent = new Intent();
        paramIntent.setAction("com.mivorio.dev233649.app217592.intent.action.FEED_PROCESSED");
        paramIntent.addCategory("android.intent.category.DEFAULT");
        paramIntent.putExtra("URL", url);
        paramIntent.putExtra("STARTING", false);
        sendBroadcast(paramIntent);
      }
    }
  }
  
  static final class ToastRunnable
    implements Runnable
  {
    private final Context context;
    private final String message;
    
    public ToastRunnable(String paramString, Context paramContext)
    {
      message = paramString;
      // Holding the application context keeps the runnable from retaining the service after it is
      // destroyed.
      context = paramContext.getApplicationContext();
    }
    
    public final void run()
    {
      if (context != null) {
        Toast.makeText(context, message, 0).show();
      }
    }
  }
}
