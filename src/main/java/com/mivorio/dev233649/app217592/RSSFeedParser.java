/*
 * Reads an RSS stream into RSSItem objects in document order with a namespace-aware pull parser. A
 * single pass keeps track of the item that is currently open and ignores elements outside any
 * item, such as the channel's own title. Un-namespaced title, link, description and pubDate fill
 * the open item. When withMedia is set, the first image enclosure or Media RSS content or
 * thumbnail element supplies its mediaUrl.
 */
package com.mivorio.dev233649.app217592;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the items of an RSS 2.0 document, in the feed's order.
 */
public final class RSSFeedParser {

    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    private RSSFeedParser() {
    }

    public static ArrayList<RSSItem> parse(InputStream in, boolean withMedia) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing lets media:content be told apart from a plain content element, and
        // gives plain elements the namespace "".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        ArrayList<RSSItem> items = new ArrayList<>();
        RSSItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && "".equals(parser.getNamespace())) {
                // Closing an item clears it, so channel elements that come after it are not
                // written into that item.
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            boolean plain = parser.getNamespace().isEmpty();
            if (plain && "item".equals(name)) {
                item = new RSSItem();
                items.add(item);
            } else if (item == null) {
                continue;
            } else if (plain && "title".equals(name)) {
                // nextText reads the element's text and stops on its end tag.
                item.title = parser.nextText();
            } else if (plain && "link".equals(name)) {
                item.link = parser.nextText();
            } else if (plain && "description".equals(name)) {
                item.description = parser.nextText();
            } else if (plain && "pubDate".equals(name)) {
                item.date = DateParser.parse(parser.nextText());
            } else if (withMedia && item.mediaUrl == null && isMedia(parser, plain, name)) {
                item.mediaUrl = parser.getAttributeValue(null, "url");
            }
        }
        return items;
    }

    private static boolean isMedia(XmlPullParser parser, boolean plain, String name) {
        if (plain) {
            String type = parser.getAttributeValue(null, "type");
            return "enclosure".equals(name) && type != null && type.startsWith("image/");
        }
        // Namespaced elements count only in the Media RSS namespace, with no check on their type.
        return MEDIA_NS.equals(parser.getNamespace()) && ("content".equals(name) || "thumbnail".equals(name));
    }
}
