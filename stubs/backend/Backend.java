/*
 * Stand-in for the app's backend: the conference API server at base_url, which can't be had here.
 * Written from the app's requests (services, tasks, data helpers, models): the same paths, methods,
 * form keys and reply shapes, working over records loaded from a seed file (stubs/backend/seed.json)
 * and kept in memory. Sign-in hands out a _match_session cookie; writes change what later reads return.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Backend {
    static final String COOKIE = "_match_session";
    static final String NO_CREDITS = "You have sent too many messages or meeting requests.";
    static final long SKEW = 120;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final String API = "/api/[^/]+";
    static final String C = API + "/conferences/([^/]+)";

    interface Handler { Object handle(Req r); }

    static class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String method, String regex, Handler handler) {
            this.method = method; this.pattern = Pattern.compile(regex); this.handler = handler;
        }
    }

    static class Req {
        Matcher m;
        Map<String, List<String>> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        Integer userId;
        String setCookie;

        String q(String k) { List<String> v = query.get(k); return v == null ? null : v.get(0); }
        long ql(String k, long def) { try { return Long.parseLong(q(k)); } catch (RuntimeException e) { return def; } }
        String f(String k) { return form.get(k); }
        int fi(String k) { try { return Integer.parseInt(form.get(k).trim()); } catch (RuntimeException e) { return 0; } }
        int id(int group) { return Integer.parseInt(m.group(group)); }
    }

    static class Raw {
        final String type; final byte[] body;
        Raw(String type, byte[] body) { this.type = type; this.body = body; }
    }

    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, JsonObject> files = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public static Backend start(int port) throws IOException {
        return start(port, System.getProperty("backend.seed", "stubs/backend/seed.json"));
    }

    public static Backend start(int port, String seedPath) throws IOException {
        Backend b = new Backend();
        b.load(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread t = new Thread(runnable, "backend");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::serve);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Copies of one table's rows, for checking what the app sent. */
    public synchronized List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : t(table)) out.add(row.deepCopy());
        return out;
    }

    /** Adds a row as the organisers' side would (an announcement, an info page); returns a copy with its id. */
    public synchronized JsonObject add(String table, JsonObject row) {
        return insert(table, row).deepCopy();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private Backend() {
        route("POST", API + "/sessions", this::login);
        route("GET", API + "/conferences", this::conferences);
        route("GET", C, r -> conferenceOut(conf(r)));
        route("GET", C + "/custom_title_sets", this::titleSets);
        route("GET", C + "/deleted_items", this::deletedItems);
        route("GET", C + "/sessions", this::sessions);
        route("GET", C + "/session_participations", this::participations);
        route("POST", C + "/session_participations", this::attend);
        route("DELETE", C + "/session_participations/(\\d+)", this::unattend);
        route("GET", C + "/session_polls", r -> polls(r, "session_polls", "conference_session_polls"));
        route("POST", C + "/session_polls", r -> savePoll(r, "session_polls", false));
        route("PUT", C + "/session_polls/(\\d+)", r -> savePoll(r, "session_polls", false));
        route("GET", C + "/speaker_polls", r -> polls(r, "speaker_polls", "conference_session_speaker_polls"));
        route("POST", C + "/speaker_polls", r -> savePoll(r, "speaker_polls", true));
        route("PUT", C + "/speaker_polls/(\\d+)", r -> savePoll(r, "speaker_polls", true));
        route("GET", C + "/comments", this::comments);
        route("POST", C + "/comments", this::comment);
        route("GET", C + "/people", this::people);
        route("GET", C + "/people/filtered", this::peopleFilter);
        route("GET", C + "/people/(\\d+)", this::person);
        route("PUT", API + "/profiles/(\\d+)", this::profile);
        route("GET", C + "/companies", this::companies);
        route("GET", C + "/companies/filtered", this::companyFilter);
        route("GET", C + "/likes", this::likes);
        route("POST", C + "/likes", this::like);
        route("DELETE", C + "/likes/(\\d+)", this::unlike);
        route("GET", C + "/events", this::threads);
        route("PUT", C + "/events/(\\d+)", this::viewed);
        route("POST", C + "/event_messages", this::message);
        route("GET", C + "/meeting_durations", this::durations);
        route("GET", C + "/meeting_times", this::times);
        route("GET", C + "/meeting_locations", this::locations);
        route("POST", C + "/meeting_credits", this::meetingCredits);
        route("GET", "/conferences/([^/]+)/contact_credits", this::purchasePage);
        route("GET", API + "/registrations", this::registrations);
        route("GET", API + "/registrations/(\\d+)", this::registration);
        route("GET", API + "/contact_infos", this::cards);
        route("POST", API + "/contact_infos", r -> saveCard(r, null));
        route("POST", API + "/contact_infos/export", this::exportCards);
        route("PUT", API + "/contact_infos/(\\d+)", r -> saveCard(r, r.id(1)));
        route("DELETE", API + "/contact_infos/(\\d+)", this::deleteCard);
        route("GET", C + "/feed_items", this::feed);
        route("GET", C + "/infos", this::infos);
        route("GET", C + "/maps", this::maps);
        route("GET", C + "/sponsorship_tiers", this::sponsors);
        route("GET", C + "/materials", this::materials);
        route("POST", API + "/devices", this::device);
        route("DELETE", API + "/devices", this::removeDevice);
        route("POST", API + "/app_instances", this::appInstance);
        route("GET", "/files/([^/]+)", this::file);
    }

    /** The organisers post to the event's news feed (no app request does); returns the new item's id. */
    public synchronized int postFeedItem(int conferenceId, int userId, String content) {
        return gi(insert("feed_items", o("conference_id", conferenceId, "user_id", userId, "content", content)), "id");
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        Req r = new Req();
        try {
            String path = ex.getRequestURI().getPath();
            Route found = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (route.method.equals(ex.getRequestMethod())) {
                        found = route;
                        r.m = m;
                        break;
                    }
                }
            }
            if (found == null) throw new HttpError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                flatten("", JsonParser.parseString(text), r.form);
            } else {
                Map<String, List<String>> form = new HashMap<>();
                parseForm(text, form);
                form.forEach((k, v) -> r.form.put(k, v.get(0)));
            }
            synchronized (this) {
                r.userId = tokens.get(sessionToken(ex.getRequestHeaders().get("Cookie")));
                result = found.handler.handle(r);
            }
        } catch (HttpError e) {
            status = e.status;
            result = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            result = error(500, String.valueOf(e));
        }
        byte[] out;
        String type;
        if (result instanceof Raw) {
            out = ((Raw) result).body;
            type = ((Raw) result).type;
        } else {
            String host = ex.getRequestHeaders().getFirst("Host");
            JsonElement json = absolute(((JsonElement) result).deepCopy(), "http://" + (host != null ? host : "127.0.0.1:" + port()));
            out = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (r.setCookie != null) ex.getResponseHeaders().set("Set-Cookie", r.setCookie);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject error(int status, String message) {
        return o("code", status, "message", message);
    }

    private static void parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void flatten(String prefix, JsonElement e, Map<String, String> into) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                flatten(prefix.isEmpty() ? en.getKey() : prefix + "[" + en.getKey() + "]", en.getValue(), into);
            }
        } else if (e.isJsonPrimitive()) {
            into.put(prefix, e.getAsString());
        }
    }

    private static String sessionToken(List<String> cookies) {
        if (cookies == null) return null;
        for (String header : cookies) {
            if (!header.contains("=")) return header.trim();
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith(COOKIE + "=")) return part.substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    // Data URLs in the seed are paths on this server ("/files/..."); replies carry them absolute.
    private static JsonElement absolute(JsonElement e, String origin) {
        if (e.isJsonObject()) {
            JsonObject obj = e.getAsJsonObject();
            for (String k : new ArrayList<>(obj.keySet())) obj.add(k, absolute(obj.get(k), origin));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, absolute(a.get(i), origin));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(origin + e.getAsString());
        }
        return e;
    }

    // ---- record store ----

    private void load(String seed) {
        long now = now();
        JsonObject root = JsonParser.parseString(seed).getAsJsonObject();
        for (Map.Entry<String, JsonElement> en : root.entrySet()) {
            if (en.getKey().equals("files")) {
                for (Map.Entry<String, JsonElement> f : en.getValue().getAsJsonObject().entrySet()) {
                    files.put(f.getKey(), f.getValue().getAsJsonObject());
                }
            } else if (en.getValue().isJsonArray()) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonElement e : en.getValue().getAsJsonArray()) {
                    JsonObject row = e.getAsJsonObject();
                    JsonElement created = row.remove("created_at");
                    row.remove("updated_at");
                    row.addProperty("_created", created == null ? now : parseLocal(created.getAsString()));
                    row.addProperty("_updated", now);
                    rows.add(row);
                }
                db.put(en.getKey(), rows);
            }
        }
    }

    private List<JsonObject> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private List<JsonObject> where(String table, Predicate<JsonObject> p) {
        return t(table).stream().filter(p).collect(Collectors.toList());
    }

    private JsonObject find(String table, int id) {
        for (JsonObject row : t(table)) if (gi(row, "id") == id) return row;
        return null;
    }

    private JsonObject insert(String table, JsonObject row) {
        int id = 1;
        for (JsonObject other : t(table)) id = Math.max(id, gi(other, "id") + 1);
        row.addProperty("id", id);
        row.addProperty("_created", now());
        row.addProperty("_updated", now());
        t(table).add(row);
        return row;
    }

    private static void touch(JsonObject row) {
        if (row != null) row.addProperty("_updated", now());
    }

    private static boolean changed(JsonObject row, long since) {
        return since <= 0 || row.get("_updated").getAsLong() >= since - SKEW;
    }

    private static boolean live(JsonObject row) {
        return empty(gs(row, "deleted_at"));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int gi(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String gs(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean gb(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    private static JsonObject o(Object... kv) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) obj.add((String) kv[i], json(kv[i + 1]));
        return obj;
    }

    // Copy of a record without the store's own keys (those starting with "_").
    private static JsonObject copy(JsonObject row, String... drop) {
        JsonObject out = new JsonObject();
        Set<String> skip = new HashSet<>(List.of(drop));
        for (Map.Entry<String, JsonElement> en : row.entrySet()) {
            if (!en.getKey().startsWith("_") && !skip.contains(en.getKey())) out.add(en.getKey(), en.getValue().deepCopy());
        }
        return out;
    }

    private static JsonArray arr(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String iso(JsonObject row, String key) {
        return ISO.format(Instant.ofEpochSecond(row.get(key).getAsLong()));
    }

    private static String utc(long seconds) {
        return UTC.format(Instant.ofEpochSecond(seconds));
    }

    private static long parseLocal(String s) {
        return LocalDateTime.parse(s.substring(0, 19).replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
    }

    private static JsonObject page(Req r, String key, List<JsonObject> items, int defaultPerPage) {
        int perPage = (int) r.ql("per_page", defaultPerPage);
        if (perPage <= 0) perPage = defaultPerPage;
        int page = (int) Math.max(1, r.ql("page", 1));
        int total = items.size();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int from = Math.min(total, (page - 1) * perPage);
        int to = Math.min(total, from + perPage);
        return o(key, arr(items.subList(from, to)), "current_page", page, "per_page", perPage,
                "total_pages", pages, "total_entries", total);
    }

    // ---- users, conferences, access ----

    private JsonObject conf(Req r) {
        String key = r.m.group(1);
        for (JsonObject c : t("conferences")) {
            if (key.matches("\\d+") ? gi(c, "id") == Integer.parseInt(key) : key.equals(gs(c, "url"))) return c;
        }
        throw new HttpError(404, "Conference not found");
    }

    private int me(Req r) {
        if (r.userId == null) throw new HttpError(401, "Please sign in.");
        return r.userId;
    }

    private JsonObject reg(int userId, int confId) {
        for (JsonObject g : t("registrations")) {
            if (gi(g, "user_id") == userId && gi(g, "conference_id") == confId
                    && live(g) && empty(gs(g, "deactivated_at"))) return g;
        }
        return null;
    }

    private JsonObject registered(Req r, JsonObject conf) {
        JsonObject g = reg(me(r), gi(conf, "id"));
        if (g == null) throw new HttpError(403, "You are not registered for this conference.");
        return g;
    }

    // Sections whose menu item is not public are served to registered users only.
    private void access(Req r, JsonObject conf, String menuItem) {
        JsonObject menu = conf.getAsJsonObject("menu_items");
        JsonObject item = menu == null ? null : menu.getAsJsonObject(menuItem);
        if (item == null || !gb(item, "public")) registered(r, conf);
    }

    private JsonObject conferenceOut(JsonObject c) {
        return copy(c, "meeting");
    }

    private JsonObject regOut(JsonObject g) {
        return o("id", gi(g, "id"), "conference_id", gi(g, "conference_id"),
                "allow_push_notifications", gb(g, "allow_push_notifications"),
                "allow_email_notifications", gb(g, "allow_email_notifications"),
                "contact_credits_available", gi(g, "contact_credits_available"),
                "deleted_at", gs(g, "deleted_at"), "deactivated_at", gs(g, "deactivated_at"));
    }

    private int likeCount(int confId, String type, int id) {
        return where("likes", l -> live(l) && gi(l, "conference_id") == confId && gi(l, "likable_id") == id
                && type.equals(gs(l, "likable_type"))).size();
    }

    private JsonObject userOut(JsonObject u, int confId) {
        JsonObject g = null;
        for (JsonObject x : t("registrations")) {
            if (gi(x, "user_id") == gi(u, "id") && gi(x, "conference_id") == confId) g = x;
        }
        JsonArray badges = g != null && g.has("badges") ? g.getAsJsonArray("badges").deepCopy() : new JsonArray();
        return o("id", gi(u, "id"), "profile", u.getAsJsonObject("profile").deepCopy(),
                "registration", g == null ? null : regOut(g), "badges", badges,
                "num_likes", likeCount(confId, "User", gi(u, "id")));
    }

    private Object login(Req r) {
        JsonObject user = null;
        String email = r.f("email"), password = r.f("password"), token = r.f("auth_token");
        if (email != null && password != null) {
            for (JsonObject u : t("users")) {
                if (email.trim().equalsIgnoreCase(gs(u, "email")) && password.equals(gs(u, "password"))) user = u;
            }
        } else if (r.fi("conference_id") > 0 && token != null) {
            for (JsonObject g : t("registrations")) {
                if (gi(g, "conference_id") == r.fi("conference_id") && token.equals(gs(g, "auth_token"))
                        && reg(gi(g, "user_id"), gi(g, "conference_id")) != null) user = find("users", gi(g, "user_id"));
            }
        }
        if (user == null) throw new HttpError(401, "Invalid sign-in details.");
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(session, gi(user, "id"));
        r.setCookie = COOKIE + "=" + session + "; path=/; HttpOnly";
        return o("id", gi(user, "id"), "email", gs(user, "email"), "profile", user.getAsJsonObject("profile").deepCopy());
    }

    private Object conferences(Req r) {
        List<String> ids = r.query.getOrDefault("id[]", List.of());
        String plan = r.q("plan"), uuid = r.q("app_uuid"), search = r.q("search");
        long exclude = r.ql("exclude_id", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : t("conferences")) {
            if ((ids.isEmpty() || ids.contains(String.valueOf(gi(c, "id"))))
                    && (plan == null || plan.equals(gs(c, "plan")))
                    && (uuid == null || uuid.equals(gs(c, "app_uuid")))
                    && (search == null || gs(c, "name").toLowerCase().contains(search.trim().toLowerCase()))
                    && gi(c, "id") != exclude) list.add(conferenceOut(c));
        }
        return page(r, "conferences", list, 10);
    }

    private Object titleSets(Req r) {
        int cid = gi(conf(r), "id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : where("custom_title_sets", s -> gi(s, "conference_id") == cid)) {
            JsonObject out = copy(s);
            out.addProperty("created_at", iso(s, "_created"));
            out.addProperty("updated_at", iso(s, "_updated"));
            list.add(out);
        }
        return o("custom_title_sets", arr(list));
    }

    private void addDeleted(String type, int itemId, int confId, int owner) {
        insert("deleted_items", o("item_id", itemId, "item_type", type, "conference_id", confId, "owner_id", owner));
    }

    private Object deletedItems(Req r) {
        int cid = gi(conf(r), "id");
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : t("deleted_items")) {
            if (gi(d, "conference_id") != cid || !changed(d, since)) continue;
            if (d.has("owner_id") && !Objects.equals(gi(d, "owner_id"), r.userId)) continue;
            JsonObject out = copy(d, "owner_id");
            out.addProperty("created_at", iso(d, "_created"));
            out.addProperty("updated_at", iso(d, "_updated"));
            list.add(out);
        }
        return page(r, "deleted_items", list, 250);
    }

    // ---- sessions, participations, polls, comments ----

    private List<JsonObject> ids(List<JsonObject> participations, String role) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : participations) if (role.equals(gs(p, "role"))) out.add(o("id", gi(p, "user_id")));
        return out;
    }

    private JsonObject sessionOut(JsonObject s) {
        JsonObject out = copy(s);
        List<JsonObject> ps = where("participations", p -> live(p) && gi(p, "conference_session_id") == gi(s, "id"));
        out.add("deleted_at", json(gs(s, "deleted_at")));
        if (!out.has("materials")) out.add("materials", new JsonArray());
        out.add("attendees", arr(ids(ps, "attendee")));
        out.add("speakers", arr(ids(ps, "speaker")));
        return out;
    }

    /** The rows of a table in the conference that changed since the request's "since", each through out, 25 a page. */
    private Object changedPage(Req r, String section, String table, String key, Function<JsonObject, JsonObject> out) {
        JsonObject c = conf(r);
        access(r, c, section);
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : where(table, x -> gi(x, "conference_id") == gi(c, "id") && changed(x, since))) list.add(out.apply(row));
        return page(r, key, list, 25);
    }

    private Object sessions(Req r) {
        return changedPage(r, "agenda", "sessions", "conference_sessions", this::sessionOut);
    }

    private JsonObject participationOut(JsonObject p) {
        JsonObject s = find("sessions", gi(p, "conference_session_id"));
        return o("id", gi(p, "id"), "conference_session_id", String.valueOf(gi(p, "conference_session_id")),
                "user_id", String.valueOf(gi(p, "user_id")), "role", gs(p, "role"), "status", gs(p, "status"),
                "event_local_start_time", gs(s, "event_local_start_time"),
                "event_local_end_time", gs(s, "event_local_end_time"), "deleted_at", gs(p, "deleted_at"));
    }

    // "My" lists: the app asks for them whenever the agenda is public; nobody signed in has none.
    private Object participations(Req r) {
        JsonObject c = conf(r);
        int me = r.userId == null ? 0 : r.userId;
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : t("participations")) {
            JsonObject s = find("sessions", gi(p, "conference_session_id"));
            if (gi(p, "user_id") == me && s != null && gi(s, "conference_id") == gi(c, "id") && changed(p, since)) {
                list.add(participationOut(p));
            }
        }
        return page(r, "conference_session_participations", list, 25);
    }

    private JsonObject session(JsonObject conf, int id) {
        JsonObject s = find("sessions", id);
        if (s == null || gi(s, "conference_id") != gi(conf, "id") || !live(s)) throw new HttpError(404, "Session not found");
        return s;
    }

    private Object attend(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        int sid = r.fi("conference_session_participation[conference_session_id]");
        JsonObject s = session(c, sid != 0 ? sid : r.fi("conference_session_id"));
        for (JsonObject p : t("participations")) {
            if (live(p) && gi(p, "user_id") == r.userId && gi(p, "conference_session_id") == gi(s, "id")) return participationOut(p);
        }
        JsonObject p = insert("participations", o("user_id", r.userId, "conference_session_id", gi(s, "id"),
                "role", "attendee", "status", "attending"));
        touch(s);
        return participationOut(p);
    }

    private Object unattend(Req r) {
        JsonObject c = conf(r);
        int me = me(r);
        JsonObject p = find("participations", r.id(2));
        if (p == null || gi(p, "user_id") != me) throw new HttpError(404, "Participation not found");
        if ("speaker".equals(gs(p, "role"))) throw new HttpError(422, "Speakers can't leave their own session.");
        if (live(p)) {
            p.addProperty("deleted_at", ISO.format(Instant.now()));
            touch(p);
            touch(find("sessions", gi(p, "conference_session_id")));
            addDeleted("ConferenceSessionParticipation", gi(p, "id"), gi(c, "id"), me);
        }
        return participationOut(p);
    }

    private JsonObject pollOut(JsonObject p) {
        JsonObject out = copy(p, "user_id", "conference_id");
        out.addProperty("created_at", iso(p, "_created"));
        out.addProperty("updated_at", iso(p, "_updated"));
        return out;
    }

    private Object polls(Req r, String table, String key) {
        int cid = gi(conf(r), "id");
        int me = r.userId == null ? 0 : r.userId;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : where(table, p -> gi(p, "conference_id") == cid && gi(p, "user_id") == me)) list.add(pollOut(p));
        return o(key, arr(list));
    }

    private Object savePoll(Req r, String table, boolean speaker) {
        JsonObject c = conf(r);
        registered(r, c);
        JsonObject poll = null;
        if (r.m.groupCount() > 1) {
            poll = find(table, r.id(2));
            if (poll == null || gi(poll, "user_id") != r.userId) throw new HttpError(404, "Poll not found");
        }
        JsonObject old = poll == null ? o() : poll;
        int sid = r.fi("conference_session_id") != 0 ? r.fi("conference_session_id") : gi(old, "conference_session_id");
        session(c, sid);
        int speakerId = !speaker ? 0 : r.fi("speaker_id") != 0 ? r.fi("speaker_id") : gi(old, "speaker_id");
        if (poll == null) {
            for (JsonObject p : t(table)) {
                if (gi(p, "user_id") == r.userId && gi(p, "conference_session_id") == sid && gi(p, "speaker_id") == speakerId) poll = p;
            }
        }
        if (poll == null) {
            poll = insert(table, o("conference_id", gi(c, "id"), "user_id", r.userId));
        }
        poll.addProperty("conference_session_id", sid);
        if (speaker) poll.addProperty("speaker_id", speakerId);
        poll.addProperty("rating", r.fi("rating"));
        if (r.form.containsKey("feedback")) poll.addProperty("feedback", r.f("feedback"));
        else if (!poll.has("feedback")) poll.add("feedback", JsonNull.INSTANCE);
        touch(poll);
        return pollOut(poll);
    }

    private JsonObject commentOut(JsonObject cm) {
        JsonObject out = copy(cm, "conference_id");
        out.addProperty("created_at", utc(cm.get("_created").getAsLong()));
        return out;
    }

    private Object comments(Req r) {
        return changedPage(r, "agenda", "comments", "comments", this::commentOut);
    }

    private Object comment(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        int target = r.fi("comment[commentable_id]") != 0 ? r.fi("comment[commentable_id]") : r.fi("conference_session_id");
        session(c, target);
        String content = r.f("comment[content]");
        if (empty(content)) throw new HttpError(422, "A comment needs content.");
        String type = r.f("comment[commentable_type]");
        return commentOut(insert("comments", o("conference_id", gi(c, "id"), "user_id", r.userId, "content", content,
                "commentable_id", target, "commentable_type", empty(type) ? "ConferenceSession" : type)));
    }

    // ---- people, profiles, companies, likes ----

    private Object people(Req r) {
        JsonObject c = conf(r);
        access(r, c, "people");
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : t("users")) {
            for (JsonObject g : t("registrations")) {
                if (gi(g, "user_id") != gi(u, "id") || gi(g, "conference_id") != gi(c, "id")) continue;
                boolean active = reg(gi(u, "id"), gi(c, "id")) != null;
                if ((active || (since > 0 && changed(g, since))) && (changed(u, since) || changed(g, since))) {
                    list.add(userOut(u, gi(c, "id")));
                    break;
                }
            }
        }
        return page(r, "users", list, 25);
    }

    private Set<Integer> likedBy(int confId, int userId, String type) {
        Set<Integer> ids = new TreeSet<>();
        for (JsonObject l : t("likes")) {
            if (live(l) && gi(l, "conference_id") == confId && gi(l, "user_id") == userId && type.equals(gs(l, "likable_type"))) {
                ids.add(gi(l, "likable_id"));
            }
        }
        return ids;
    }

    private Set<Integer> sessionsOf(int userId) {
        Set<Integer> ids = new HashSet<>();
        for (JsonObject p : t("participations")) if (live(p) && gi(p, "user_id") == userId) ids.add(gi(p, "conference_session_id"));
        return ids;
    }

    // pyk: people you know (same company, a conversation, or a collected card); recommended: people at the
    // same sessions you have not liked yet; ply: people who like you.
    private Object peopleFilter(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        int cid = gi(c, "id"), me = r.userId;
        String filter = String.valueOf(r.q("filter"));
        Set<Integer> ids = new TreeSet<>();
        switch (filter) {
            case "pyk":
                for (JsonObject co : t("companies")) {
                    List<Integer> users = new ArrayList<>();
                    co.getAsJsonArray("user_ids").forEach(e -> users.add(e.getAsInt()));
                    if (gi(co, "conference_id") == cid && live(co) && users.contains(me)) ids.addAll(users);
                }
                for (JsonObject ev : t("events")) {
                    if (gi(ev, "conference_id") == cid && live(ev) && involves(ev, me)) ids.add(otherOf(ev, me));
                }
                for (JsonObject card : t("contact_infos")) {
                    if (gi(card, "owner_id") == me && gi(card, "conference_id") == cid) ids.add(gi(card, "user_id"));
                }
                break;
            case "recommended":
                Set<Integer> mine = sessionsOf(me);
                Set<Integer> liked = likedBy(cid, me, "User");
                for (JsonObject g : t("registrations")) {
                    int u = gi(g, "user_id");
                    Set<Integer> theirs = sessionsOf(u);
                    theirs.retainAll(mine);
                    if (gi(g, "conference_id") == cid && !theirs.isEmpty() && !liked.contains(u)) ids.add(u);
                }
                break;
            case "ply":
                for (JsonObject l : t("likes")) {
                    if (live(l) && gi(l, "conference_id") == cid && "User".equals(gs(l, "likable_type")) && gi(l, "likable_id") == me) {
                        ids.add(gi(l, "user_id"));
                    }
                }
                break;
            default:
                throw new HttpError(400, "Unknown filter: " + filter);
        }
        ids.remove(me);
        ids.removeIf(u -> reg(u, cid) == null);
        JsonArray out = new JsonArray();
        ids.forEach(out::add);
        return out;
    }

    private Object person(Req r) {
        JsonObject c = conf(r);
        JsonObject u = find("users", r.id(2));
        if (u == null || reg(gi(u, "id"), gi(c, "id")) == null) throw new HttpError(404, "Person not found");
        return userOut(u, gi(c, "id"));
    }

    private Object profile(Req r) {
        JsonObject u = find("users", me(r));
        JsonObject p = u.getAsJsonObject("profile");
        if (gi(p, "id") != r.id(1)) throw new HttpError(403, "This is not your profile.");
        if (r.form.containsKey("profile[headline]")) p.addProperty("headline", r.f("profile[headline]"));
        if (r.form.containsKey("profile[interests]")) p.addProperty("interests", r.f("profile[interests]"));
        touch(u);
        return p;
    }

    private JsonObject companyOut(JsonObject co) {
        JsonObject out = copy(co, "user_ids", "conference_id");
        List<JsonObject> users = new ArrayList<>();
        for (JsonElement id : co.getAsJsonArray("user_ids")) {
            JsonObject u = find("users", id.getAsInt());
            if (u != null) users.add(userOut(u, gi(co, "conference_id")));
        }
        out.add("users", arr(users));
        out.addProperty("num_likes", likeCount(gi(co, "conference_id"), "Company", gi(co, "id")));
        if (!out.has("badges")) out.add("badges", new JsonArray());
        if (!out.has("materials")) out.add("materials", new JsonArray());
        out.add("deleted_at", json(gs(co, "deleted_at")));
        return out;
    }

    private Object companies(Req r) {
        return changedPage(r, "companies", "companies", "companies", this::companyOut);
    }

    private Object companyFilter(Req r) {
        JsonObject c = conf(r);
        access(r, c, "companies");
        int cid = gi(c, "id");
        Set<Integer> ids = new TreeSet<>();
        if ("cyl".equals(r.q("filter"))) {
            registered(r, c);
            ids.addAll(likedBy(cid, r.userId, "Company"));
        } else if ("all".equals(r.q("filter"))) {
            for (JsonObject co : t("companies")) if (gi(co, "conference_id") == cid && live(co)) ids.add(gi(co, "id"));
        } else {
            throw new HttpError(400, "Unknown filter: " + r.q("filter"));
        }
        JsonArray out = new JsonArray();
        ids.forEach(out::add);
        return out;
    }

    private JsonObject likeOut(JsonObject l) {
        JsonObject out = copy(l, "conference_id");
        out.add("deleted_at", json(gs(l, "deleted_at")));
        out.addProperty("created_at", iso(l, "_created"));
        return out;
    }

    private Object likes(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject l : t("likes")) {
            if (gi(l, "conference_id") == gi(c, "id") && gi(l, "user_id") == r.userId && changed(l, since)) list.add(likeOut(l));
        }
        return page(r, "likes", list, 25);
    }

    private JsonObject likable(JsonObject like) {
        return find("User".equals(gs(like, "likable_type")) ? "users" : "companies", gi(like, "likable_id"));
    }

    private Object like(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        String type = r.fi("user_id") != 0 ? "User" : "Company";
        int target = r.fi("user_id") != 0 ? r.fi("user_id") : r.fi("company_id");
        JsonObject like = o("user_id", r.userId, "conference_id", gi(c, "id"), "likable_id", target, "likable_type", type);
        if (likable(like) == null || target == r.userId && type.equals("User")) throw new HttpError(422, "Nothing to like.");
        for (JsonObject l : t("likes")) {
            if (live(l) && gi(l, "user_id") == r.userId && gi(l, "conference_id") == gi(c, "id")
                    && gi(l, "likable_id") == target && type.equals(gs(l, "likable_type"))) return likeOut(l);
        }
        insert("likes", like);
        touch(likable(like));
        return likeOut(like);
    }

    private Object unlike(Req r) {
        JsonObject c = conf(r);
        JsonObject l = find("likes", r.id(2));
        if (l == null || gi(l, "conference_id") != gi(c, "id")) throw new HttpError(404, "Like not found");
        if (live(l)) {
            l.addProperty("deleted_at", ISO.format(Instant.now()));
            touch(l);
            touch(likable(l));
            addDeleted("Like", gi(l, "likable_id"), gi(c, "id"), gi(l, "user_id"));
        }
        return likeOut(l);
    }

    // ---- message threads ("events") and meetings ----

    private static boolean involves(JsonObject ev, int user) {
        return gi(ev, "creator_id") == user || gi(ev, "invitee_id") == user;
    }

    private static int otherOf(JsonObject ev, int user) {
        return gi(ev, "creator_id") == user ? gi(ev, "invitee_id") : gi(ev, "creator_id");
    }

    private JsonObject threadOut(JsonObject ev, int viewer) {
        JsonObject out = copy(ev, "conference_id");
        for (String k : new String[]{"event_local_start_time", "event_local_end_time", "location", "deleted_at"}) {
            if (!out.has(k)) out.add(k, JsonNull.INSTANCE);
        }
        out.addProperty("created_at", utc(ev.get("_created").getAsLong()));
        out.addProperty("updated_at", utc(ev.get("_updated").getAsLong()));
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject m : where("event_messages", m -> gi(m, "event_id") == gi(ev, "id"))) {
            JsonObject mo = copy(m, "event_id");
            mo.addProperty("created_at", utc(m.get("_created").getAsLong()));
            String viewed = gi(m, "creator_id") == viewer ? mo.get("created_at").getAsString() : gs(m, "viewed_at");
            mo.add("viewed_at", json(viewed));
            mo.add("deleted_at", json(gs(m, "deleted_at")));
            messages.add(mo);
        }
        out.add("event_messages", arr(messages));
        out.add("creator", userOut(find("users", gi(ev, "creator_id")), gi(ev, "conference_id")));
        out.add("invitee", userOut(find("users", gi(ev, "invitee_id")), gi(ev, "conference_id")));
        return out;
    }

    private Object threads(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ev : t("events")) {
            if (gi(ev, "conference_id") == gi(c, "id") && involves(ev, r.userId) && changed(ev, since)) list.add(threadOut(ev, r.userId));
        }
        return page(r, "events", list, 50);
    }

    private JsonObject thread(JsonObject conf, int id, int user) {
        JsonObject ev = find("events", id);
        if (ev == null || gi(ev, "conference_id") != gi(conf, "id") || !involves(ev, user) || !live(ev)) {
            throw new HttpError(404, "Conversation not found");
        }
        return ev;
    }

    private Object viewed(Req r) {
        JsonObject ev = thread(conf(r), r.id(2), me(r));
        String at = empty(r.f("viewed_at")) ? utc(now()) : r.f("viewed_at");
        for (JsonObject m : t("event_messages")) {
            if (gi(m, "event_id") == gi(ev, "id") && gi(m, "creator_id") != r.userId && empty(gs(m, "viewed_at"))) {
                m.addProperty("viewed_at", at);
            }
        }
        touch(ev);
        return o("id", gi(ev, "id"), "viewed_at", at);
    }

    private JsonObject threadBetween(int confId, int a, int b) {
        for (JsonObject ev : t("events")) {
            if (gi(ev, "conference_id") == confId && live(ev) && involves(ev, a) && involves(ev, b)) return ev;
        }
        return null;
    }

    private static boolean isMeeting(JsonObject ev) {
        return live(ev) && gb(ev, "confirmed") && !gb(ev, "cancelled") && gs(ev, "event_local_start_time") != null;
    }

    // Meetings of the user confirmed in this conference, not counting the one with `other`.
    private int meetingCredits(JsonObject reg, int other) {
        int user = gi(reg, "user_id"), confId = gi(reg, "conference_id");
        int used = 0;
        for (JsonObject ev : t("events")) {
            if (gi(ev, "conference_id") == confId && isMeeting(ev) && involves(ev, user) && !involves(ev, other)) used++;
        }
        return Math.max(0, gi(reg, "meeting_credits_limit") - used);
    }

    private Object meetingCredits(Req r) {
        JsonObject c = conf(r);
        JsonObject mine = registered(r, c);
        int other = r.fi("other_user_id");
        JsonObject theirs = reg(other, gi(c, "id"));
        int current = meetingCredits(mine, other);
        int others = theirs == null ? 0 : meetingCredits(theirs, r.userId);
        return o("can_confirm", current > 0 && others > 0,
                "available_credits", o("current_user", current, "other_user", others));
    }

    private Object message(Req r) {
        JsonObject c = conf(r);
        JsonObject mine = registered(r, c);
        int me = r.userId, cid = gi(c, "id");
        int eventId = r.fi("event_message[event_id]");
        JsonObject ev = eventId > 0 ? thread(c, eventId, me) : null;
        int other = ev != null ? otherOf(ev, me) : r.fi("event_message[invitee_id]");
        if (other == me || reg(other, cid) == null) throw new HttpError(422, "The other person is not registered for this conference.");
        if (ev == null) ev = threadBetween(cid, me, other);
        // Action codes: c chat, r request, a confirm, s reschedule, x cancel.
        String action = String.valueOf(r.f("event_message[action]"));
        if (!List.of("c", "r", "a", "s", "x").contains(action)) throw new HttpError(422, "Unknown action: " + action);
        boolean chat = action.equals("c"), cancel = action.equals("x"), confirm = action.equals("a") || action.equals("s");
        if (ev == null) {
            if (cancel || confirm) throw new HttpError(404, "Conversation not found");
            if (gi(mine, "contact_credits_available") <= 0) throw new HttpError(422, NO_CREDITS);
            mine.addProperty("contact_credits_available", gi(mine, "contact_credits_available") - 1);
            touch(mine);
            touch(find("users", me));
            ev = insert("events", o("conference_id", cid, "type", chat ? "Chat" : "Meeting", "creator_id", me,
                    "invitee_id", other, "cancelled", false, "confirmed", false, "ignored", false, "proposed_duration", 0));
        }
        if (cancel) {
            ev.addProperty("cancelled", true);
            ev.addProperty("confirmed", false);
        } else if (!chat) {
            if (confirm && (meetingCredits(mine, other) <= 0 || meetingCredits(reg(other, cid), me) <= 0)) {
                throw new HttpError(422, "The meeting credits limit has been reached.");
            }
            int duration = r.fi("event_message[proposed_duration]");
            String time = r.f("event_message[proposed_time]");
            LocalDateTime start = empty(time) ? null : LocalDateTime.parse(time.substring(0, 19).replace(' ', 'T'));
            ev.addProperty("type", "Meeting");
            ev.addProperty("confirmed", confirm);
            ev.addProperty("cancelled", false);
            ev.addProperty("creator_id", me);
            ev.addProperty("invitee_id", other);
            ev.addProperty("proposed_duration", duration);
            ev.add("event_local_start_time", json(start == null ? null : UTC.format(start.toInstant(ZoneOffset.UTC))));
            ev.add("event_local_end_time", json(start == null ? null : UTC.format(start.plusSeconds(duration).toInstant(ZoneOffset.UTC))));
            ev.add("location", json(empty(r.f("event_message[location]")) ? null : r.f("event_message[location]")));
        }
        JsonObject msg = insert("event_messages", o("event_id", gi(ev, "id"), "message", r.f("event_message[message]"),
                "action", r.f("event_message[action]"), "creator_id", me, "viewed_at", null));
        touch(ev);
        return o("event_id", gi(ev, "id"), "event_message_id", gi(msg, "id"),
                "event_created_at", utc(ev.get("_created").getAsLong()),
                "event_message_created_at", utc(msg.get("_created").getAsLong()));
    }

    private Object durations(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        return c.getAsJsonObject("meeting").getAsJsonArray("durations").deepCopy();
    }

    private List<long[]> busy(int confId, Set<Integer> users, int exceptEvent) {
        List<long[]> out = new ArrayList<>();
        for (JsonObject ev : t("events")) {
            if (gi(ev, "conference_id") == confId && isMeeting(ev) && gi(ev, "id") != exceptEvent
                    && (users.contains(gi(ev, "creator_id")) || users.contains(gi(ev, "invitee_id")))) {
                out.add(new long[]{parseLocal(gs(ev, "event_local_start_time")), parseLocal(gs(ev, "event_local_end_time")), gi(ev, "id")});
            }
        }
        return out;
    }

    private static boolean overlaps(List<long[]> busy, long start, long end) {
        for (long[] b : busy) if (start < b[1] && b[0] < end) return true;
        return false;
    }

    // Slots of the conference's meeting windows where neither side already has a confirmed meeting.
    private Object times(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        JsonObject meeting = c.getAsJsonObject("meeting");
        int eventId = (int) r.ql("event_id", 0);
        long duration = r.ql("duration", 0) > 0 ? r.ql("duration", 0) : gi(c, "meeting_duration");
        Set<Integer> users = new HashSet<>(List.of(r.userId));
        if (eventId > 0) users.add(otherOf(thread(c, eventId, r.userId), r.userId));
        List<long[]> busy = busy(gi(c, "id"), users, eventId);
        JsonArray out = new JsonArray();
        for (JsonElement w : meeting.getAsJsonArray("windows")) {
            long end = parseLocal(gs(w.getAsJsonObject(), "end"));
            for (long t = parseLocal(gs(w.getAsJsonObject(), "start")); t + duration <= end; t += gi(meeting, "step")) {
                if (!overlaps(busy, t, t + duration)) out.add(utc(t));
            }
        }
        return out;
    }

    // Meeting places not taken by another confirmed meeting at the chosen time.
    private Object locations(Req r) {
        JsonObject c = conf(r);
        registered(r, c);
        int eventId = (int) r.ql("event_id", 0);
        long duration = r.ql("duration", 0) > 0 ? r.ql("duration", 0) : gi(c, "meeting_duration");
        Set<String> taken = new HashSet<>();
        if (!empty(r.q("start_time"))) {
            long start = parseLocal(r.q("start_time"));
            for (JsonObject ev : t("events")) {
                if (gi(ev, "conference_id") == gi(c, "id") && isMeeting(ev) && gi(ev, "id") != eventId && gs(ev, "location") != null
                        && start < parseLocal(gs(ev, "event_local_end_time")) && parseLocal(gs(ev, "event_local_start_time")) < start + duration) {
                    taken.add(gs(ev, "location"));
                }
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement l : c.getAsJsonObject("meeting").getAsJsonArray("locations")) {
            if (!taken.contains(l.getAsString())) out.add(l.getAsString());
        }
        return out;
    }

    private Object purchasePage(Req r) {
        JsonObject c = null;
        for (JsonObject x : t("conferences")) if (r.m.group(1).equals(gs(x, "url"))) c = x;
        if (c == null) throw new HttpError(404, "Conference not found");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Contact credits</title></head><body>"
                + "<h1>" + gs(c, "name") + "</h1><p>Contact credits can't be purchased on this server.</p></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- registrations and business cards ----

    private Object registrations(Req r) {
        int me = me(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : t("registrations")) if (gi(g, "user_id") == me) list.add(regOut(g));
        return page(r, "registrations", list, 25);
    }

    private Object registration(Req r) {
        JsonObject g = find("registrations", r.id(1));
        if (g == null || gi(g, "user_id") != me(r)) throw new HttpError(404, "Registration not found");
        return regOut(g);
    }

    private static final String[] CARD_FIELDS = {"first_name", "last_name", "company", "title", "email",
            "phone_country_code", "phone_number", "phone_ext", "notes"};

    private JsonObject cardOut(JsonObject card) {
        JsonObject out = copy(card, "owner_id");
        out.addProperty("created_at", iso(card, "_created"));
        out.addProperty("updated_at", iso(card, "_updated"));
        return out;
    }

    private Object cards(Req r) {
        int me = me(r);
        long confId = r.ql("conference_id", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject card : t("contact_infos")) {
            if (gi(card, "owner_id") == me && (confId > 0 ? gi(card, "conference_id") == confId : gs(card, "conference_id") == null)) {
                list.add(cardOut(card));
            }
        }
        return o("contact_infos", arr(list));
    }

    private Object saveCard(Req r, Integer id) {
        int me = me(r);
        JsonObject card;
        if (id == null) {
            card = insert("contact_infos", o("owner_id", me));
        } else {
            card = find("contact_infos", id);
            if (card == null || gi(card, "owner_id") != me) throw new HttpError(404, "Contact info not found");
        }
        for (String k : new String[]{"conference_id", "user_id"}) {
            int v = r.fi("contact_info[" + k + "]");
            card.add(k, v > 0 ? new JsonPrimitive(v) : JsonNull.INSTANCE);
        }
        for (String k : CARD_FIELDS) {
            String v = r.f("contact_info[" + k + "]");
            card.add(k, empty(v) ? JsonNull.INSTANCE : new JsonPrimitive(v));
        }
        touch(card);
        return cardOut(card);
    }

    private Object deleteCard(Req r) {
        int me = me(r);
        JsonObject card = find("contact_infos", r.id(1));
        if (card == null || gi(card, "owner_id") != me) throw new HttpError(404, "Contact info not found");
        t("contact_infos").remove(card);
        return o("id", gi(card, "id"));
    }

    // Records an export of the user's cards of one conference, to be mailed to the user's address.
    private Object exportCards(Req r) {
        int me = me(r);
        int confId = r.fi("conference_id");
        int count = where("contact_infos", card -> gi(card, "owner_id") == me && gi(card, "conference_id") == confId).size();
        String email = gs(find("users", me), "email");
        JsonObject export = insert("exports", o("user_id", me, "conference_id", confId, "count", count, "email", email));
        return o("id", gi(export, "id"), "conference_id", confId, "count", count, "email", email);
    }

    // ---- feed, info, maps, sponsors, materials, devices, files ----

    private Object feed(Req r) {
        JsonObject c = conf(r);
        long since = r.ql("since", 0);
        List<JsonObject> rows = where("feed_items", f -> gi(f, "conference_id") == gi(c, "id") && changed(f, since));
        rows.sort(Comparator.comparingLong((JsonObject f) -> f.get("_created").getAsLong()).reversed());
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : rows) {
            list.add(o("id", gi(f, "id"), "content", gs(f, "content"), "user_id", gi(f, "user_id"),
                    "created_at", utc(f.get("_created").getAsLong())));
        }
        return page(r, "feed_items", list, 25);
    }

    private Object infos(Req r) {
        JsonObject c = conf(r);
        access(r, c, "infos");
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject i : where("infos", i -> gi(i, "conference_id") == gi(c, "id") && changed(i, since))) {
            JsonObject out = copy(i);
            out.addProperty("created_at", iso(i, "_created"));
            out.addProperty("updated_at", iso(i, "_updated"));
            list.add(out);
        }
        return o("infos", arr(list));
    }

    private Object maps(Req r) {
        JsonObject c = conf(r);
        access(r, c, "maps");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : where("maps", m -> gi(m, "conference_id") == gi(c, "id"))) {
            JsonObject out = copy(m);
            out.addProperty("created_at", iso(m, "_created"));
            out.addProperty("updated_at", iso(m, "_updated"));
            list.add(out);
        }
        return page(r, "maps", list, Math.max(1, list.size()));
    }

    private Object sponsors(Req r) {
        JsonObject c = conf(r);
        access(r, c, "sponsors");
        long since = r.ql("since", 0);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject tier : where("sponsorship_tiers", x -> gi(x, "conference_id") == gi(c, "id"))) {
            List<JsonObject> sponsors = where("sponsors", s -> gi(s, "sponsorship_tier_id") == gi(tier, "id"));
            if (!changed(tier, since) && sponsors.stream().noneMatch(s -> changed(s, since))) continue;
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : sponsors) {
                JsonObject so = copy(s);
                so.addProperty("created_at", iso(s, "_created"));
                so.addProperty("updated_at", iso(s, "_updated"));
                so.add("deleted_at", json(gs(s, "deleted_at")));
                out.add(so);
            }
            list.add(o("id", gi(tier, "id"), "name", gs(tier, "name"), "order", gs(tier, "order"),
                    "created_at", iso(tier, "_created"), "updated_at", iso(tier, "_updated"),
                    "deleted_at", gs(tier, "deleted_at"), "sponsors", arr(out)));
        }
        return page(r, "sponsorship_tiers", list, Math.max(1, list.size()));
    }

    private Object materials(Req r) {
        JsonObject c = conf(r);
        List<JsonObject> list = new ArrayList<>();
        for (String table : new String[]{"sessions", "companies"}) {
            for (JsonObject x : where(table, x -> gi(x, "conference_id") == gi(c, "id") && live(x) && x.has("materials"))) {
                x.getAsJsonArray("materials").forEach(m -> list.add(m.getAsJsonObject().deepCopy()));
            }
        }
        return page(r, "materials", list, 25);
    }

    private Object device(Req r) {
        String token = r.f("token"), uuid = r.f("app_uuid");
        if (empty(token) || empty(uuid)) throw new HttpError(422, "token and app_uuid are required.");
        JsonObject d = null;
        for (JsonObject x : t("devices")) if (token.equals(gs(x, "token")) && uuid.equals(gs(x, "app_uuid"))) d = x;
        if (d == null) d = insert("devices", o("token", token, "app_uuid", uuid));
        d.add("user_id", json(r.fi("user_id") > 0 ? r.fi("user_id") : null));
        d.addProperty("language_code", r.f("language_code"));
        d.addProperty("platform", r.f("platform"));
        JsonArray confs = new JsonArray();
        for (String s : String.valueOf(r.f("conference_id")).split(",")) if (s.trim().matches("\\d+")) confs.add(Integer.parseInt(s.trim()));
        d.add("conference_ids", confs);
        touch(d);
        return copy(d);
    }

    private Object removeDevice(Req r) {
        String token = r.q("token"), uuid = r.q("app_uuid");
        JsonObject d = null;
        for (JsonObject x : t("devices")) if (Objects.equals(gs(x, "token"), token) && Objects.equals(gs(x, "app_uuid"), uuid)) d = x;
        if (d == null) throw new HttpError(404, "Device not found");
        Set<String> gone = new HashSet<>(List.of(String.valueOf(r.q("conference_id")).split(",")));
        JsonArray left = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("conference_ids")) if (!gone.contains(e.getAsString())) left.add(e);
        d.add("conference_ids", left);
        touch(d);
        if (left.size() == 0) t("devices").remove(d);
        return copy(d);
    }

    private Object appInstance(Req r) {
        String device = r.q("device_id"), app = r.q("app_id");
        JsonObject a = null;
        for (JsonObject x : t("app_instances")) if (Objects.equals(gs(x, "device_id"), device) && Objects.equals(gs(x, "app_id"), app)) a = x;
        if (a == null) a = insert("app_instances", o("device_id", device, "app_id", app));
        a.addProperty("platform", r.q("platform"));
        a.addProperty("conference_id", r.q("conference_id"));
        touch(a);
        return copy(a);
    }

    private Object file(Req r) {
        JsonObject f = files.get(r.m.group(1));
        if (f == null) throw new HttpError(404, "File not found");
        byte[] body = f.has("base64") ? Base64.getDecoder().decode(gs(f, "base64")) : gs(f, "text").getBytes(StandardCharsets.UTF_8);
        return new Raw(gs(f, "type"), body);
    }
}
