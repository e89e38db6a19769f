/*
 * Stand-in for SoundCloud's API, which can't be reached here: a small HTTP server on this machine
 * that answers the track search (GET /tracks?q=&offset=&limit=) from stubs/catalogue.json and
 * serves each track's stream (GET /tracks/ID/stream) with stubs/track.mp3, sent at a steady rate
 * as a network would. It also sets a JVM-wide URL handler that sends https://api.soundcloud.com
 * to this server, so the app's own URLs reach it unchanged. Used by the start and the tests.
 */
package com.galrotia.qori.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class SoundCloudStandIn {

    public static final String HOST = "api.soundcloud.com";
    private static final String PORT_PROPERTY = "soundcloud.standin.port";
    /** Searches answered, kept JVM-wide like the server. */
    private static final String SEARCHES_PROPERTY = "soundcloud.standin.searches";

    private SoundCloudStandIn() {
    }

    /** Starts the server and the URL handler once a JVM. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT_PROPERTY) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tracks", SoundCloudStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        System.setProperty(SEARCHES_PROPERTY, "0");
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOST.equals(url.getHost())) {
                    throw new IOException("no network here: " + url);
                }
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)),
                        url.getFile()).openConnection();
            }
        } : null);
    }

    /** How many track searches the server has answered. */
    public static int searches() {
        return Integer.parseInt(System.getProperty(SEARCHES_PROPERTY));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length == 2) {
                byte[] body = search(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (parts.length == 4 && "stream".equals(parts[3]) && entry(parts[2]) != null) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException | InterruptedException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The search ignores every parameter but q, offset and limit, so no client_id or OAuth token
     * is needed here, unlike the real API, which refuses requests that carry no authorization.
     */
    private static String search(Map<String, String> query) throws IOException, JSONException {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        JSONArray catalogue = catalogue();
        JSONArray collection = new JSONArray();
        int matched = 0;
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject entry = catalogue.getJSONObject(i);
            String text = (entry.getString("title") + "\n" + entry.getString("user")).toLowerCase(Locale.ROOT);
            if (text.contains(q) && matched++ >= offset && collection.length() < limit) {
                collection.put(new JSONObject()
                        .put("id", entry.getInt("id"))
                        .put("title", entry.getString("title"))
                        .put("duration", entry.getInt("duration"))
                        .put("artwork_url", "https://" + HOST + "/artworks/" + entry.getInt("id") + "-large.jpg")
                        .put("user", new JSONObject().put("username", entry.getString("user")))
                        .put("playback_count", entry.getInt("playback_count"))
                        .put("stream_url", "https://" + HOST + "/tracks/" + entry.getInt("id") + "/stream"));
            }
        }
        System.setProperty(SEARCHES_PROPERTY, String.valueOf(searches() + 1));
        return new JSONObject().put("collection", collection).toString();
    }

    /** Sends the audio 1 KiB every 40 ms. */
    private static void stream(HttpExchange exchange) throws IOException, InterruptedException {
        byte[] audio = Files.readAllBytes(Paths.get("stubs/track.mp3"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The audio bytes come straight back in a 200 reply, whereas the real stream endpoint
        // answers with a redirect to a separate media host.
        exchange.sendResponseHeaders(200, audio.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0; i < audio.length; i += 1024) {
            out.write(audio, i, Math.min(1024, audio.length - i));
            out.flush();
            Thread.sleep(40);
        }
    }

    private static JSONObject entry(String id) throws IOException, JSONException {
        JSONArray catalogue = catalogue();
        for (int i = 0; i < catalogue.length(); i++) {
            if (String.valueOf(catalogue.getJSONObject(i).getInt("id")).equals(id)) {
                return catalogue.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray catalogue() throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
