// Stands in for the podcasts' feed and file host: a small HTTP server on this machine serving each
// podcast's RSS feed, its episodes' audio files (short silent WAVs made here), a sample audio file,
// and a live stream with its SHOUTcast /7.html status page.
package podcast.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PodcastHost {
    /** The app's default podcast host port. */
    public static final int DEFAULT_PORT = 18295;
    /** The app's setting naming the podcast host; start() points it here. */
    public static final String HOST_PROPERTY = "podcast.host";
    private static final int EPISODES = 3;
    private static final Pattern PODCAST_PATH = Pattern.compile("/Podcast(\\d+)/(feed\\.xml|episode(\\d+)\\.wav)");

    private final HttpServer server;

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

    public static void main(String[] args) throws IOException {
        PodcastHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Podcast host on " + host.baseUrl() + " (feeds at /PodcastNNNNN/feed.xml); Ctrl-C stops it");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher podcast = PODCAST_PATH.matcher(path);
        if (podcast.matches() && podcast.group(3) == null) {
            send(exchange, 200, "application/rss+xml", feed(podcast.group(1)).getBytes(StandardCharsets.UTF_8));
        } else if (podcast.matches() && Integer.parseInt(podcast.group(3)) >= 1
                && Integer.parseInt(podcast.group(3)) <= EPISODES) {
            send(exchange, 200, "audio/wav", silentWav(Integer.parseInt(podcast.group(3))));
        } else if (path.equals("/audio/sample.wav") || path.equals("/stream")) {
            send(exchange, 200, "audio/wav", silentWav(2));
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html",
                    "<html><body>1,1,4,32,3,64,Stand-in live show</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String feed(String number) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Podcast " + number + "</title><itunes:author>Host of " + number + "</itunes:author>"
                + "<link>" + baseUrl() + "/Podcast" + number + "/</link>");
        for (int episode = EPISODES; episode >= 1; episode--) {
            xml.append("<item><title>Episode ").append(episode).append(" of Podcast ").append(number)
                    .append("</title><description>Show notes of episode ").append(episode)
                    .append("</description><pubDate>").append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            java.time.ZonedDateTime.of(2026, 11, episode, 8, 0, 0, 0, java.time.ZoneOffset.UTC)))
                    .append("</pubDate><itunes:duration>0:0").append(episode)
                    .append("</itunes:duration><enclosure url=\"").append(baseUrl()).append("/Podcast").append(number)
                    .append("/episode").append(episode).append(".wav\" type=\"audio/wav\" length=\"")
                    .append(silentWav(episode).length).append("\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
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
