/*
 * Collects settings through chained setters, then build() walks the files array once. Each entry
 * becomes an AudioItem, except a FEED entry, which is downloaded and parsed into remote items. A
 * volatile TaskState moves from PENDING to RUNNING and then to FINISHED, FAILED or CANCELLED;
 * build and cancel change it under the builder's lock, so a cancel either comes before the run or
 * makes its result null. The open feed connection is kept in a volatile field so that cancel can
 * disconnect it from another thread.
 */
package com.mivorio.dev295341.app292358;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four parallel arrays PodcastNNNNN_track_files / _titles /
 * _descriptions / _types. A FEED entry is an RSS feed URL: build() fetches it and adds one remote
 * item per feed item, so it runs on a worker thread; cancel() from another thread stops it.
 */
public class PlaylistBuilder {
    /**
     * Used for both the connect and the read timeout of each feed request, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String id;
    private final String title;
    /**
     * Empty defaults give Playlist a non-null folder and class name when the setters are never
     * called.
     */
    private String folder = "";
    private String detailActivity = "";
    private ExpandMode expandMode = ExpandMode.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    private volatile TaskState state = TaskState.PENDING;
    private volatile HttpURLConnection connection;

    /** For a list screen: its class names give the playlist's id and title. */
    public PlaylistBuilder(Context context) {
        // The id is the fully qualified class name of the context, and the title is its simple
        // name.
        this(context.getClass().getName(), context.getClass().getSimpleName());
    }

    public PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public PlaylistBuilder setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public PlaylistBuilder setTracks(Context context, int filesArrayId, int titlesArrayId,
            int descriptionsArrayId, int typesArrayId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
    }

    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The arrays are kept as given, not copied. Only files sets how many entries are built;
        // shorter titles, descriptions or types arrays yield empty strings through entry().
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setDetailActivity(String className) {
        this.detailActivity = className;
        return this;
    }

