/*
 * An IntentService that downloads one URI at a time to a file or directory and reports each stage
 * as a local broadcast. onHandleIntent runs on the worker thread, reads the request extras and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadWorker with a DownloadListener. Cancel intents are handled on the main thread in
 * onStartCommand, which sets the volatile cancelled flags on the service and on the current
 * listener. The fromUri, timestamp and listener fields describe the download in progress and are
 * shared by both threads. Every broadcast copies the request's extras and then sets its own values
 * on top.
 */
package com.ixlerel.dev12180.app159317;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the download being handled, read by onStartCommand to decide whether a
     * cancel applies; a timestamp of 0 means none was given.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by onDestroy or by a matching cancel and never reset to false, so it stays true after
     * the download that set it.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast method depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced on each downloadFile call and null before the
     * first transfer starts.
     */
    DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the listener's flag too makes a running transfer get true from its next
        // onProgress call.
        cancelled = true;

        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancelling is handled in onStartCommand
        if ("com.ixlerel.dev12180.app159317.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Kept in fields so that a cancel arriving on the main thread can be matched against the
        // running download.
        fromUri = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev12180.app159317.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev12180.app159317.extra.UNACCEPTABLE_MIME_TYPES");
        // If the OVERWRITE extra is absent, existing files are overwritten.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev12180.app159317.extra.OVERWRITE", true);

        // A missing source or destination is reported as an error broadcast, in which fromUri may
        // be null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation takes precedence: even when a file was returned, only the cancelled
            // broadcast is sent. When downloaded is null and nothing was cancelled, the error has
            // already been broadcast inside downloadFile.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs before super queues the intent, so a cancel can act while onHandleIntent
            // is still busy with an earlier download.
            if (action != null && action.equals("com.ixlerel.dev12180.app159317.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ixlerel.dev12180.app159317.extra.TIMESTAMP", 0);

                // For example, a cancel stamped 100 against a download stamped 150 gives false and
                // is ignored, while one stamped 150 or later applies; if either timestamp is 0,
                // the cancel always applies.
                boolean cancelFile = true;

                // a cancel request older than the current download does not apply to it
                if (timestamp != 0 && this.timestamp != 0) {
                    cancelFile = timestamp >= this.timestamp;
                }

                // && binds tighter than ||, so a cancel with no FROM_URI cancels whatever is
                // running and skips the timestamp check; otherwise the URI must be non-empty,
                // equal the current one, and pass that check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelFile) {
                    cancelled = true;

                    if (listener != null)
                        listener.cancelled = true;

                    // The broadcast reports the running download's URI, together with the extras
                    // of the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent still goes to super, so it is queued as well and later skipped by the
        // action check at the top of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the destination file after a transfer completes, or at once when it already exists
     * and overwrite is false. It returns null after an IOException, which it has already
     * broadcast. A failed filename guess throws IllegalArgumentException to the caller.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent request) {

        if (fromUri == null || toPath == null)
            return null;

        File destination = new File(toPath);

        // For a directory, the name is guessed from the URI; for example, a URI ending in
        // /files/report.pdf is saved as report.pdf inside toPath.
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            destination = new File(destination, filename);
        }

        // An existing file is reported as downloaded with no transfer and no downloading
        // broadcast.
        if (!overwrite && destination.exists())
            return destination;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");

        File downloaded = null;

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destination.getAbsolutePath(), request);

            // The listener is stored in the field before the transfer starts, so a cancel arriving
            // during it can reach the listener; the listener gets a copy of the request intent.
            DownloadWorker.download(
                    fromUri,
                    destination,
                    acceptHeader,
                    unacceptableMimeTypes,
                    listener = new DownloadListener(fromUri, new Intent(request)));
            downloaded = destination;
        } catch (IOException ex) {
            ex.printStackTrace();

            broadcastError(fromUri, ex.getMessage(), request);
        } finally {
            // Released in finally so the lock does not outlive the download, even when an
            // exception other than IOException escapes.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloaded;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent request) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null) {
            // The request's extras go in first, so the FROM_URI and TO_PATH set below replace any
            // request values with the resolved ones.
            intent.putExtras(request.getExtras());
        }

        intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent request) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null) {
            intent.putExtras(request.getExtras());
        }

        intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null && request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }

        intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent request) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null) {
            intent.putExtras(request.getExtras());
        }

        intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives callbacks from DownloadWorker on the worker thread; cancelled is written from the
     * main thread or from onDestroy, which is why it is volatile.
     */
    final class DownloadListener implements DownloadWorker.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Stays 0 until DownloadWorker calls setTotalBytes.
         */
        private long totalBytes;

        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and the flag is returned to
            // DownloadWorker.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);

            return cancelled;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For 100,000,000 bytes, 5% is 5,000,000, which exceeds the 2,097,152 floor; for
            // 10,000,000 bytes, 5% is 500,000, so 2,097,152 is used; before setTotalBytes the
            // total is 0 and the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Sent from the worker thread on each onProgress call made before cancellation, carrying both
     * the bytes so far and the total.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent request) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev12180.app159317.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (request != null) {
            intent.putExtras(request.getExtras());
        }

        intent.putExtra("com.ixlerel.dev12180.app159317.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ixlerel.dev12180.app159317.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }
}
