// Stands in for the podcasts' feed and file host: a small HTTP server on this machine serving what
// its caller puts on it. Each podcast's RSS feed lists the episodes added to it, newest first, and
// each episode's audio is a silent WAV of the episode's length; other audio files (the track lists'
// /audio/sample.wav and /stream) are served once added. Anything else answers 404.
package podcast.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class PodcastHost {
    /** The app's default podcast host port. */
    public static final int DEFAULT_PORT = 18295;
    /** The app's setting naming the podcast host; start() points it here. */
    public static final String HOST_PROPERTY = "podcast.host";

    private final HttpServer server;
    /** Feed path to its items, each an RSS item under its publication date, newest first. */
    private final Map<String, List<Map.Entry<Date, String>>> feeds = new ConcurrentHashMap<String, List<Map.Entry<Date, String>>>();
    /** Audio path to its length in seconds. */
    private final Map<String, Integer> audio = new ConcurrentHashMap<String, Integer>();

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    /** Starts serving on 127.0.0.1 (port 0 takes any free port) and makes this the app's podcast host. */
    public static PodcastHost start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PodcastHost host = new PodcastHost(server);
        server.createContext("/", host::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "podcast-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty(HOST_PROPERTY, host.baseUrl());
        return host;
    }

    /**
     * Adds an episode to the feed of the podcast of that number (/PodcastNNNNN/feed.xml), with audio
     * of the given length; returns the URL of its audio file.
     */
    public String addEpisode(int podcast, String title, String description, Date published, int seconds) {
        List<Map.Entry<Date, String>> items = feeds.computeIfAbsent("/Podcast" + podcast + "/feed.xml",
                path -> new ArrayList<Map.Entry<Date, String>>());
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        synchronized (items) {
            String path = "/Podcast" + podcast + "/episode" + (items.size() + 1) + ".wav";
            addAudio(path, seconds);
            items.add(new AbstractMap.SimpleEntry<Date, String>(published, "<item><title>" + escape(title)
                    + "</title><description>" + escape(description) + "</description><pubDate>"
                    + rfc822.format(published) + "</pubDate><itunes:duration>" + seconds
                    + "</itunes:duration><enclosure url=\"" + baseUrl() + path + "\" type=\"audio/wav\" length=\""
                    + (44 + 8000 * seconds) + "\"/></item>"));
            items.sort(Map.Entry.<Date, String>comparingByKey().reversed());
            return baseUrl() + path;
        }
    }

    /** Serves audio of the given length at the path. */
    public void addAudio(String path, int seconds) {
        audio.put(path, seconds);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        System.clearProperty(HOST_PROPERTY);
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Map.Entry<Date, String>> items = feeds.get(path);
        Integer seconds = audio.get(path);
        if (items != null) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>");
            synchronized (items) {
                for (Map.Entry<Date, String> item : items) {
                    xml.append(item.getValue());
                }
            }
            send(exchange, 200, "application/rss+xml", xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (seconds != null) {
            send(exchange, 200, "audio/wav", silentWav(seconds));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** 8 kHz, 8-bit mono silence of the given length. */
    private static byte[] silentWav(int seconds) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, 8000);
        writeInt(out, 8000);
        writeShort(out, 1);
        writeShort(out, 8);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xffff);
        writeShort(out, value >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
