package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a page with the current track, the shuffled play order and the play modes. Built
 * from the page's four track arrays by a PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist implements Parcelable {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the page's playlist manager expands the feed entries of the track arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. TRACK_ENDED: the playing track completed. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public final String id;
    public final String title;
    /** The assets sub-folder of the bundled tracks. */
    public final String folder = "audio";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Item indexes in shuffled play order, built by shuffle(); null until then. */
    private int[] order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the track types hold a feed entry, which the page's manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.parse(types[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves the current one. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of an equal item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with that address, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same page's playlist (the same id), whatever its tracks and order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** One instance, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist in the same order at the same current track. */
    public boolean matches(Object other) {
        return other == this || other instanceof Playlist && isSamePlaylist((Playlist) other)
                && hasSameOrder((Playlist) other) && currentIndex == ((Playlist) other).currentIndex;
    }

    /** A new random play order that starts at the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int k = 0;
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    /**
     * Moves to the next track in play order and tells whether a track follows. MANUAL always moves
     * on, wrapping at the end. TRACK_ENDED keeps the track with ONE_TRACK, wraps with ALL_TRACKS
     * and stops at the end with OFF.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = position();
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF && position == n - 1) {
            return false;
        }
        currentIndex = indexAt((position + 1) % n);
        return true;
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    public void previous() {
        int n = items.size();
        if (n > 0) {
            currentIndex = indexAt((position() + n - 1) % n);
        }
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    /** Place of the current track in play order. */
    private int position() {
        if (isShuffled()) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == currentIndex) {
                    return p;
                }
            }
        }
        return Math.max(currentIndex, 0);
    }

    private int indexAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeTypedList(items);
        out.writeInt(currentIndex);
        out.writeIntArray(order);
        out.writeString(shuffleMode.name());
        out.writeString(repeatMode.name());
        out.writeString(playbackState.name());
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist p = new Playlist(in.readString(), in.readString(), in.createTypedArrayList(AudioItem.CREATOR));
            p.currentIndex = in.readInt();
            p.order = in.createIntArray();
            p.shuffleMode = ShuffleMode.valueOf(in.readString());
            p.repeatMode = RepeatMode.valueOf(in.readString());
            p.playbackState = AudioService.PlaybackState.valueOf(in.readString());
            return p;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder, with the time it was
     * written. state may be set to CANCELLED from another thread while a load runs.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written, in ms since 1970. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A writer of that playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("source", item.source.name()));
            }
            JSONArray order = new JSONArray();
            for (int i = 0; p.order != null && i < p.order.length; i++) {
                order.put(p.order[i]);
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("items", items)
                    .put("currentIndex", p.currentIndex).put("order", p.order == null ? null : order)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("playbackState", p.playbackState.name());
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), item.optString("artist", null),
                        item.optString("album", null), item.optString("year", null),
                        AudioItem.Source.valueOf(item.getString("source"))));
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            return p;
        }
    }

    /**
     * Builds a playlist from a page's four track arrays (files, titles, descriptions, types, read
     * index by index). build() turns each feed entry into the remote tracks of its enclosures,
     * fetching the feed over http, so it runs on the manager's worker thread; cancel() stops it.
     */
    public static class PlaylistExpander {

        /** The page that asked for the playlist. */
        public String ownerClassName;
        /** The playlist's id, the same for every build of one page's list. */
        public String storageKey;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        private final String title;
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /** The page's side. */
        public PlaylistExpander(Context context) {
            this(null, null);
            ownerClassName = context.getClass().getName();
        }

        /** The manager's side, rebuilding the playlist of that id and title. */
        public PlaylistExpander(String id, String title) {
            storageKey = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops a running build; build() then returns null. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** The playlist, or null when a feed cannot be fetched or read, or when cancelled. */
        public Playlist build() {
            if (isPending()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.parse(types[i]);
                    if (source == AudioItem.Source.FEED) {
                        readFeed(files[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, source));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoaderState.FAILED;
                }
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            Playlist playlist = new Playlist(storageKey, title, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Adds an RSS item with an enclosure as a remote track: item title and description, author
         * as artist, the channel's title as album, the year of its pubDate.
         */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String album = null;
                String itemTitle = null, description = null, artist = null, year = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = description = artist = year = enclosure = null;
                        } else if (!inItem && album == null && "title".equals(name)) {
                            album = parser.nextText();
                        } else if (inItem && "title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (inItem && ("author".equals(name) || "itunes:author".equals(name))) {
                            artist = parser.nextText();
                        } else if (inItem && "pubDate".equals(name)) {
                            String[] date = parser.nextText().trim().split("\\s+");
                            year = date.length > 3 ? date[3] : null;
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, description, artist, album, year, AudioItem.Source.REMOTE));
                        }
                    }
                }
            } finally {
                c.disconnect();
                connection = null;
            }
        }
    }
}
