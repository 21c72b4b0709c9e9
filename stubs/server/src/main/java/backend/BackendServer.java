/*
 * Stand-in for the app's backend (https://backend.example): sign-up and e-mail verification,
 * tokens, the measures upload, reference data updates, places, the radiation grid, the wiki API and
 * the android-version text. A small local HTTP server over the JDK's HttpServer that keeps its data
 * in memory, seeded from backend.json. Verification mails are printed as their link.
 *
 * Start: mvn -q -pl stubs/server compile exec:java [-Dexec.args=PORT]   (default 8443, on 127.0.0.1)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    /** A token lives this many seconds. */
    static final long TOKEN_LIFETIME = 24 * 3600;

    public static class User {
        public String uuid, password, email, locale, pin, token;
        public long expiresDate;
        public boolean verified;
    }

    record Reply(int code, String body) { }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** Uploaded measures by "userGUID/id". */
    public final Map<String, JsonObject> measures = new ConcurrentHashMap<>();
    private final JsonObject data;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    public BackendServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(BackendServer.class.getResourceAsStream("/backend.json"), UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Backend stand-in listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        // A form's fields (the password of sign-up and token requests) join the query's.
        if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            query = query == null ? body : query + "&" + body;
        }
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            User caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
            reply = path.startsWith("/wiki/index.php/") ? wikiPage(path.substring("/wiki/index.php/".length()))
                    : switch (method + " " + path) {
                case "POST /appusers/regnew" -> register(q);
                case "GET /appusers/getVerification" -> requestVerification(q);
                case "GET /appusers/verify" -> verify(q);
                case "POST /appusers/gettoken" -> token(q);
                case "PUT /measures", "PATCH /measures" -> caller == null ? new Reply(401, "Unauthorized")
                        : storeMeasures(caller, JsonParser.parseString(body).getAsJsonArray(), method.equals("PUT"));
                case "GET /updates/getLastUpdates" -> updates(q);
                case "GET /places" -> places(q);
                case "GET /radiation/getLastDate" -> new Reply(200, String.valueOf(lastRadiationDate()));
                case "GET /radiation/getLastData" -> radiation(Long.parseLong(q.get("date").trim()));
                case "GET /cgi-bin/android-version" -> new Reply(200, data.get("androidVersion").getAsString());
                case "GET /wiki/api.php" -> wikiLinks(q);
                default -> new Reply(404, "Not found");
            };
        } catch (RuntimeException e) {
            reply = new Reply(400, "Bad request: " + e);
        }
        byte[] bytes = reply.body().getBytes(UTF_8);
        char first = reply.body().isEmpty() ? ' ' : reply.body().charAt(0);
        exchange.getResponseHeaders().set("Content-Type", first == '{' || first == '[' ? "application/json; charset=utf-8"
                : first == '<' ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply.code(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user whose Basic UUID:token is valid and unexpired, else null. */
    private User caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8).split(":", 2);
        User user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && credentials[1].equals(user.token)
                && user.expiresDate > System.currentTimeMillis() / 1000 ? user : null;
    }

    private Reply register(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new Reply(400, "Invalid e-mail address");
        if (q.getOrDefault("UUID", "").isEmpty() || q.getOrDefault("password", "").isEmpty()) return new Reply(400, "Missing UUID or password");
        User user = users.computeIfAbsent(q.get("UUID"), uuid -> new User());
        synchronized (user) {
            user.uuid = q.get("UUID");
            user.password = q.get("password");
            user.locale = q.get("locale");
            user.verified = user.verified && email.equals(user.email);
            user.email = email;
            user.pin = String.format("%06d", random.nextInt(1000000));
        }
        mailVerification(user);
        return new Reply(200, "Success");
    }

    /** Sends the verification link again to a known, matching user. */
    private Reply requestVerification(Map<String, String> q) {
        User user = users.get(q.getOrDefault("UUID", ""));
        if (user == null || !user.email.equals(q.get("email"))) return new Reply(404, "Unknown user");
        mailVerification(user);
        return new Reply(200, "Success");
    }

    private void mailVerification(User user) {
        System.out.println("Mail to " + user.email + ": https://mobile.vendor.example/appusers/verify?UUID=" + user.uuid
                + "&email=" + user.email + "&pinCode=" + user.pin);
    }

    private Reply verify(Map<String, String> q) {
        User user = users.get(q.getOrDefault("UUID", ""));
        if (user == null || !user.email.equals(q.get("email"))) return new Reply(404, "Unknown user");
        if (!user.pin.equals(q.get("pinCode"))) return new Reply(400, "Wrong pin code");
        user.verified = true;
        return new Reply(200, "Success");
    }

    private Reply token(Map<String, String> q) {
        User user = users.get(q.getOrDefault("UUID", ""));
        if (user == null || !user.password.equals(q.get("password"))) return new Reply(401, "Unknown user");
        synchronized (user) {
            user.token = UUID.randomUUID().toString();
            user.expiresDate = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", user.token);
        reply.addProperty("expiresDate", user.expiresDate);
        reply.addProperty("UUID", user.uuid);
        return new Reply(200, reply.toString());
    }

    /** PUT stores whole records; PATCH sets the fields it carries on records already stored. */
    private Reply storeMeasures(User user, JsonArray records, boolean put) {
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            String key = user.uuid + "/" + record.get("id").getAsLong();
            JsonObject stored = measures.get(key);
            if (put) {
                measures.put(key, record);
            } else if (stored == null) {
                return new Reply(404, "Unknown measure " + key);
            } else {
                record.entrySet().forEach(field -> stored.add(field.getKey(), field.getValue()));
            }
        }
        return new Reply(200, "Success");
    }

    private Reply updates(Map<String, String> q) {
        JsonObject reply = new JsonObject();
        for (String table : new String[] {"devNumbers", "devFuncs", "formulas"}) {
            long since = Long.parseLong(q.getOrDefault(table, "0"));
            JsonArray newer = new JsonArray();
            data.getAsJsonArray(table).forEach(row -> {
                if (row.getAsJsonObject().get("lastUpdate").getAsLong() > since) newer.add(row);
            });
            reply.add(table, newer);
        }
        return new Reply(200, reply.toString());
    }

    /** One place by placeid; else the places within area metres, or those matching search, nearest first. */
    private Reply places(Map<String, String> q) {
        String locale = q.getOrDefault("locale", "en");
        if (q.containsKey("placeid")) {
            for (JsonElement place : data.getAsJsonArray("places")) {
                if (place.getAsJsonObject().get("placeId").getAsString().equals(q.get("placeid"))) {
                    return new Reply(200, withMeasures(place.getAsJsonObject(), locale).toString());
                }
            }
            return new Reply(404, "Unknown place");
        }
        boolean located = q.containsKey("lat") && q.containsKey("lng");
        double lat = located ? Double.parseDouble(q.get("lat")) : 0, lng = located ? Double.parseDouble(q.get("lng")) : 0;
        String search = q.getOrDefault("search", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            if (q.containsKey("area") ? distance(place, lat, lng) <= Double.parseDouble(q.get("area"))
                    : names(place).toLowerCase().contains(search)) {
                found.add(withMeasures(place, locale));
            }
        }
        if (located) found.sort(Comparator.comparingDouble(place -> distance(place, lat, lng)));
        return new Reply(200, new Gson().toJson(found));
    }

    /** A copy of the place with its name in the locale and its measures: seeded and uploaded. */
    private JsonObject withMeasures(JsonObject place, String locale) {
        JsonObject copy = place.deepCopy();
        for (JsonElement name : place.getAsJsonArray("placeNames")) {
            if (name.getAsJsonObject().get("language").getAsString().equals(locale)) copy.add("mainText", name.getAsJsonObject().get("fullName"));
        }
        for (JsonObject uploaded : measures.values()) {
            if (copy.get("placeId").getAsString().equals(uploaded.has("place") && !uploaded.get("place").isJsonNull() ? uploaded.get("place").getAsString() : null)) {
                JsonObject measure = new JsonObject();
                measure.add("rawId", uploaded.get("id"));
                measure.add("date", uploaded.get("date"));
                measure.add("productId", uploaded.get("productId"));
                measure.add("value", uploaded.get("value"));
                measure.add("place", uploaded.get("place"));
                for (JsonElement formula : data.getAsJsonArray("formulas")) {
                    JsonObject f = formula.getAsJsonObject();
                    if (f.get("productId").equals(uploaded.get("productId")) && f.get("deviceId").equals(uploaded.get("deviceId"))) {
                        measure.add("function", f.get("function"));
                    }
                }
                copy.getAsJsonArray("measures").add(measure);
            }
        }
        return copy;
    }

    private static String names(JsonObject place) {
        StringBuilder names = new StringBuilder(place.get("mainText").getAsString());
        for (JsonElement name : place.getAsJsonArray("placeNames")) {
            names.append('\n').append(name.getAsJsonObject().get("fullName").getAsString()).append('\n').append(name.getAsJsonObject().get("address").getAsString());
        }
        return names.toString();
    }

    /** Metres between the place and the point, on a sphere. */
    private static double distance(JsonObject place, double lat, double lng) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(place.get("lat").getAsDouble());
        double dl = Math.toRadians(place.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private long lastRadiationDate() {
        long last = 0;
        for (JsonElement cell : data.getAsJsonArray("radiation")) {
            last = Math.max(last, cell.getAsJsonObject().get("date").getAsLong());
        }
        return last;
    }

    private Reply radiation(long date) {
        JsonArray cells = new JsonArray();
        data.getAsJsonArray("radiation").forEach(cell -> {
            if (cell.getAsJsonObject().get("date").getAsLong() == date) cells.add(cell);
        });
        return new Reply(200, cells.toString());
    }

    /** MediaWiki's generator=links query: the pages that the given pages link to, marked missing where none exists. */
    private Reply wikiLinks(Map<String, String> q) {
        // Only action is checked, and generator, prop and format are ignored, so the reply is
        // always the links of the given pages, all in one reply with no continue, shaped like
        // MediaWiki's formatversion=2 output, where pages is a list. MediaWiki instead pages
        // through links and answers an unknown action with an error object rather than a plain
        // 400.
        if (!"query".equals(q.get("action"))) return new Reply(400, "Unknown action");
        JsonArray pages = new JsonArray();
        for (String id : q.getOrDefault("pageids", "").split("\\|")) {
            for (JsonElement element : data.getAsJsonArray("wiki")) {
                if (!element.getAsJsonObject().get("pageid").getAsString().equals(id)) continue;
                for (JsonElement link : element.getAsJsonObject().getAsJsonArray("links")) {
                    JsonObject page = findWikiPage(link.getAsString());
                    JsonObject entry = new JsonObject();
                    if (page != null) entry.add("pageid", page.get("pageid"));
                    entry.addProperty("ns", 0);
                    entry.add("title", link);
                    if (page == null) entry.addProperty("missing", true);
                    pages.add(entry);
                }
            }
        }
        JsonObject query = new JsonObject();
        query.add("pages", pages);
        JsonObject reply = new JsonObject();
        reply.addProperty("batchcomplete", true);
        reply.add("query", query);
        return new Reply(200, reply.toString());
    }

    private JsonObject findWikiPage(String title) {
        for (JsonElement page : data.getAsJsonArray("wiki")) {
            if (page.getAsJsonObject().get("title").getAsString().equals(title)) return page.getAsJsonObject();
        }
        return null;
    }

    /** The page as HTML, for the app's WebView, with the mobile skin's parts that the app's page script hides. */
    private Reply wikiPage(String title) {
        // Only underscores become spaces and the title must match exactly, whereas MediaWiki by
        // default also uppercases a title's first letter and follows redirect pages.
        JsonObject page = findWikiPage(title.replace('_', ' '));
        return page == null ? new Reply(404, "<html><body>No such page</body></html>")
                : new Reply(200, "<html><body><div id=\"mw-mf-page-center\"><div class=\"header-container\"></div>"
                        + "<h1>" + page.get("title").getAsString() + "</h1><div id=\"page-actions\"></div><p>" + page.get("text").getAsString()
                        + "</p><div class=\"minerva-footer\"></div></div></body></html>");
    }
}