    /** The playlist, or null when a feed could not be read or the build was cancelled. */
    public Playlist build() {
        synchronized (this) {
            // A cancel that came before build makes it return null at once, without fetching
            // anything.
            if (state == TaskState.CANCELLED) {
                return null;
            }
            state = TaskState.RUNNING;
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        long timestamp = 0;
        try {
            if (files != null) {
                // Stays 0 when there are no files; otherwise it is the time the build started, not
                // the time it ended.
                timestamp = System.currentTimeMillis();
                // The state check on each pass lets cancel stop the loop between entries.
                for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
                    TrackType type = TrackType.fromName(entry(types, i));
                    if (type == TrackType.FEED) {
                        readFeed(hostUrl(files[i]), items);
                    } else {
                        // REMOTE and STREAM entries get the host prefix, and all other types keep
                        // the file string as it is. Artist and date are empty, duration is 0, and
                        // the playlist title serves as album.
                        items.add(new AudioItem(type == TrackType.REMOTE || type == TrackType.STREAM
                                ? hostUrl(files[i]) : files[i], entry(titles, i), entry(descriptions, i), type,
                                "", title, "", 0));
                    }
                }
            }
        } catch (IOException e) {
            // After a cancel, an IOException comes from the dropped connection, so it is not
            // logged and the state stays CANCELLED.
            if (state != TaskState.CANCELLED) {
                e.printStackTrace();
                state = TaskState.FAILED;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            state = TaskState.FAILED;
        }
        synchronized (this) {
            // Any state other than RUNNING yields null, so a partly filled list is never returned.
            // The check and the move to FINISHED share the lock, so no cancel can fall between
            // them.
            if (state != TaskState.RUNNING) {
                return null;
            }
            state = TaskState.FINISHED;
        }
        return new Playlist(id, title, folder, detailActivity, expandMode, shuffleMode, repeatMode, items,
                timestamp);
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /** Stops a running build from any thread; the open feed request is dropped. */
    public void cancel() {
        synchronized (this) {
            // A finished or failed build is left as it is, so isCancelled stays false for it.
            if (state == TaskState.FINISHED || state == TaskState.FAILED) {
                return;
            }
            state = TaskState.CANCELLED;
        }
        // Read once into a local, because download clears the field in its finally block;
        // disconnect runs outside the lock so it does not hold up build.
        HttpURLConnection open = connection;
        if (open != null) {
            open.disconnect();
        }
    }

    /**
     * A network entry written as a path ("/Podcast17308/feed.xml") is on the podcast host: the
     * "podcast.host" setting (a system property), by default port 18295 on this machine.
     */
    private static String hostUrl(String file) {
        return file.startsWith("/") ? System.getProperty("podcast.host", "http://127.0.0.1:18295") + file : file;
    }

    private static String entry(String[] array, int index) {

        // A null array, or an index past its end, gives "".
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Fetches the feed on a helper thread and waits for it while polling for cancel(), since a
     * blocked HTTP read may not end when its connection is dropped.
     */
    private void readFeed(final String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
        final byte[][] body = new byte[1][];
        // One-element arrays let the anonymous thread hand back its body or its error. Once
        // isAlive returns false, the thread's writes are visible here.
        final IOException[] error = new IOException[1];
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    body[0] = download(feedUrl);
                } catch (IOException e) {
                    error[0] = e;
                }
            }
        }, "feed " + feedUrl);
        // A daemon thread, so a fetch left running after a cancel does not keep the JVM from
        // exiting.
        fetch.setDaemon(true);
        fetch.start();
        try {
            while (fetch.isAlive() && state != TaskState.CANCELLED) {
                // Waits in 100 ms slices, so a cancel is noticed within about 100 ms even while
                // the fetch is blocked.
                fetch.join(100);
            }
        } catch (InterruptedException e) {
            // Turns an interruption into an IOException, which build records as FAILED unless the
            // build was cancelled.
            throw new IOException(e);
        }
        if (state == TaskState.CANCELLED) {
            // The fetch thread may still be running here; whatever it returns is ignored.
            return;
        }
        if (error[0] != null) {
            throw error[0];
        }
        // Reached only when the thread ended without error, so body[0] holds the whole response.
        parseFeed(new ByteArrayInputStream(body[0]), items);
    }

    private byte[] download(String feedUrl) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
        // Stored before the request is made, so cancel can disconnect it while it is connecting or
        // reading.
        connection = http;
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
            }
            InputStream in = http.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops reading on cancel; readFeed then throws the partial bytes away.
                for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Cleared before disconnect, so a later cancel does not act on a finished connection.
            connection = null;
            http.disconnect();
        }
    }

    /** RSS 2.0: each item with an enclosure becomes one remote episode. */
    private void parseFeed(InputStream in, List<AudioItem> items) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the XML declaration or the bytes
        // themselves.
        parser.setInput(in, null);
        String channelTitle = "";
        String channelAuthor = "";
        // These per-item fields are reset at each item start, so one item's values never carry
        // over to the next.
        String itemTitle = null, description = "", date = "", author = "", url = null;
        int duration = 0;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (state == TaskState.CANCELLED) {
                return;
            }
            // getName is null for text and other non-tag events; the equals calls below handle
            // that.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name)) {
                    inItem = true;
                    itemTitle = null;
                    description = date = author = "";
                    url = null;
                    duration = 0;
                } else if ("enclosure".equals(name) && inItem) {
                    url = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    String text = parser.nextText().trim();
                    if (inItem) {
                        itemTitle = text;
                    } else if (channelTitle.length() == 0) {
                        channelTitle = text;
                    }
                } else if ("description".equals(name) && inItem) {
                    description = parser.nextText().trim();
                } else if ("pubDate".equals(name) && inItem) {
                    date = parser.nextText().trim();
                } else if ("author".equals(name)) {
                    String text = parser.nextText().trim();
                    if (inItem) {
                        author = text;
                    } else {
                        channelAuthor = text;
                    }
                } else if ("duration".equals(name) && inItem) {
                    duration = parseDuration(parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                inItem = false;
                // Items with no enclosure url are skipped. A missing title falls back to the url,
                // and a missing item author falls back to the channel author read so far.
                if (url != null && url.length() > 0) {
                    items.add(new AudioItem(url, itemTitle != null ? itemTitle : url, description, TrackType.REMOTE,
                            author.length() > 0 ? author : channelAuthor, channelTitle, date, duration));
                }
            }
        }
    }

    /** itunes:duration as seconds, MM:SS or HH:MM:SS; 0 when unreadable. */
    private static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                // Each colon-separated part multiplies the running total by 60 before it is added:
                // "1:02:03" gives (1*60+2)*60+3 = 3723, and "45" gives 45. An empty or non-numeric
                // part gives 0.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
