/*
 * Streams the body of an HTTP GET into a local file, after checking the status code and the
 * content type and before writing any byte. The callback gets the declared length first, then a
 * chunk size that sets how often onProgress fires, and it may stop the transfer from any of those
 * calls. A last onProgress call after the final byte decides whether the file is kept: only a
 * false answer there keeps it.
 */
package com.mivorio.dev614087.app1011267;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadHelper {

    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Fetches fromUri into file with an HTTP GET. An answer whose MIME type is listed in
     * unacceptableMimeTypes, or that is not 200, throws. A download that is stopped or fails
     * midway leaves no file behind.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String mimeType = connection.getContentType();
            // Parameters are dropped and the type is lower-cased before the lookup, so "Text/HTML;
            // charset=UTF-8" is checked as "text/html".
            if (mimeType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable MIME type: " + mimeType);
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long next = callback.getChunkSize();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Thresholds count from the last report: with a chunk size of 65536 and
                    // 8192-byte reads, the first call comes at 65536 bytes, and the next is due at
                    // 131072 or more.
                    if (bytes >= next) {
                        if (callback.onProgress(bytes))
                            return;
                        next = bytes + callback.getChunkSize();
                    }
                }
                complete = !callback.onProgress(bytes);
            } finally {
                out.close();
                in.close();
                if (!complete)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
