package com.mivorio.dev674155.app715704;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opens the connection, checks the answer's content type and
 * copies the body to a file, reporting progress.
 */
final class HttpDownloadHelper {

    interface ProgressListener {
        /** Called after each chunk with the bytes so far; returning true stops the download. */
        boolean onProgress(long progressBytes);

        /** Adds to the expected total (the answer's content length). */
        void addBytes(long bytes);
    }

    private HttpDownloadHelper() {}

    /** userAgent may be null (the default one is sent). */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    /** True when the answer's media type (parameters left out) is one of types. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase());
    }

    /**
     * Copies the answer's body to file. A download stopped by the listener or failed leaves no
     * file behind.
     */
    static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            listener.addBytes(Math.max(0, connection.getContentLength()));
            boolean complete = false;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener.onProgress(progress))
                        break;
                }
                complete = count == -1;
            } finally {
                out.close();
                if (!complete)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
