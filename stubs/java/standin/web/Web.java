package standin.web;

// Part of the stand-in HTTPS server for the online services the mod talks to (none reachable here).
import com.google.gson.JsonElement;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A request and a response of the stand-in server. */
public final class Web {
    private Web() {}

    /** One request: host without port, path, decoded query and form parameters, headers (lower-case), body. */
    public record Req(String method, String host, String path, Map<String, String> query, Map<String, String> headers, String body) {
        public String q(String name) { return query.getOrDefault(name, ""); }

        /** Form fields of an urlencoded body. */
        public Map<String, String> form() { return params(body); }

        public String header(String name) { return headers.getOrDefault(name.toLowerCase(), ""); }
    }

    /** Writes a body that is sent as it is written (a live stream). */
    public interface Streamer {
        void write(java.io.OutputStream out) throws Exception;
    }

    public record Res(int status, String type, byte[] body, Map<String, String> headers, Streamer streamer) {
        public Res(int status, String type, byte[] body, Map<String, String> headers) {
            this(status, type, body, headers, null);
        }

        public static Res stream(String type, Map<String, String> headers, Streamer s) {
            return new Res(200, type, new byte[0], headers, s);
        }

        public static Res json(int status, JsonElement e) {
            return new Res(status, "application/json", e.toString().getBytes(StandardCharsets.UTF_8), Map.of());
        }

        public static Res json(JsonElement e) { return json(200, e); }

        public static Res text(int status, String type, String s) {
            return new Res(status, type, s.getBytes(StandardCharsets.UTF_8), Map.of());
        }

        public static Res bytes(String type, byte[] b) { return new Res(200, type, b, Map.of()); }

        public static Res redirect(String to) { return new Res(302, "text/plain", new byte[0], Map.of("Location", to)); }

        public static Res notFound() { return text(404, "application/json", "{\"error\":\"not found\"}"); }
    }

    /** A service behind one or more host names. */
    public interface Service {
        Res handle(Req r) throws Exception;
    }

    public static Map<String, String> params(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            out.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
