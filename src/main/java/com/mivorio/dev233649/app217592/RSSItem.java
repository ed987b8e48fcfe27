package com.mivorio.dev233649.app217592;

import java.io.Serializable;
import java.util.Date;

/**
 * One item of an RSS feed; handed to the item screen as an intent extra.
 */
public class RSSItem implements Serializable {
    /**
     * Each field is null when the feed item lacks that tag.
     */
    public String title, link, description, mediaUrl;
    /** Null when the item has no date. */
    public Date date;
}
