package com.mivorio.dev233649.app217592;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Fills one list card from an item's fields. One instance is shared by every card of a screen,
 * so it keeps no view beyond one call.
 */
public abstract class ItemBindingUtils {

    public abstract void bindItem(View card, String title, String description, Date date, String imageUrl);

    /** Sets the text of the card's view with that id; a card without the view is left as it is. */
    protected static void setText(View card, int viewId, CharSequence text) {
        TextView view = (TextView) card.findViewById(viewId);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Hides the image when there is no URL; otherwise decodes it off the UI thread and shows it if
     * the (recycled) view still stands for that URL.
     */
    protected static void loadImage(final ImageView image, final String url) {
        // The tag is set before anything else so that a decode for an earlier URL that finishes
        // later no longer matches and is dropped.
        image.setTag(url);
        // Clears the recycled card's old picture while the new one loads.
        image.setImageDrawable(null);
        if (url == null) {
            image.setVisibility(View.GONE);
            return;
        }
        image.setVisibility(View.VISIBLE);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // A failed download leaves the image empty and visible.
                    return;
                }
                // Views may only be changed on the UI thread, so the bitmap is posted back to it.
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
