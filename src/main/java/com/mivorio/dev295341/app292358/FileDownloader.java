package com.mivorio.dev295341.app292358;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI with an HTTP GET into TO_PATH, one file at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The file is written beside
 * TO_PATH and renamed when complete, so TO_PATH only ever holds a whole download. Action CANCEL
 * with FROM_URI stops that download, queued or running.
 */
public class FileDownloader extends Service {
    static final String PREFIX = "com.mivorio.dev295341.app292358.";
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<String, HttpURLConnection>();
    private final AtomicInteger pending = new AtomicInteger();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String uri = intent != null ? intent.getStringExtra(PREFIX + "extra.FROM_URI") : null;
        if (uri == null || uri.length() == 0) {
            stopIfIdle(startId);
        } else if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(uri);
            // A download waiting on a stalled host hears of the cancel only when its connection closes.
            HttpURLConnection connection = connections.get(uri);
            if (connection != null) {
                connection.disconnect();
            }
            stopIfIdle(startId);
        } else {
            cancelled.remove(uri);
            final String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
            final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            final boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
            final boolean overwrite = intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            pending.incrementAndGet();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(uri, toPath, accept, autoplay, overwrite, unacceptable);
                    } finally {
                        pending.decrementAndGet();
                        stopIfIdle(startId);
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void stopIfIdle(int startId) {
        if (pending.get() == 0) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
    }

    void download(String uri, String toPath, String accept, boolean autoplay, boolean overwrite,
                  ArrayList<String> unacceptable) {
        if (cancelled.remove(uri)) {
            sendBroadcast(result("CANCELLED", uri));
            return;
        }
        File target = new File(toPath);
        if (!overwrite && target.exists()) {
            sendBroadcast(downloaded(uri, toPath, autoplay));
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connections.put(uri, connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    if (contentType.toLowerCase().startsWith(type)) {
                        throw new IOException("Unexpected content type " + contentType);
                    }
                }
            }
            long total = Math.max(connection.getContentLength(), 0);
            Intent downloading = result("DOWNLOADING", uri);
            downloading.putExtra(PREFIX + "extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled.remove(uri)) {
                        out.close();
                        part.delete();
                        sendBroadcast(result("CANCELLED", uri));
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = result("PROGRESS", uri);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (total > 0 && done != total) {
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            }
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Could not write " + toPath);
            }
            sendBroadcast(downloaded(uri, toPath, autoplay));
        } catch (IOException | RuntimeException e) {
            part.delete();
            if (cancelled.remove(uri)) {
                sendBroadcast(result("CANCELLED", uri));
                return;
            }
            Intent error = result("ERROR", uri);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.cache_error_download, String.valueOf(e.getMessage())));
            sendBroadcast(error);
        } finally {
            connections.remove(uri);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent downloaded(String uri, String toPath, boolean autoplay) {
        Intent intent = result("DOWNLOADED", uri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
        return intent;
    }

    private Intent result(String name, String uri) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        return intent;
    }
}
