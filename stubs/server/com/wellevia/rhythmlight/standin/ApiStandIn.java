/*
 * Stand-in for the app's API server (the real one behind http://api.example can't be had here).
 * JDK only. It answers the three calls in com.wellevia.rhythmlight.api.ApiService, with the
 * ApiResponse shape {"result":<int>,"message":<string>}, and keeps what the app sends:
 *   GET  /rhythmLamp/hdf/afdg  -> {"result":555,"message":<notice>} while a notice is set, else 200 "OK"; counts the asks
 *   POST /rhythmLamp/hdf/hlea  {"uuid","phoneMsg"}   -> keeps phoneMsg by uuid (latest wins); 200, or 400 without uuid
 *   POST /rhythmLamp/hdf/dsgh  {"uuid","deviceList"} -> adds new MACs to the list kept for uuid; 200, or 400
 * Operator endpoints:
 *   POST /notice  (body = notice text; empty/blank body clears it)    GET /state  (JSON of everything kept)
 * Start:  java stubs/server/com/wellevia/rhythmlight/standin/ApiStandIn.java 8099 [--notice "text"]
 * and point the app at it with -Drhythmlight.api=http://127.0.0.1:8099 (read in WelleviaApi.initApi).
 * In-process (tests): ApiStandIn s = ApiStandIn.start(0); ... s.port() ... s.stop();
 */
