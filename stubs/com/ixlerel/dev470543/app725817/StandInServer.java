package com.ixlerel.dev470543.app725817;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote audio, live-stream and podcast-feed servers the app's playlists name: a
 * small working server. It runs on the JDK's HTTP server at http://localhost:18471/ and serves
 * the files of a folder at /<name>, a live stream at /live that keeps sending silent MP3 frames
 * while it counts its listeners, and the SHOUTcast v1 status page /7.html computed from that
 * live state.
 */
public class StandInServer {

    public static final int PORT = 18471;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String SONG_TITLE = "Stand-in Live";

    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 417 bytes, zero payload. */
    private static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean running = true;
    private int listeners;
    private int peak;
    private final Set<String> clients = new HashSet<>();

    private StandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
    }

    public static StandInServer start(File folder) throws IOException {
        StandInServer standIn = new StandInServer(folder);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        running = false;
        server.stop(1);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners++;
            peak = Math.max(peak, listeners);
            clients.add(client);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (running) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = "<html><body>" + listeners + "," + (running ? 1 : 0) + "," + peak + ","
                    + MAX_LISTENERS + "," + clients.size() + "," + BITRATE + "," + SONG_TITLE
                    + "</body></html>";
        }
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in on a folder (default stubs/www) until the process is killed. */
    public static void main(String[] args) throws Exception {
        StandInServer standIn = start(new File(args.length > 0 ? args[0] : "stubs/www"));
        System.out.println("Stand-in server on http://localhost:" + PORT + "/ serving " + standIn.folder);
        Thread.currentThread().join();
    }
}
