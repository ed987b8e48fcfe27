package com.mivorio.dev233649.app217592;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/**
 * A background fetch of tweets; it reports to its listener on the UI thread.
 */
public abstract class TweetFetchTask extends AsyncTask<String, Void, Void> {

    public interface TweetFetchListener {
        /** The stored time (epoch milliseconds as a string) before which no request is sent, "" for none. */
        String getRetryTime();

        void setRetryTime(String retryTime);

        /**
         * The time before which requests are skipped.
         */
        void onRateLimited(Date retryTime);

        /**
         * newCacheEntries maps screen name to display name. On error or cancel, tweets and entries
         * are null.
         */
        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> newCacheEntries, boolean newer, Paging paging);

        void onError(String message);
    }
}
