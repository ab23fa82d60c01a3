package com.ixlerel.dev12180.app159317;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file. The body goes to a partial file beside the destination,
 * renamed to it once complete, so an existing destination is always a whole download.
 */
final class DownloadWorker {

    static final String TEMP_SUFFIX = ".part";

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * Called after each chunk with the bytes read so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    private DownloadWorker() {
    }

    /**
     * A cancelled download returns normally and leaves no file. A response whose type is listed
     * as unacceptable, a status other than 200, or a failed transfer throws IOException.
     */
    static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback cb) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            cb.setTotalBytes(connection.getContentLength());
            final File temp = new File(dest.getPath() + TEMP_SUFFIX);
            final byte[] buffer = new byte[cb.getBufferSize()];
            long total = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(temp);
            try {
                int count;
                do {
                    // fills a whole chunk before progress is told
                    count = 0;
                    for (int n; count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0; ) {
                        count += n;
                    }
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        total += count;
                        cancelled = cb.onProgress(total);
                    }
                } while (count == buffer.length && !cancelled);
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                temp.delete();
            } else if (!temp.renameTo(dest)) {
                throw new IOException("Unable to write " + dest.getPath());
            }
        } finally {
            connection.disconnect();
        }
    }
}
