/*
 * Runs one timeline or list request as an AsyncTask. onPreExecute reads the stored retry time on
 * the UI thread, and doInBackground skips the request while that time is still ahead. Otherwise it
 * builds a client, using app-only auth when either access token part is empty, loads the page and
 * turns each status into a Tweet, collecting display names of authors missing from the shared
 * cache. onPostExecute reports one outcome: rate limited, an error followed by an empty load, or
 * the loaded tweets. A cancelled task reports an empty load.
 */
package com.mivorio.dev233649.app217592;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fetches one page of an account's timeline (params[0]) or of a list it owns (params[1], "" for
 * none). The REST and token URLs come from twitter4j.properties.
 */
public class TimelineTask extends TweetFetchTask {
    /**
     * The wait used when a rate-limit error carries no reset time: 15 minutes in milliseconds.
     */
    private static final long DEFAULT_WAIT = 15 * 60 * 1000L;

    /**
     * Maps screen names to display names; this task only reads it and hands new entries back
     * through the listener.
     */
    private final ConcurrentHashMap<String, String> cache;
    private final TweetFetchListener listener;
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;
    private final Paging paging;
    private final boolean newer;

    /**
     * Read on the UI thread in onPreExecute, so the worker never calls the listener.
     */
    private String retryTime;
    private List<Tweet> tweets;
    private HashMap<String, String> newCacheEntries;
    /**
     * Set in the background and read in onPostExecute; AsyncTask makes those writes visible on the
     * UI thread.
     */
    private Date rateLimitedUntil;
    private boolean rateLimitHit;
    private String errorMessage;

    public TimelineTask(ConcurrentHashMap<String, String> cache, TweetFetchListener listener,
                        String consumerKey, String consumerSecret, String accessToken,
                        String accessTokenSecret, Paging paging, boolean newer) {
        this.cache = cache;
        this.listener = listener;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.paging = paging;
        this.newer = newer;
    }

    @Override
    protected void onPreExecute() {
        retryTime = listener.getRetryTime();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // An empty or unparsable stored time throws NumberFormatException, which is ignored,
            // and the request goes ahead.
            long retryAt = Long.parseLong(retryTime);
            if (retryAt > System.currentTimeMillis()) {
                // rateLimitHit stays false here, so onPostExecute reports the wait without storing
                // the time again.
                rateLimitedUntil = new Date(retryAt);
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        String screenName = params[0];
        String listName = params[1];
        ConfigurationBuilder cb = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        // User auth needs both token parts; if either is empty the request runs with app-only
        // auth.
        boolean appOnly = accessToken.isEmpty() || accessTokenSecret.isEmpty();
        if (appOnly) {
            cb.setApplicationOnlyAuthEnabled(true);
        } else {
            cb.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);
        }
        Twitter twitter = new TwitterFactory(cb.build()).getInstance();
        // With no paging given, the request asks for the default first page.
        Paging p = paging != null ? paging : new Paging();
        try {
            if (appOnly) {
                // App-only requests need a bearer token fetched before the first call.
                twitter.getOAuth2Token();
            }
            ResponseList<twitter4j.Status> statuses;
            // An empty list name selects the account's own timeline.
            if (!listName.isEmpty()) {
                statuses = twitter.getUserListStatuses(screenName, listName, p);
            } else {
                statuses = twitter.getUserTimeline(screenName, p);
            }
            List<Tweet> loaded = new ArrayList<Tweet>();
            HashMap<String, String> entries = new HashMap<String, String>();
            for (twitter4j.Status s : statuses) {
                loaded.add(new Tweet(s.getId(), s.getText(), s.getUser().getName(), s.getUser().getScreenName()));
                String author = s.getUser().getScreenName();
                // Checking both maps adds each missing author once: three statuses by one uncached
                // author give a single entry.
                if (!cache.containsKey(author) && !entries.containsKey(author)) {
                    entries.put(author, s.getUser().getName());
                }
            }
            tweets = loaded;
            newCacheEntries = entries;
        } catch (TwitterException e) {
            if (e.exceededRateLimitation()) {
                RateLimitStatus status = e.getRateLimitStatus();
                rateLimitedUntil = status != null
                        ? new Date(status.getResetTimeInSeconds() * 1000L)
                        : new Date(System.currentTimeMillis() + DEFAULT_WAIT);
                rateLimitHit = true;
            } else {
                // The API's own error message is preferred over the exception text.
                errorMessage = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The rate-limit case is checked first, because tweets are also null when the request is
        // skipped.
        if (rateLimitedUntil != null) {
            if (rateLimitHit) {
                // The time is stored only when the limit came from the API, so a skipped request
                // does not write it back.
                listener.setRetryTime(String.valueOf(rateLimitedUntil.getTime()));
            }
            listener.onRateLimited(rateLimitedUntil);
        } else if (tweets == null) {
            listener.onError(errorMessage);
            // After an error the listener also gets a null load, so its load handling runs for
            // failures as well.
            listener.onTweetsLoaded(null, null, newer, paging);
        } else {
            listener.onTweetsLoaded(tweets, newCacheEntries, newer, paging);
        }
    }

    @Override
    protected void onCancelled(Void result) {
        // Called instead of onPostExecute when the task is cancelled.
        listener.onTweetsLoaded(null, null, newer, paging);
    }
}
