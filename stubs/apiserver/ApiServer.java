// Stands in for the app's own API server (NetworkUtils.NEW_API_URL), which can't be had: a small
// HTTP server on the JDK's com.sun.net.httpserver, holding the catalogue in catalogue.json and, in
// memory, the users, tokens, uploaded images and logged events.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {

    private static final List<String> STOP_WORDS = Arrays.asList("a", "an", "and", "at", "for", "in", "of", "on", "or", "the", "to", "with");
    // media is generated as 8-bit mono at this rate, as long as the episode
    private static final int SAMPLE_RATE = 2000;

    private final HttpServer server;
    private final int minVersion;
    private final JsonArray topics;
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> episodes = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();      // by contact
    private final Map<String, String> tokens = new HashMap<>();         // token -> contact
    private final Map<String, String> uploadSlots = new HashMap<>();    // slot -> contact
    private final Map<String, Reply> images = new HashMap<>();          // name -> stored file
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Map<String, Integer> failing = Collections.synchronizedMap(new HashMap<String, Integer>()); // path -> status

    /** A status code, content type and body; uploaded images are kept as one. */
    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** Starts the server on a free port of the loopback address. */
    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        JsonObject catalogue;
        try (InputStream in = ApiServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        minVersion = catalogue.get("min_version").getAsInt();
        topics = catalogue.getAsJsonArray("topics");
        // Channels and episodes are served as the app's Series JSON: episodes take their channel's
        // category, language, author and cover, and stream from the serve endpoint.
        for (JsonElement c : catalogue.getAsJsonArray("channels")) {
            JsonObject channel = c.getAsJsonObject();
            JsonArray eps = (JsonArray) channel.remove("episodes");
            String cover = "cover-" + channel.get("id").getAsString() + ".png";
            images.put(cover, new Reply(200, "image/png", png(Integer.parseInt(channel.remove("color").getAsString().substring(1), 16))));
            channel.addProperty("type", 0);
            channel.addProperty("cover", url() + "/api/v1/image/" + cover);
            int count = 0;
            for (JsonElement e : eps) {
                JsonObject episode = e.getAsJsonObject();
                String id = episode.get("id").getAsString();
                episode.addProperty("type", 1);
                episode.addProperty("pid", channel.get("id").getAsString());
                episode.addProperty("cast_name", channel.get("name").getAsString());
                for (String key : new String[]{"cat", "lang", "author", "cover"})
                    episode.add(key, channel.get(key));
                episode.addProperty("media", "/api/v1/episode/" + id + "/serve");
                if (!episode.has("status"))
                    episode.addProperty("status", 1);
                if (episode.get("status").getAsInt() == 1)
                    count++;
                episodes.put(id, episode);
            }
            channel.addProperty("episode_count", count);
            if (!channel.has("status"))
                channel.addProperty("status", 1);
            channels.put(channel.get("id").getAsString(), channel);
        }
        // Requests are answered one at a time on the server's own thread.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, without a trailing slash, for NetworkUtils.NEW_API_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events logged so far, oldest first. */
    public List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    /** Answers every later request for this path with this status and a plain-text body, as a failing proxy does. */
    public void fail(String path, int code) {
        failing.put(path, code);
    }

    /** Adds n enabled episodes "Extra episode 1".."n" (score 0) to a channel, for lists longer than a page. */
    public void addEpisodes(String channelId, int n) {
        JsonObject model = episodesOf(channelId, 1).get(0);
        for (int i = 1; i <= n; i++) {
            JsonObject episode = new JsonParser().parse(model.toString()).getAsJsonObject();
            String id = channelId + "-" + i;
            episode.addProperty("id", id);
            episode.addProperty("name", "Extra episode " + i);
            episode.addProperty("score", 0);
            episode.addProperty("media", "/api/v1/episode/" + id + "/serve");
            episodes.put(id, episode);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            Integer code = failing.get(ex.getRequestURI().getPath());
            reply = code != null ? new Reply(code, "text/plain", "failing as asked".getBytes(StandardCharsets.UTF_8)) : route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), params, type, body);
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String route, Map<String, List<String>> p, String type, byte[] body) {
        Matcher m;
        if (route.equals("GET /api/v1/app/compatibility")) {
            JsonObject o = ok();
            o.addProperty("status", Integer.parseInt(one(p, "version")) < minVersion ? "error" : "ok");
            return json(o);
        }
        if (route.equals("POST /api/v1/user/login")) {
            String contact = one(p, "contact");
            if (contact == null || contact.isEmpty())
                return error(400, "contact missing");
            JsonObject user = users.get(contact);
            JsonObject o = ok();
            o.addProperty("isNew", user == null ? 1 : 0);
            if (user == null) {
                user = new JsonObject();
                user.addProperty("id", "u" + (users.size() + 1));
                user.addProperty("contact", contact);
                user.add("topics", new JsonArray());
                user.addProperty("updated", System.currentTimeMillis());
                users.put(contact, user);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, contact);
            o.addProperty("token", token);
            o.add("profile", user);
            return json(o);
        }
        if (route.equals("POST /api/v1/user/update")) {
            JsonObject user = userOf(p);
            if (user == null || (one(p, "contact") != null && !one(p, "contact").equals(user.get("contact").getAsString())))
                return error(401, "wrong token");
            for (String key : new String[]{"name", "image", "cover"})
                if (one(p, key) != null)
                    user.addProperty(key, one(p, key));
            JsonArray chosen = new JsonArray();
            for (String topic : p.getOrDefault("topics", Collections.<String>emptyList()))
                chosen.add(topic);
            user.add("topics", chosen);
            user.addProperty("updated", System.currentTimeMillis());
            JsonObject o = ok();
            o.add("profile", user);
            return json(o);
        }
        if (route.equals("GET /api/v1/topics")) {
            JsonObject o = ok();
            o.add("topics", topics);
            return json(o);
        }
        if (route.equals("GET /api/v1/image/endpoint")) {
            JsonObject user = userOf(p);
            if (user == null)
                return error(401, "wrong token");
            String slot = UUID.randomUUID().toString();
            uploadSlots.put(slot, user.get("contact").getAsString());
            JsonObject o = ok();
            o.addProperty("endpoint", url() + "/api/v1/image/upload/" + slot);
            return json(o);
        }
        if ((m = match(route, "POST /api/v1/image/upload/([^/]+)")) != null) {
            // A slot takes any number of uploads from its user; each upload is a new image.
            if (!uploadSlots.containsKey(m.group(1)))
                return error(404, "unknown upload slot");
            String[] part = part(body, type, "data");
            if (part == null)
                return error(400, "no data field");
            String name = UUID.randomUUID() + (part[0].contains(".") ? part[0].substring(part[0].lastIndexOf('.')) : "");
            images.put(name, new Reply(200, part[1], part[2].getBytes(StandardCharsets.ISO_8859_1)));
            JsonObject o = ok();
            o.addProperty("imageUrl", url() + "/api/v1/image/" + name);
            return json(o);
        }
        if ((m = match(route, "GET /api/v1/image/([^/]+)")) != null) {
            Reply image = images.get(m.group(1));
            return image != null ? image : error(404, "no such image");
        }
        if (route.equals("GET /api/v1/casts")) {
            // A channel has changed when it or one of its episodes was authored after ts.
            double since = Double.parseDouble(one(p, "ts"));
            int status = Integer.parseInt(one(p, "status"));
            JsonArray casts = new JsonArray();
            for (JsonObject channel : channels.values()) {
                double changed = channel.get("authored").getAsDouble();
                for (JsonObject episode : episodesOf(channel.get("id").getAsString(), -1))
                    changed = Math.max(changed, episode.get("authored").getAsDouble());
                if (channel.get("status").getAsInt() == status && changed > since)
                    casts.add(channel);
            }
            JsonObject o = ok();
            o.add("casts", casts);
            o.addProperty("ts", String.format(Locale.US, "%.3f", System.currentTimeMillis() / 1000.0));
            return json(o);
        }
        if (route.equals("GET /api/v1/episodes")) {
            JsonObject channel = channels.get(one(p, "cast"));
            if (channel == null)
                return error(404, "no such channel");
            JsonObject o = ok();
            o.add("cast", channel);
            o.add("episodes", array(episodesOf(one(p, "cast"), Integer.parseInt(one(p, "status")))));
            return json(o);
        }
        if ((m = match(route, "GET /api/v1/episode/([^/]+)(/related|/serve)?")) != null) {
            JsonObject episode = episodes.get(m.group(1));
            if (episode == null)
                return error(404, "no such episode");
            if ("/serve".equals(m.group(2)))
                return new Reply(200, "audio/wav", wav(episode.get("duration").getAsLong()));
            JsonObject o = ok();
            if (m.group(2) == null) {
                o.add("episode", episode);
                return json(o);
            }
            List<JsonObject> related = new ArrayList<>();
            for (JsonObject other : episodes.values())
                if (other != episode && other.get("status").getAsInt() == 1 && other.get("cat").equals(episode.get("cat")))
                    related.add(other);
            o.add("episodes", array(related));
            return json(o);
        }
        if (route.equals("GET /api/v1/feed")) {
            // The latest twenty enabled episodes, newest first.
            List<JsonObject> latest = episodesOf(null, 1);
            latest.sort(Comparator.comparingDouble((JsonObject e) -> e.get("authored").getAsDouble()).reversed());
            JsonObject o = ok();
            o.add("episodes", array(latest.subList(0, Math.min(20, latest.size()))));
            return json(o);
        }
        if (route.equals("POST /api/v1/event")) {
            JsonObject event = new JsonObject();
            for (String key : new String[]{"action", "by", "category", "label", "ts", "extra"})
                event.addProperty(key, one(p, key));
            event.addProperty("contact", tokens.get(one(p, "token")));
            events.add(event);
            return json(ok());
        }
        if (route.equals("GET /api/v1/search"))
            return json(search(p));
        return error(404, "no route for " + route);
    }

    /**
     * Every word of the query (bar stop words when asked) must be in the name or description, and
     * every facet filter "key:value" must equal that key of the hit. "*" or no text matches all.
     * Hits are ordered by score, then newest first.
     */
    private JsonObject search(Map<String, List<String>> p) {
        String text = one(p, "query") == null ? "" : one(p, "query").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        for (String word : text.split("\\s+"))
            if (!word.isEmpty() && !word.equals("*") && !("true".equals(one(p, "removeStopWords")) && STOP_WORDS.contains(word)))
                words.add(word);
        List<JsonObject> hits = new ArrayList<>();
        List<JsonObject> all = new ArrayList<>(channels.values());
        all.addAll(episodes.values());
        for (JsonObject item : all) {
            boolean match = true;
            String haystack = (item.get("name").getAsString() + " " + item.get("desc").getAsString()).toLowerCase(Locale.ROOT);
            for (String word : words)
                match &= haystack.contains(word);
            for (String filter : p.getOrDefault("facetFilters", Collections.<String>emptyList())) {
                String[] kv = filter.split(":", 2);
                match &= item.has(kv[0]) && item.get(kv[0]).getAsString().equalsIgnoreCase(kv[1]);
            }
            if (match)
                hits.add(item);
        }
        hits.sort(Comparator.comparingInt((JsonObject h) -> h.get("score").getAsInt())
                .thenComparingDouble(h -> h.get("authored").getAsDouble()).reversed());
        int perPage = p.containsKey("hitsPerPage") ? Integer.parseInt(one(p, "hitsPerPage")) : 20;
        int page = p.containsKey("page") ? Integer.parseInt(one(p, "page")) : 0;
        JsonObject o = new JsonObject();
        o.add("hits", array(hits.subList(Math.min(hits.size(), page * perPage), Math.min(hits.size(), (page + 1) * perPage))));
        o.addProperty("nbHits", hits.size());
        return o;
    }

    /** Episodes of one channel (all channels for null) with this status (any for -1). */
    private List<JsonObject> episodesOf(String channelId, int status) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject episode : episodes.values())
            if ((channelId == null || episode.get("pid").getAsString().equals(channelId))
                    && (status == -1 || episode.get("status").getAsInt() == status))
                found.add(episode);
        return found;
    }

    private JsonObject userOf(Map<String, List<String>> p) {
        String contact = tokens.get(one(p, "token"));
        return contact == null ? null : users.get(contact);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    private static Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject item : items)
            a.add(item);
        return a;
    }

    private static Matcher match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }

    private static String one(Map<String, List<String>> p, String key) {
        return p.containsKey(key) ? p.get(key).get(0) : null;
    }

    /** Query or form text into a name -> values map; repeated names keep every value. */
    private static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> p = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return p;
        try {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                p.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return p;
    }

    /** The file name, content type and bytes (as ISO-8859-1 text) of one multipart field. */
    private static String[] part(byte[] body, String type, String field) {
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"" + field + "\""))
                continue;
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher kind = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
            return new String[]{name.find() ? name.group(1) : "", kind.find() ? kind.group(1) : "application/octet-stream",
                    part.substring(split + 4, part.length() - 2)};
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A WAV as long as the episode: a quiet 100 Hz tone, 8-bit mono. */
    private static byte[] wav(long seconds) {
        int n = (int) (seconds * SAMPLE_RATE);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++)
            b.put((byte) (128 + 24 * Math.sin(2 * Math.PI * 100 * i / SAMPLE_RATE)));
        return b.array();
    }

    /** A 64x64 PNG in one colour: the placeholder cover of a channel. */
    private static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 64; y++) {
                    z.write(0);
                    for (int x = 0; x < 64; x++)
                        z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
