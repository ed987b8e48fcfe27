package com.mivorio.dev233649.app217592;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

/**
 * Binds a card's title, plain-text description and image; the date is not shown.
 */
public class TitleDescBindingUtils extends ItemBindingUtils {

    public TitleDescBindingUtils() {
    }

    @Override
    public void bindItem(View card, String title, String description, Date date, String imageUrl) {
        setText(card, R.id.title_text, title);
        // The date argument is ignored on these cards.
        setText(card, R.id.description_text, plainText(description));
        loadImage((ImageView) card.findViewById(R.id.image), imageUrl);
    }

    /** The description's HTML as plain text, without the placeholders that images leave. */
    static String plainText(String html) {
        if (html == null) {
            return "";
        }
        // Html.fromHtml leaves U+FFFC for each image, and trim drops the line breaks around block
        // tags.
        return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
    }
}