package com.wellevia.rhythmlight.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStandIn {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, String> phoneInfos = new LinkedHashMap<>();      // guarded by this
    private final Map<String, LinkedHashSet<String>> macs = new LinkedHashMap<>(); // guarded by this
    private String notice;                                                     // guarded by this
    private int afdgAsked;                                                     // guarded by this

    private ApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ApiStandIn start(int port) throws IOException {
        ApiStandIn s = new ApiStandIn(port);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    /** Sets the unavailability notice afdg reports (result 555); null or blank clears it. */
    public synchronized void setNotice(String text) { notice = (text == null || text.isBlank()) ? null : text; }
    public synchronized String notice() { return notice; }
    /** How many times afdg has been asked. */
    public synchronized int afdgAsked() { return afdgAsked; }
    /** phoneMsg kept for uuid, or null. */
    public synchronized String phoneInfo(String uuid) { return phoneInfos.get(uuid); }
    /** MACs kept for uuid in arrival order (empty if none). */
    public synchronized List<String> macs(String uuid) { return new ArrayList<>(macs.getOrDefault(uuid, new LinkedHashSet<>())); }
    /** Everything kept, as the JSON GET /state returns. */
    public synchronized String stateJson() {
        StringBuilder b = new StringBuilder("{\"notice\":").append(quote(notice))
                .append(",\"afdgAsked\":").append(afdgAsked).append(",\"phoneInfos\":{");
        String sep = "";
        for (Map.Entry<String, String> e : phoneInfos.entrySet()) { b.append(sep).append(quote(e.getKey())).append(':').append(quote(e.getValue())); sep = ","; }
        b.append("},\"macs\":{");
        sep = "";
        for (Map.Entry<String, LinkedHashSet<String>> e : macs.entrySet()) {
            b.append(sep).append(quote(e.getKey())).append(":[");
            String s2 = "";
            for (String m : e.getValue()) { b.append(s2).append(quote(m)); s2 = ","; }
            b.append(']'); sep = ",";
        }
        return b.append("}}").toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean get = "GET".equals(method), post = "POST".equals(method);
            switch (path) {
                case "/rhythmLamp/hdf/afdg": if (get) { String n; synchronized (this) { afdgAsked++; n = notice; } reply(ex, n == null ? 200 : 555, n == null ? "OK" : n); return; } break;
                case "/rhythmLamp/hdf/hlea": if (post) { hlea(ex, body); return; } break;
                case "/rhythmLamp/hdf/dsgh": if (post) { dsgh(ex, body); return; } break;
                case "/notice": if (post) { setNotice(body.strip()); reply(ex, 200, "OK"); return; } break;
                case "/state": if (get) { send(ex, 200, stateJson()); return; } break;
                default: send(ex, 404, result(404, "no such endpoint: " + path)); return;
            }
            send(ex, 405, result(405, "method " + method + " not allowed on " + path));
        } catch (RuntimeException e) {
            send(ex, 500, result(500, String.valueOf(e)));
        }
    }

    private void hlea(HttpExchange ex, String body) throws IOException {
        Map<?, ?> o = object(ex, body);
        if (o == null) return;
        if (!(o.get("uuid") instanceof String)) { reply(ex, 400, "uuid (string) is required"); return; }
        Object msg = o.get("phoneMsg");
        if (msg != null && !(msg instanceof String)) { reply(ex, 400, "phoneMsg must be a string"); return; }
        synchronized (this) { phoneInfos.put((String) o.get("uuid"), (String) msg); }
        reply(ex, 200, "OK");
    }

    private void dsgh(HttpExchange ex, String body) throws IOException {
        Map<?, ?> o = object(ex, body);
        if (o == null) return;
        if (!(o.get("uuid") instanceof String)) { reply(ex, 400, "uuid (string) is required"); return; }
        if (!(o.get("deviceList") instanceof List) || !((List<?>) o.get("deviceList")).stream().allMatch(m -> m instanceof String)) {
            reply(ex, 400, "deviceList (array of strings) is required"); return;
        }
        synchronized (this) {
            LinkedHashSet<String> kept = macs.computeIfAbsent((String) o.get("uuid"), k -> new LinkedHashSet<>());
            for (Object m : (List<?>) o.get("deviceList")) kept.add((String) m);
        }
        reply(ex, 200, "OK");
    }

    /** Parses body as a JSON object, or answers 400 and returns null. */
    private Map<?, ?> object(HttpExchange ex, String body) throws IOException {
        Object v;
        try { v = new Reader(body).document(); } catch (IllegalArgumentException e) { reply(ex, 400, "bad JSON: " + e.getMessage()); return null; }
        if (!(v instanceof Map)) reply(ex, 400, "body must be a JSON object");
        return v instanceof Map ? (Map<?, ?>) v : null;
    }

    private static void reply(HttpExchange ex, int result, String message) throws IOException {
        send(ex, result >= 400 && result < 600 && result != 555 ? result : 200, result(result, message));
    }
    private static String result(int result, String message) { return "{\"result\":" + result + ",\"message\":" + quote(message) + "}"; }
    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** Small strict JSON reader: objects -> Map, arrays -> List, strings, numbers (Double), booleans, null. */
    static final class Reader {
        private final String s;
        private int i;
        Reader(String s) { this.s = s; }
        Object document() { Object v = value(); ws(); if (i < s.length()) throw err("trailing data"); return v; }
        private IllegalArgumentException err(String what) { return new IllegalArgumentException(what + " at offset " + i); }
        private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw err("expected '" + c + "'"); }
        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++; Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); if (i >= s.length() || s.charAt(i) != '"') throw err("expected key"); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}'); return m;
            }
            if (c == '[') {
                i++; List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do { l.add(value()); } while (eat(','));
                expect(']'); return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i || !s.substring(start, i).matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) { i = start; throw err("bad value"); }
            return Double.valueOf(s.substring(start, i));
        }
        private String string() {
            i++; StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw err("control character in string");
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err("unterminated escape");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) throw err("bad \\u escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: throw err("bad escape");
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = -1;
        String notice = null;
        try {
            for (int a = 0; a < args.length; a++) {
                if (args[a].equals("--notice") && a + 1 < args.length) notice = args[++a];
                else if (port < 0) port = Integer.parseInt(args[a]);
                else throw new IllegalArgumentException(args[a]);
            }
            if (port < 0 || port > 65535) throw new IllegalArgumentException("port");
        } catch (IllegalArgumentException e) {
            System.err.println("usage: java ApiStandIn.java <port> [--notice \"text\"]");
            System.exit(2);
        }
        ApiStandIn s = new ApiStandIn(port);
        s.setNotice(notice);   // set before the first request can arrive
        s.server.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + s.port() + (notice == null ? "" : " (notice set)"));
    }
}
