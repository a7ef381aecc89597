/*
 * Holds up to six tag strings of one file, fixed once built. Values are gathered on a Builder
 * whose setters return the builder, so calls chain, and build copies them into a new TrackInfo.
 * Any field never set stays null. empty() hands out one shared instance built from an untouched
 * Builder, so all of its fields are null.
 */
package com.mivorio.dev674155.app715704;

/**
 * A file's tags, as MetadataTask reads them. Fields a file does not have are null.
 */
public final class TrackInfo {
    /**
     * Built once when the class loads; every empty() call returns this same object.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Private, so instances come only from Builder.build.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared instance without any tag. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            // Each call makes a new object. Changing the builder afterwards does not affect
            // instances already built.
            return new TrackInfo(this);
        }
    }
}
