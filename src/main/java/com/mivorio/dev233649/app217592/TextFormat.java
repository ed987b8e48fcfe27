/*
 * Static helpers that turn milliseconds or seconds into clock text, and byte counts into localized
 * size strings or progress units.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times and download sizes for display.
 */
public class TextFormat {

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int ms) {
        // Integer division drops the fraction: 3,725,400 ms gives 3725 s, which is 1 h, 2 min and
        // 5 s, shown as "1:02:05"; 65,000 ms gives "1:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        // seconds must stay below 2,147,484 for the product to fit in an int.
        return formatTime(seconds * 1000);
    }

    public static String formatDownloadProgress(Context context, long done, long total, String format) {
        // format needs two %s slots, filled with the done size first and then the total.
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    public static String formatDownloadSize(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    public static int toProgressUnits(long bytes) {
        // Progress is counted in KiB so that long sizes fit an int: 5,000,000 bytes gives 4882.
        return (int) (bytes / 1024);
    }
}
