/*
 * Parcelable description of a playlist track: address, title, description, type and optional
 * artist, album and year tags. The type decides how the track is opened, and only type, uri and
 * title count when two items are compared.
 */
package com.mivorio.dev614087.app1011267;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is relative to the playlist folder; the other types
 * hold an address.
 */
public class AudioItem implements Parcelable {

    /**
     * Parsed from the track types array: "asset" (bundled file), "remote" (file on a server),
     * "stream" or "shoutcast" (live streams; a Shoutcast server also serves 7.html).
     */
    public enum Type {
        ASSET, REMOTE, STREAM, SHOUTCAST;

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        static Type parse(String name) {
            // Null or blank gives ASSET; otherwise the name is trimmed and upper-cased with
            // Locale.US, so " stream " gives STREAM. A name outside the four throws
            // IllegalArgumentException from valueOf.
            return name == null || name.trim().length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance with public mutable fields, so a change to it shows in every empty()
     * result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // True for REMOTE, STREAM and SHOUTCAST alike.
        return type != Type.ASSET;
    }

    public boolean isStream() {
        return type == Type.STREAM || type == Type.SHOUTCAST;
    }

    public boolean isSameAs(AudioItem other) {
        // Description and tags are ignored; TextUtils.equals counts two nulls as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls, or the same reference, are the same item; null against an item is not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's read order; the type is written by name
        // and must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
