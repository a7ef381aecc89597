package com.mivorio.dev674155.app715704;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its source is the track type given in the page's AudioNNN_track_types
 * array.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types, written in lower case in the arrays: asset (a file in the playlist folder of the
     * assets), remote (an audio file over http), live (an http live stream), feed (an RSS feed whose
     * enclosures become remote tracks when the list is expanded).
     */
    public enum Source {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source parse(String type) {
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, Source.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Source source;

    public AudioItem(String uri, String title, String description, String artist, String album, String year, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    }

    /** The shared placeholder for "no item"; it is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only a remote file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** Remote files and live streams have an http address worth sharing. */
    public boolean showsUrl() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /** The same track: same address and type, whatever its texts say. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    /** Equal items: every field alike (two nulls are alike too). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && b != null && a.isSameTrack(b) && eq(a.title, b.title)
                && eq(a.description, b.description) && eq(a.artist, b.artist) && eq(a.album, b.album) && eq(a.year, b.year);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Source.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
