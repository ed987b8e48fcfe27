package com.mivorio.dev233649.app217592;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads feed dates: RFC 822 as RSS writes them, else ISO 8601; the epoch when neither fits.
 */
public class DateParser {

    /**
     * Order matters because parse may match only the start of the text. "yyyy-MM-dd" comes last so
     * that it doesn't swallow full ISO timestamps.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    public static Date parse(String text) {
        if (text != null) {
            for (String format : FORMATS) {
                try {
                    // Locale.US lets English day and month names parse on a device set to any
                    // language.
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        // Null or unreadable text gives the epoch, never null.
        return new Date(0);
    }
}
