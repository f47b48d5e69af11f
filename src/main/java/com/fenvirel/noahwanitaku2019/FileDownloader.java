/*
 * Downloads one file per request over HTTP into a ".part" file beside TO_PATH, then renames it
 * into place. Each stage is reported as a local broadcast that carries all of the request's
 * extras. Requests queue on the IntentService worker thread, while onStartCommand records each
 * CANCEL in cancelTimes as soon as it arrives, and the copy loop polls that map. A cancel applies
 * to requests of the same uri whose TIMESTAMP is not later than the cancel's. A response code
 * other than 200, a refused content type, an I/O error or a failed rename all end in ERROR.
 */
package com.fenvirel.noahwanitaku2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with all the request's extras. CANCEL is
 * handled at once, as it arrives: it stops the running or queued downloads of its uri that were
 * requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.fenvirel.noahwanitaku2019.FileDownloader.";
    private static final String EXTRA = "com.fenvirel.noahwanitaku2019.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The time of the latest CANCEL of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request made at 1000 with a cancel at 1500 gives true; a request made at 2000 gives
        // false. A request without TIMESTAMP counts as 0, so any recorded cancel of its uri
        // cancels it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already handled in onStartCommand and reach this queue only to be
        // dropped.
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to the part file first, so TO_PATH appears only once it is complete.
        File partial = new File(file.getPath() + ".part");
        send("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, getString(R.string.download_failed, uri, "HTTP " + code));
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // The content type is lowercased before the prefix test, so "Text/HTML;
                    // charset=utf-8" matches "text/html". Entries in the list must be lowercase to
                    // match.
                    if (type.toLowerCase(Locale.US).startsWith(refused)) {
                        sendError(intent, getString(R.string.download_failed, uri, type));
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long loaded = 0;
                long lastReport = 0;
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // 16 KiB chunk. A read of zero or -1 ends the loop.
                for (int n; !isCancelled(intent) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    loaded += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that there
                    // is at most one PROGRESS every 500 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        send("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", loaded)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again after the streams close, so a cancel that arrives after the last chunk
            // still discards the finished file.
            if (isCancelled(intent)) {
                partial.delete();
                send("CANCELLED", intent);
            } else if (partial.renameTo(file)) {
                send("DOWNLOADED", intent);
            } else {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            partial.delete();
            sendError(intent, getString(R.string.download_failed, uri, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        send("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * The broadcast action is PREFIX + "broadcast." + name, for example ending in
     * "broadcast.DOWNLOADED". Because every broadcast carries the default category, a receiver's
     * filter must list that category to match.
     */
    private void send(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
