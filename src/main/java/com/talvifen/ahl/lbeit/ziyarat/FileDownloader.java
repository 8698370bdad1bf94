/*
 * Fetches one URL over HttpURLConnection on an IntentService worker, streaming it to a file and
 * broadcasting each stage locally under an action ending in DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR. Requests run one at a time in arrival order. A failed response status or a refused
 * content type ends in ERROR before the target file is opened, and an IOException or
 * ClassCastException removes whatever is at the target path.
 */
package com.talvifen.ahl.lbeit.ziyarat;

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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED or ERROR as local broadcasts. Every answer carries the extras of its request.
 */
public class FileDownloader extends IntentService {

    /**
     * PROGRESS is sent for the first bytes, then at most this often, and for the last bytes.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TO_PATH"));
        // Sent before connecting, so a receiver hears of the request even if the connection fails.
        send(answer(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.talvifen.ahl.lbeit.ziyarat.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; the message then reads, for example, HTTP
            // 404 Not Found.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.talvifen.ahl.lbeit.ziyarat.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown; TOTAL_BYTES then carries -1
            // and done never equals it.
            long total = connection.getContentLength();
            // Creates the directory of TO_PATH and any missing parents before the file is opened.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Example: with chunks read 200 ms apart, PROGRESS goes out for the first
                    // chunk, then every third one, and for the chunk that brings done to total.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS || done == total) {
                        lastProgress = now;
                        send(answer(intent, "PROGRESS")
                                .putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.PROGRESS_BYTES", done)
                                .putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.TOTAL_BYTES", total));
                    }
                }
            }
            send(answer(intent, "DOWNLOADED"));
        } catch (IOException | ClassCastException e) {
            // Removes whatever is at TO_PATH, a partial download included.
            target.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent request, String action) {
        Intent answer = new Intent("com.talvifen.ahl.lbeit.ziyarat.FileDownloader.broadcast." + action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        return answer;
    }

    private void sendError(Intent request, String message) {
        send(answer(request, "ERROR").putExtra("com.talvifen.ahl.lbeit.ziyarat.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
