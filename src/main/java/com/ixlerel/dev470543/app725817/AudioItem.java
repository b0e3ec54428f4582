package com.ixlerel.dev470543.app725817;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset under the playlist folder, an http file or a live stream. The
 * uri is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the screens' track_types arrays as its lower-case name. A
     * PODCAST entry is an RSS feed that the playlist builder expands into FILE tracks.
     */
    public enum Type {
        ASSET,
        FILE,
        STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A non-null item that never matches a track, for screens that play nothing.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        // Description, artist, album and year play no part in sameness.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    boolean hasWebUri() {
        // The prefix check is case-sensitive, so an upper-case scheme does not count as a web uri.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A live stream never ends, so only http files can be saved to the cache.
     */
    boolean isDownloadable() {
        // A null uri gives false before type is read.
        return hasWebUri() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here. The read order in CREATOR must match this write order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is null only until it is read, after the other strings, below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a Type.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
