package com.dalrovik.rayvnny;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (a bundled asset, a remote file, a live stream or a
 * playlist file still to be expanded), its title and the tags known for it.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, from the playlist's track type. */
    public enum Stream {
        FILE, ASSET, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Maps a track type of the resource arrays: asset, file, live, m3u or pls. */
        public static Stream fromType(String type) {
            // Case and surrounding spaces are ignored, so " M3U " gives PLAYLIST. A null or
            // unknown type gives FILE.
            if (type == null) return FILE;
            switch (type.trim().toLowerCase()) {
                case "asset": return ASSET;
                case "live": return LIVE;
                case "m3u":
                case "pls": return PLAYLIST;
                default: return FILE;
            }
        }
    }

    public String title = "";
    public String description = "";
    public String url = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Stream stream = Stream.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, Stream stream) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isLocalAsset() {
        return stream == Stream.ASSET;
    }

    private boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file can be kept in the download cache; a live stream or an asset cannot. */
    public boolean isDownloadable() {
        return stream == Stream.FILE && isRemote();
    }

    /** Only a track with a public address can be shared. */
    public boolean isShareable() {
        return isRemote();
    }

    /** Trims the address and drops a trailing slash, so the same track compares equal. */
    public static String normalizeUrl(String url) {
        // Every trailing slash goes, so " a/b// " gives "a/b". A null address gives "".
        if (url == null) return "";
        String result = url.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; null never equals an item.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Addresses compare ignoring case and trailing slashes. Title and stream kind must match
        // too. Description and tags are ignored.
        return normalizeUrl(url).equalsIgnoreCase(normalizeUrl(other.url))
                && ObjectUtils.isEqual(title, other.title) && stream == other.stream;
    }

    @Override
    public int hashCode() {
        // Uses only the lowercased, normalized address, so it agrees with equals. Items that
        // differ only in title share a hash.
        return normalizeUrl(url).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Reads the name that writeToParcel wrote. An unknown name throws.
            item.stream = Stream.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
