/*
 * handle checks the target file, announces DOWNLOADING and runs download. It turns a normal return
 * into DOWNLOADED, or any IOException into a removed file and a CANCELLED or ERROR broadcast.
 * download rejects non-HTTP URLs, status codes other than 200 and listed content types. It then
 * copies the body in 8 KiB reads and sends throttled PROGRESS broadcasts through sendProgress.
 * Every broadcast carries the request's extras through result.
 */
package com.MiraLor.latestpunjabi.song2020;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP(S) into EXTRA_TO_PATH, one request after another on a worker
 * thread: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. A download under way when
 * the service is destroyed stops at its next read and ends in CANCELLED.
 */
public class FileDownloader extends CacheTaskService {

    private static final String EXTRA_ACCEPT_HEADER = "com.MiraLor.latestpunjabi.song2020.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.MiraLor.latestpunjabi.song2020.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.MiraLor.latestpunjabi.song2020.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.MiraLor.latestpunjabi.song2020.extra.TOTAL_BYTES";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    void handle(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file without EXTRA_OVERWRITE ends in ERROR before DOWNLOADING is sent and
        // before any connection is made.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendError(intent, "File exists: " + file.getPath());
            return;
        }
        send(result(intent, "DOWNLOADING"));
        try {
            download(intent, file);
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            file.delete();
            // The running request left queued when handling began, so onDestroy did not report it
            // and this branch does. The "Cancelled" IOException from the copy loop lands here.
            if (destroyed)
                send(result(intent, "CANCELLED"));
            else
                sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void download(Intent intent, File file) throws IOException {
        String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A malformed URL throws MalformedURLException, which is an IOException, so it ends as
        // ERROR like the other failures.
        URLConnection urlConnection = new URL(key).openConnection();
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + key);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode connects and sends the request, so an unreachable host or a refused
            // connection throws here.
            int code = connection.getResponseCode();
            // Any code but 200 fails. A 404 whose message is "Not Found" gives "HTTP 404 Not
            // Found: " followed by the URL.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters and case are stripped first, so "text/html; charset=utf-8" becomes
            // "text/html". The list must therefore hold lowercase types without parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + ": " + key);
            // getContentLength is -1 when the length is unknown or too large for an int, and
            // either case gives total 0.
            long total = Math.max(connection.getContentLength(), 0);
            // If the directories cannot be made, opening the FileOutputStream throws and the
            // request ends in ERROR.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = System.currentTimeMillis();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked only after a read returns. A read that blocks waiting for data
                    // delays the cancel until data arrives or the connection ends.
                    if (destroyed)
                        throw new IOException("Cancelled");
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: 1024 bytes arrive, then comes a 700 ms pause, and the next read
                    // returns 500 ms or more after the start. PROGRESS then goes out with 2048
                    // bytes done. Reads that follow each other more quickly send nothing.
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = System.currentTimeMillis();
                        sendProgress(intent, done, total);
                    }
                }
                // The final report always carries the full count, so a listener sees done equal to
                // total whenever the length was known.
                sendProgress(intent, done, total);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent result = result(request, "PROGRESS");
        result.putExtra(EXTRA_PROGRESS_BYTES, done);
        result.putExtra(EXTRA_TOTAL_BYTES, total);
        send(result);
    }

    private void sendError(Intent request, String message) {
        Intent result = result(request, "ERROR");
        result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(result);
    }
}
