package com.mivorio.dev674155.app715704;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Reads a remote file's tags: fetches the head of the file over HTTP and reads the title, artist,
 * album and year text frames of its ID3v2.3/2.4 tag. A file without a tag gives empty strings; a
 * file that cannot be fetched gives the listener null.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, TrackResult> implements TrackInfoTask {
    private static final String[] CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    private final TrackInfoTask.Listener listener;

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        TrackResult info = new TrackResult();
        try (DataInputStream in = new DataInputStream(new URL(uris[0]).openStream())) {
            byte[] header = new byte[10];
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return info;
            }
            byte[] tag = new byte[size(header, 6, true)];
            in.readFully(tag);
            // Frames: 4-byte id, 4-byte size (syncsafe in 2.4), 2 flag bytes, then the body.
            for (int i = 0, size; i + 10 < tag.length && tag[i] != 0; i += 10 + size) {
                String id = new String(tag, i, 4, "ISO-8859-1");
                size = size(tag, i + 4, header[3] == 4);
                if (size < 1 || i + 10 + size > tag.length) {
                    break;
                }
                // A text frame's body is an encoding byte, then the text.
                String text = tag[i + 10] < 0 || tag[i + 10] > 3 ? ""
                        : new String(tag, i + 11, size - 1, CHARSETS[tag[i + 10]]).trim();
                if (id.equals("TIT2")) {
                    info.songTitle = text;
                } else if (id.equals("TPE1")) {
                    info.artist = text;
                } else if (id.equals("TALB")) {
                    info.album = text;
                } else if (id.equals("TYER") || id.equals("TDRC")) {
                    info.year = text;
                }
            }
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    /** A 4-byte big-endian size; syncsafe sizes use 7 bits of each byte. */
    private static int size(byte[] bytes, int offset, boolean syncsafe) {
        int size = 0;
        for (int i = offset; i < offset + 4; i++) {
            size = syncsafe ? size << 7 | bytes[i] & 0x7f : size << 8 | bytes[i] & 0xff;
        }
        return size;
    }

    @Override
    protected void onPostExecute(TrackResult info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
