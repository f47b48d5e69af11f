/*
 * Fetches a stream server's status page and parses its comma-separated body into a ShoutcastInfo,
 * returning null on any network or parse failure.
 */
package com.fenvirel.noahwanitaku2019;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream server's status page, /7.html on the stream's host. Its body reads "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"; the title may
 * hold commas of its own.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server answers the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancel ends reading early, and whatever was read so far is still parsed.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Throws for a page without seven fields or with a count that is not a number. */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        // The tags are found case-insensitively by searching the lowercased copy.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Status page has no body");
        }
        String body = page.substring(start + "<body>".length(), end);
        // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,Band - Song, Live" gives
        // the title "Band - Song, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Status page has " + fields.length + " fields");
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields[6].trim();
        return info;
    }
}
