/*
 * RecyclerView adapter over the cursor that YouTubeActivityBase's loader hands to swapCursor; with
 * no cursor it reports zero items. A layout listener keeps each card's image at the configured
 * aspect ratio. Binding goes through the activity's ItemBindingUtils, and a tap opens the YouTube
 * watch page for the row's video id.
 */
package com.mivorio.dev233649.app217592;

import android.content.ActivityNotFoundException;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mivorio.dev233649.app217592.YouTubeContract.Videos;

/**
 * Video cards of a YouTube screen from the provider's cursor; a tap opens the video in another app.
 */
public class YouTubeAdapter extends RecyclerView.Adapter<YouTubeAdapter.VideoHolder> {

    private final YouTubeActivityBase activity;
    /**
     * Width and height as two integers separated by a colon, width first, such as "16:9". Any
     * other form throws when a card is created.
     */
    private final String aspectRatio;
    private Cursor cursor;

    public YouTubeAdapter(YouTubeActivityBase activity, String aspectRatio) {
        this.activity = activity;
        this.aspectRatio = aspectRatio;
    }

    public void swapCursor(Cursor c) {
        cursor = c;
        notifyDataSetChanged();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(activity).inflate(R.layout.youtube_list_item, parent, false);
        final View image = card.findViewById(R.id.image);
        final String[] ratio = aspectRatio.split(":");
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // For "16:9" and an image 320 px wide: 320 * 9 / 16 = 180 px. Integer division
                // drops any fraction.
                int height = (right - left) * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
                // Only a changed height is written, which keeps the re-layout from triggering
                // itself again and again.
                if (height != v.getLayoutParams().height) {
                    v.getLayoutParams().height = height;
                    // The layout request is posted, so it runs after the current layout pass
                    // rather than inside it.
                    v.post(new Runnable() {
                        public void run() {
                            image.requestLayout();
                        }
                    });
                }
            }
        });
        return new VideoHolder(card);
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Positions come from the RecyclerView and stay below getCount, so the move lands on a
        // row.
        cursor.moveToPosition(position);
        // Kept on the holder so the click handler knows which video to open.
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow(Videos.VIDEO_ID));
        activity.getItemBindingUtils().bindItem(holder.itemView, cursor.getString(cursor.getColumnIndexOrThrow(Videos.TITLE)), null,
                DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow(Videos.PUBLISHED_AT))),
                cursor.getString(cursor.getColumnIndexOrThrow(Videos.THUMBNAIL_URL)));
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        String videoId;

        VideoHolder(View card) {
            super(card);
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                IntentUtils.openExternalUrl(activity, "http://www.youtube.com/watch?v=" + videoId);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
