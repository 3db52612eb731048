/*
 * Reads the stream's status page on a worker thread, keeping at most the first 4096 characters,
 * strips its tags and splits the body into a TrackData. Any exception on the way, network or
 * parsing, ends in a null result rather than an error.
 */
package com.mivorio.dev614087.app1011267;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Reads a Shoutcast stream's status page <stream>/7.html, whose body is the comma list
// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
// The result is null when the page can't be fetched or parsed.
final class MetadataTask extends TrackInfoTask<String> {
    interface ResultListener {
        void onResult(TrackData trackData);

        void onError(String badHtml, int errorType);
    }

    MetadataTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackData doInBackground(String... streams) {
        String stream = streams[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream + (stream.endsWith("/") ? "" : "/") + "7.html").openConnection();
            // Shoutcast serves 7.html to browsers only; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            int length = 0;
            int n;
            // Stops at the end of the body or once the buffer is full, so a body longer than 4096
            // characters is cut there.
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            return parse(new String(buffer, 0, length));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static TrackData parse(String html) {
        // Tags are removed before splitting, and the limit of 7 keeps any commas inside the song
        // title: "12,1,40,100,9,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackData data = new TrackData();
        data.currentListeners = Integer.parseInt(fields[0].trim());
        data.streamStatus = Integer.parseInt(fields[1].trim());
        data.peakListeners = Integer.parseInt(fields[2].trim());
        data.maxListeners = Integer.parseInt(fields[3].trim());
        data.uniqueListeners = Integer.parseInt(fields[4].trim());
        data.bitrate = Integer.parseInt(fields[5].trim());
        data.songTitle = fields[6].trim();
        return data;
    }
}
