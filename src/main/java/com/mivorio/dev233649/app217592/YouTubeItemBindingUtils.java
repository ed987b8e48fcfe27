package com.mivorio.dev233649.app217592;

import android.view.View;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Binds a video card: title, publishing date and thumbnail (fetched off the UI thread).
 */
public class YouTubeItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bindItem(View card, String title, String description, Date date, String imageUrl) {
        setText(card, R.id.title_text, title);
        setText(card, R.id.date_text, date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
        loadImage((ImageView) card.findViewById(R.id.image), imageUrl);
    }
}
