/*
 * Binds a list of Tweets to RecyclerView rows, each showing "Name @screen" above the text. The
 * list is held by reference, so addToTop and addToBottom change the caller's list as well and
 * notify the view about the one inserted row. Each row's holder creates its context menu with the
 * row's adapter position as group id, so the activity's menu handler can pass it to getTweet or
 * followUser.
 */
package com.mivorio.dev233649.app217592;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a timeline, newest first. A long press on a row opens its context menu (Follow, Share)
 * with the row's position as the group id.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * The caller's list itself, not a copy; changes made to it elsewhere must also be notified to
     * this adapter.
     */
    private final List<Tweet> tweets;

    public TweetAdapter(Activity activity, List<Tweet> tweets) {
        this.activity = activity;
        this.tweets = tweets;
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    public void addToTop(Tweet tweet) {
        // Inserting at index 0 moves the other rows down, and notifyItemInserted(0) tells the view
        // about the new row only.
        tweets.add(0, tweet);
        notifyItemInserted(0);
    }

    public void addToBottom(Tweet tweet) {
        tweets.add(tweet);
        // After the add, the new tweet sits at size minus one.
        notifyItemInserted(tweets.size() - 1);
    }

    /** Opens the follow page of the author of the tweet at the position; kind 1 is follow. */
    public void followUser(Activity activity, int position, int kind) {
        // getAdapterPosition gives -1 while a row has no position, so a menu group id can be out
        // of range; such calls do nothing.
        if (position < 0 || position >= tweets.size()) {
            return;
        }
        Tweet tweet = tweets.get(position);
        // The follow URL string resource takes the screen name as its format argument.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.twitter_follow_url, tweet.getScreenName())));
        try {
            // When no app can open the URL, the exception is ignored and nothing happens.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.twitter_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tweet tweet = tweets.get(position);
        holder.author.setText(tweet.getUserName() + " @" + tweet.getScreenName());
        holder.text.setText(tweet.getText());
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView author;
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.tweet_author);
            text = (TextView) itemView.findViewById(R.id.tweet_text);
            // Registering here makes a long press on the row build the menu below.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The group id carries the row position; the order values put Follow before Share.
            menu.add(getAdapterPosition(), R.id.follow_user, 0, R.string.twitter_follow_user);
            menu.add(getAdapterPosition(), R.id.share, 1, R.string.twitter_share);
        }
    }
}
