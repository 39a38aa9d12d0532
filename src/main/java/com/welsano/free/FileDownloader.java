package com.welsano.free;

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

/**
 * Downloads a URL over HTTP into a file, for AudioCacheService.
 *
 * Every broadcast carries the request's extras: DOWNLOADING when it starts, PROGRESS as bytes
 * arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED.
 */
public class FileDownloader extends IntentService {
    /**
     * Read in the copy loop, so a stop ends a download between reads.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null request.
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.example.free.extra.TO_PATH"));
        // Sent before any check, so every request gets DOWNLOADING, even one that then fails.
        send(message("DOWNLOADING", intent));
        // An existing file is kept and reported unless OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra("com.example.free.extra.OVERWRITE", false)) {
            sendError(intent, "File exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.free.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.free.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Codes below 400 go on to read the body.
            if (status >= 400) {
                sendError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.free.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                // Returns before the file is opened, so a refused type leaves no file.
                sendError(intent, "Unacceptable content type: " + contentType);
                return;
            }
            // -1 when the server sends no length; passed on as TOTAL_BYTES as it is.
            long total = connection.getContentLength();
            long received = 0;
            InputStream in = connection.getInputStream();
            // Opened only after every check, replacing the content of any existing file.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // stopped is checked before each read. Each read sends one PROGRESS broadcast, for
                // up to 8192 bytes.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    Intent progress = message("PROGRESS", intent);
                    progress.putExtra("com.example.free.extra.PROGRESS_BYTES", received);
                    progress.putExtra("com.example.free.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            } finally {
                in.close();
                out.close();
            }
            if (stopped) {
                // A cancelled download's partial file is removed.
                file.delete();
                send(message("CANCELLED", intent));
            } else {
                send(message("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Any I/O failure deletes the file, even one that existed before when OVERWRITE was
            // set.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit, the early returns included.
                connection.disconnect();
            }
        }
    }

    private Intent message(String action, Intent request) {
        Intent message = new Intent("com.example.free.FileDownloader.broadcast." + action);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(request);
        return message;
    }

    private void sendError(Intent request, String errorMessage) {
        send(message("ERROR", request).putExtra("com.example.free.extra.ERROR_MESSAGE", errorMessage));
    }

    private void send(Intent message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
