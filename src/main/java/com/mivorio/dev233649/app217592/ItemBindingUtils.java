package com.mivorio.dev233649.app217592;

import android.view.View;

import java.util.Date;

/** Binds one item's title, description, date and image URL to a card view. */
public abstract class ItemBindingUtils {
    public abstract void bindItem(View card, String title, String description, Date date, String imageUrl);
}
