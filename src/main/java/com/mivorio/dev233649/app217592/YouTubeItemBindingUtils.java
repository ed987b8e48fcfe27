package com.mivorio.dev233649.app217592;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * Binds a video card: title, publishing date and thumbnail (fetched off the UI thread).
 */
public class YouTubeItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bindItem(View card, String title, String description, Date date, String imageUrl) {
        ((TextView) card.findViewById(R.id.title_text)).setText(title);
        ((TextView) card.findViewById(R.id.date_text)).setText(date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        ImageView image = (ImageView) card.findViewById(R.id.image);
        image.setImageDrawable(null);
        image.setTag(imageUrl);
        if (imageUrl != null) {
            new ImageTask(image, imageUrl).execute();
        }
    }

    /** Decodes the image in the background; sets it only if the (recycled) view still wants it. */
    static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView image;
        private final String url;

        ImageTask(ImageView image, String url) {
            this.image = image;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null && url.equals(image.getTag())) {
                image.setImageBitmap(bitmap);
            }
        }
    }
}
