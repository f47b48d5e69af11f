/*
 * An immutable track record that travels between the screens and the service as a Parcelable. The
 * uri decides how the track is handled: http(s) makes it shareable and downloadable, a schemeless
 * name not starting with '/' makes it an asset, and any other uri is opened as given. Builder sets
 * only uri, title, description and type, so album, artist and year stay null.
 */
package com.fenvirel.noahwanitaku2019;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an app asset (a plain relative name), a local file path or
 * an http(s) address.
 */
public class AudioItem implements Parcelable {

    /** The names used by R.array.Audio568068_track_types. */
    public enum TrackType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    /**
     * Built from a Builder, so every field is null and type is AUDIO.
     */
    private static final AudioItem EMPTY = new Builder().build();

    AudioItem(String uri, String title, String description, String album, String artist, String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type = TrackType.AUDIO;

        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private boolean isRemote() {
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** An address worth sharing: a track on the web. */
    public boolean includeUriInShare() {
        return isRemote();
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first argument gives false, even when both arguments are null.
        return a != null && a.equals(b);
    }

    /** Trimmed and percent-decoded, so that two spellings of one address compare equal. */
    public static String normalizeUri(String uri) {
        // For example, "  a%20b " becomes "a b", and null becomes an empty string.
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field and the type must match, while hashCode uses only the uri, which keeps equal
        // items at equal hashes.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel, and the type is written as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the strings are read in the order
            // writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
