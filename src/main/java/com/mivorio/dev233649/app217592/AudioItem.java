/*
 * Parcelable track record with public fields and a track type that decides how the player opens
 * it. The type and the uri scheme together decide whether a track is remote, and tracks compare by
 * uri alone.
 */
package com.mivorio.dev233649.app217592;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the track's location and its key in the audio cache.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /**
     * Items are local files unless told otherwise.
     */
    public TrackType trackType = TrackType.FILE;

    public enum TrackType {
        /**
         * LIVE_STREAM is not remote by isRemote, even with an http uri.
         */
        FILE, ASSET, RESOURCE, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Both a remote or podcast type and an http or https uri are needed; a REMOTE item with a file
     * path is not remote.
     */
    public boolean isRemote() {
        return (trackType == TrackType.REMOTE || trackType == TrackType.PODCAST)
                && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return trackType == TrackType.FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isResource() {
        return trackType == TrackType.RESOURCE;
    }

    /**
     * A null or empty uri never matches, not even the same object.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * Null-safe on the first item; the second may be null as well, which gives false.
     */
    public static boolean tracksMatch(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts every field after it.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        // The type travels as its enum name; valueOf throws on a name this enum does not have.
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
