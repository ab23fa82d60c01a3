package com.ixlerel.dev12180.app159317;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page from its server: scheme://host:port/7.html, whose text is
 * "current,status,peak,max,unique,bitrate,song". A failure is reported to the listener with the
 * stream's uri and a code (-1 the page could not be fetched, -3 it holds no status line, else the
 * HTTP status), and the listener then gets {@link TrackMetadata#empty()}.
 */
public class RemoteInfoTask2 extends TrackInfoTask<String, TrackMetadata> {

    public interface PlaylistListener {
        void onResult(TrackMetadata metadata);

        void onError(String uri, int code);
    }

    private final PlaylistListener listener;
    private String uri;
    private int errorCode;

    public RemoteInfoTask2(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Status pages are served to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = connection.getResponseCode();
                    return null;
                }
                TrackMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null) {
                    errorCode = -3;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line of a page, its tags left out; null when it has not the seven fields. */
    static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
