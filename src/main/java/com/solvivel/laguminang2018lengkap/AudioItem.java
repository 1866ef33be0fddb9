/*
 * Describes a playlist track by uri, title, description, source type and optional tags, and passes
 * it between components as a Parcelable. The type decides where AudioService reads the data from,
 * and isCacheable picks the tracks the audio cache may download.
 */
package com.solvivel.laguminang2018lengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type names are the ones the screens' *_track_types arrays use.
 */
public class AudioItem implements Parcelable {

    enum Type {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET("asset"),
        /** A file on a server, which may be downloaded into the audio cache. */
        REMOTE("remote"),
        /** A live stream. */
        STREAM("stream"),
        /** An .m3u playlist file, bundled or remote, that expands into the tracks it lists. */
        PLAYLIST("playlist");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown name is taken as a bundled file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                // The name is trimmed and compared without case, so " Remote " gives REMOTE; null
                // is compared as an empty string, which matches no type.
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    Type type;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isCacheable() {
        // Both checks must hold: an https uri typed STREAM is not cacheable, nor is a REMOTE item
        // whose uri is not http or https.
        return type == Type.REMOTE && isRemote();
    }

    boolean isSameAs(AudioItem other) {
        // Description and the tags are not compared; two items are the same when type, uri and
        // title match, with null equal to null.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item never do, in either order.
        return a == b || (a != null && a.isSameAs(b));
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
        // The write order must match createFromParcel's read order. The type goes as its enum
        // constant name, such as REMOTE, not its typeName, because the reader uses valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
