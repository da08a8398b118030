// Stand-in for the app's API server: a small working replacement on https://localhost,
// keeping its state in memory.
package apiserver;

import com.evtevik.android.utils.ApiUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes: POST /api2/&lt;action_code&gt; (form field "args" = JSON object, HMAC-signed), GET /pic/&lt;url&gt;
 * (attachments and av_ avatar links), POST /upload/&lt;url&gt; (multipart), GET /share/&lt;task&gt;/&lt;player&gt;,
 * GET /maps/api/geocode/json?latlng=&lt;lat&gt;,&lt;lng&gt; (reverse geocoding, Google Geocoding API's JSON form).
 */
public class ApiServer {

    // Settings (tests may change them).
    public int minAppVersion = 1;
    public int limitOwnerMax = 3;
    public int gamesOLimit = 3;
    public int gamesPLimit = 3;
    public int maxPlayers = 4;
    public long longPollMs = 50000;
    public long decisionMs = 24 * 3600 * 1000L;
    /** Routes (action codes, or "upload") that fail as a broken connection would: HTTP 500, no JSON. */
    public final Set<String> down = Collections.synchronizedSet(new HashSet<>());

    static final int PAGE = 20;
    static final String[] PROFILE = {"nick", "birth", "gender", "about", "tags", "favcolor", "avatar", "mask",
            "status", "default_filter", "homo", "timezone", "city", "country", "locts"};

    static class User {
        String id, email, pswd, fb;
        boolean closed;
        JsonObject prof;
        int oLimit, pLimit;
        long resetTs;
        double[] loc; // lat, lng
        final Set<String> excluded = new HashSet<>(), favs = new LinkedHashSet<>();
        final JsonArray referees = new JsonArray();
        final List<JsonObject> events = new ArrayList<>();
        final Map<String, JsonObject> tpls = new LinkedHashMap<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String[]> instances = new HashMap<>(); // id -> {key, user id}
    private final Map<String, JsonObject> games = new LinkedHashMap<>(), tasks = new HashMap<>(),
            contacts = new LinkedHashMap<>(), atts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> msgs = new ArrayList<>(), abuses = new ArrayList<>(), places = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private long lastTs, seq;
    private int generation;

    private static ApiServer running;
    private HttpsServer http;
    private ExecutorService pool;
    private int port = 443;

    // ---------------------------------------------------------------- lifecycle

    /** Starts one server on port 443 for this JVM (class loader) and returns it. */
    public static synchronized ApiServer ensureStarted() throws IOException {
        if (running == null) {
            ApiServer s = new ApiServer();
            s.start(443);
            running = s;
        }
        return running;
    }

    public synchronized void start(int port) throws IOException {
        if (http != null) return;
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("apiserver.keystore", "stubs/localhost.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        this.port = port;
        pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        synchronized (ApiServer.class) {
            if (running == this) running = null;
        }
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** Forgets everything stored; held long polls return empty. */
    public synchronized void reset() {
        users.clear();
        instances.clear();
        games.clear();
        tasks.clear();
        contacts.clear();
        atts.clear();
        files.clear();
        msgs.clear();
        abuses.clear();
        places.clear();
        down.clear();
        generation++;
        notifyAll();
    }

    /** Signs up a user by e-mail; returns the new instance id, or null if the e-mail is taken. */
    public synchronized String signup(String email, String pswd) {
        JsonObject r = signupEmail(obj("email", email, "pswd", pswd));
        return r.has("error") ? null : s(o(r, "instance"), "_id");
    }

    /** A place for the reverse geocoder; null names are left out. */
    public synchronized void addPlace(double lat, double lng, String locality, String subLocality, String adminArea,
                                      String subAdminArea, String country, String countryCode) {
        JsonArray c = new JsonArray();
        String[][] parts = {{locality, locality, "locality"}, {subLocality, subLocality, "sublocality"},
                {adminArea, adminArea, "administrative_area_level_1"}, {subAdminArea, subAdminArea, "administrative_area_level_2"},
                {country, countryCode, "country"}};
        for (String[] p : parts) {
            if (p[0] != null) c.add(obj("long_name", p[0], "short_name", p[1], "types", arr(p[2], "political")));
        }
        places.add(obj("address_components", c, "geometry", obj("location", obj("lat", lat, "lng", lng))));
    }

    /** The given place nearest the point, as the geocoding service's reply. */
    private synchronized JsonObject geocode(String query) {
        String[] ll = formField(query == null ? "" : query, "latlng").split(",");
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        // Only the one stored place nearest the point is returned, however far away it is. Every
        // query parameter except latlng is ignored. Google's reverse geocoding can return several
        // results for a point, ordered from the most specific address to the broadest area.
        for (JsonObject p : places) {
            JsonObject at = o(o(p, "geometry"), "location");
            double dLat = at.get("lat").getAsDouble() - lat, dLng = (at.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLng * dLng < bestD) {
                bestD = dLat * dLat + dLng * dLng;
                best = p;
            }
        }
        return obj("status", best == null ? "ZERO_RESULTS" : "OK", "results", best == null ? new JsonArray() : arr(best));
    }

    public synchronized String userId(String instanceId) {
        String[] i = instances.get(instanceId);
        return i == null ? null : i[1];
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (down.contains(path.startsWith("/api2/") ? path.substring(6) : path.split("/")[1])) {
                send(ex, 500, "text/plain", "down".getBytes());
            } else if (path.startsWith("/api2/")) {
                String args = formField(new String(body, StandardCharsets.UTF_8), "args");
                JsonObject r = api(ex.getRequestHeaders().getFirst("X-Goal4today-InstanceId"),
                        ex.getRequestHeaders().getFirst("X-Goal4today-Hmac"), path.substring(6), args);
                send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/upload/") && upload(path.substring(8), ex.getRequestHeaders().getFirst("Content-Type"), body)) {
                send(ex, 200, "text/plain", "ok".getBytes());
            } else if (path.startsWith("/pic/")) {
                byte[] b = picture(path.substring(5), ex.getRequestURI().getQuery());
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : "image/jpeg", b);
            } else if (path.equals("/maps/api/geocode/json")) {
                send(ex, 200, "application/json; charset=utf-8", geocode(ex.getRequestURI().getQuery()).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/share/")) {
                String t = shared(path.substring(7));
                send(ex, t == null ? 404 : 200, "text/plain; charset=utf-8", (t == null ? "not found" : t).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    static String formField(String body, String name) {
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Checks the HMAC (the instance's key, else the bare secret), then runs the route. */
    JsonObject api(String instId, String hmac, String code, String args) {
        String[] inst;
        synchronized (this) {
            inst = instId == null ? null : instances.get(instId);
        }
        String a = args == null ? "" : args;
        boolean withKey = inst != null && hmacOk(hmac, code, a, inst[0]);
        if (!withKey && !hmacOk(hmac, code, a, null)) return err("Bad signature", 401);
        JsonObject json;
        try {
            json = a.isEmpty() ? new JsonObject() : JsonParser.parseString(a).getAsJsonObject();
        } catch (RuntimeException e) {
            return err("Bad args", 400);
        }
        return call(withKey ? instId : null, code, json);
    }

    static boolean hmacOk(String hmac, String code, String args, String key) {
        try {
            return hmac != null && hmac.equalsIgnoreCase(ApiUtils.calcHmac(code, args, key));
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- routes

    /** Runs one route as the user of instanceId (null: nobody signed in), without HMAC. */
    public synchronized JsonObject call(String instanceId, String code, JsonObject a) {
        return route(instanceId, code, a).deepCopy(); // replies share nothing with the stored state
    }

    private JsonObject route(String instanceId, String code, JsonObject a) {
        String[] inst = instanceId == null ? null : instances.get(instanceId);
        User me = inst == null ? null : users.get(inst[1]);
        try {
            switch (code) {
                case "cfg_get":
                    return obj("min_app_version", obj("android", minAppVersion), "game_config", obj("limit_owner__max", limitOwnerMax));
                case "signup_email": return signupEmail(a);
                case "signin_email": return signinEmail(a);
                case "signup_fb": return signupFb(a);
                case "user_pswd_reset": return pswdReset(a);
                default:
            }
            if (me == null || me.closed) return err("Not signed in", 401);
            me.prof.addProperty("lastseents", now());
            switch (code) {
                case "user_get": return obj("user", userU(me), "instance", obj("_id", instanceId, "key", inst[0]));
                case "user_update": return userUpdate(me, a);
                case "user_close": return userClose(me);
                case "user_gamelimit": return gameLimit(me, a);
                case "location_set": return locationSet(me, a);
                case "stream_get": return streamGet(me, a);
                case "game_new": return gameNew(me, a);
                case "game_play": return gamePlay(me, a);
                case "game_get": return gameGet(me, a);
                case "game_resign": return gameResign(me, a);
                case "game_cancel": return gameCancel(me, a);
                case "game_close": return gameClose(me, a);
                case "game_close_won": return gameCloseWon(me, a);
                case "game_hist": return gameHist(me, a);
                case "task_add": return taskAdd(me, a);
                case "task_add_answer": return taskAddAnswer(me, a);
                case "task_eliminate": return taskEliminate(me, a);
                case "task_share_answer": return taskShareAnswer(me, a);
                case "gametpl_add": return tplSave(me, a, false);
                case "gametpl_update": return tplSave(me, a, true);
                case "gametpl_rm":
                    return me.tpls.remove(s(a, "_id")) == null ? err("No such template", 404) : new JsonObject();
                case "gametpl_match": return tplMatch(me);
                case "gametpl_exclude":
                    me.excluded.add(s(a, "tpl_id"));
                    return new JsonObject();
                case "att_upload": return attUpload(me, a);
                case "att_geturl": {
                    String id = s(o(a, "att"), "_id");
                    return atts.containsKey(id) ? obj(id, attView(id)) : err("No such attachment", 404);
                }
                case "contact_get": return contactGet(me);
                case "contact_readts": return contactReadts(me, a);
                case "contact_block": return contactBlock(me, a);
                case "msg_get": return msgGet(me, a);
                case "msg_add": return msgAdd(me, a);
                case "fav_get": return favGet(me);
                case "fav_add": return favAdd(me, a);
                case "fav_rm":
                    me.favs.remove(s(a, "user_id"));
                    return new JsonObject();
                case "abuse_add":
                    abuses.add(obj("_id", s(a, "_id"), "from", me.id, "user_id", s(a, "user_id"), "ts", now()));
                    return new JsonObject();
                case "referee_get": return obj("referees", me.referees.deepCopy());
                case "referee_add": // {referees:["tel:<sha256>"|"em:<sha256>"]}
                    a.getAsJsonArray("referees").forEach(r -> { if (!me.referees.contains(r)) me.referees.add(r); });
                    return new JsonObject();
                case "profile_get": {
                    User u = users.get(s(a, "user_id"));
                    return u == null || u.closed ? err("No such user", 404) : obj(u.id, userU(u));
                }
                default: return err("Unknown action " + code, 404);
            }
        } catch (RuntimeException e) {
            return err("Bad request: " + e, 400);
        }
    }

    // ---- account

    private JsonObject signupEmail(JsonObject a) {
        String email = s(a, "email"), pswd = s(a, "pswd");
        if (email == null || email.isBlank() || pswd == null || pswd.isEmpty()) return err("E-mail and password are required", 400);
        if (byEmail(email) != null) return err("This e-mail is already registered", 409);
        User u = newUser();
        u.email = email.trim().toLowerCase();
        u.pswd = pswd;
        return session(u);
    }

    private JsonObject signinEmail(JsonObject a) {
        User u = byEmail(s(a, "email"));
        if (u == null || !u.pswd.equals(s(a, "pswd"))) return err("Wrong e-mail or password", 401);
        return session(u);
    }

    private JsonObject signupFb(JsonObject a) {
        String token = s(o(a, "fb"), "token");
        if (token == null) return err("No Facebook token", 400);
        User u = null;
        for (User x : users.values()) if (token.equals(x.fb)) u = x;
        if (u == null) {
            u = newUser();
            u.fb = token;
        }
        return session(u);
    }

    private JsonObject pswdReset(JsonObject a) {
        User u = byEmail(s(a, "email"));
        if (u == null) return err("No account with this e-mail", 404);
        long sent = u.resetTs;
        if (sent == 0) u.resetTs = now();
        return obj("sentts", sent);
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (email != null && email.trim().equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = id("u");
        u.oLimit = gamesOLimit;
        u.pLimit = gamesPLimit;
        u.prof = obj("status", "init", "homo", false, "tags", new JsonArray(), "default_filter",
                obj("friends_mode", "everybody", "location_mode", "unlimited", "age", obj("min", 15, "max", 1000)));
        users.put(u.id, u);
        return u;
    }

    private JsonObject session(User u) {
        String iid = id("i"), key = hex(16);
        instances.put(iid, new String[]{key, u.id});
        return obj("user", userU(u), "instance", obj("_id", iid, "key", key));
    }

    private JsonObject userUpdate(User me, JsonObject a) {
        JsonObject in = o(a, "user");
        if (in == null) return err("No user", 400);
        for (String k : PROFILE) if (in.has(k) && !in.get(k).isJsonNull()) me.prof.add(k, in.get(k).deepCopy());
        return obj("user", userU(me));
    }

    private JsonObject userClose(User me) {
        me.closed = true;
        me.email = me.fb = null;
        instances.values().removeIf(i -> i[1].equals(me.id));
        return new JsonObject();
    }

    private JsonObject gameLimit(User me, JsonObject a) {
        if (a.has("games_o_limit")) me.oLimit = a.get("games_o_limit").getAsInt();
        if (a.has("games_p_limit")) me.pLimit = a.get("games_p_limit").getAsInt();
        return obj("user", userU(me));
    }

    private JsonObject locationSet(User me, JsonObject a) {
        JsonObject l = o(a, "location");
        JsonArray ll = l.getAsJsonArray("loc");
        me.loc = new double[]{ll.get(1).getAsDouble(), ll.get(0).getAsDouble()};
        if (s(l, "cityname") != null) me.prof.addProperty("city", s(l, "cityname"));
        if (s(l, "countryname") != null) me.prof.addProperty("country", s(l, "countryname"));
        me.prof.addProperty("locts", now());
        return new JsonObject();
    }

    /** U: the stored profile plus limits, counts, open game ids and templates. */
    private JsonObject userU(User u) {
        JsonObject r = u.prof.deepCopy();
        r.addProperty("_id", u.id);
        JsonArray go = new JsonArray(), gp = new JsonArray();
        int pcnt = 0;
        for (JsonObject g : games.values()) {
            if (closed(g)) continue;
            if (u.id.equals(s(g, "owner_id"))) go.add(s(g, "_id"));
            else if (players(g).has(u.id)) {
                gp.add(s(g, "_id"));
                if ("active".equals(s(players(g), u.id))) pcnt++;
            }
        }
        r.add("games_o", go);
        r.add("games_p", gp);
        r.addProperty("games_o_cnt", go.size());
        r.addProperty("games_p_cnt", pcnt);
        r.addProperty("games_o_limit", u.oLimit);
        r.addProperty("games_p_limit", u.pLimit);
        JsonArray t = new JsonArray();
        u.tpls.values().forEach(t::add);
        r.add("gametpls", t);
        return r;
    }

    private JsonObject pick(User u, String... keys) {
        JsonObject r = obj("_id", u.id);
        for (String k : keys) if (u.prof.has(k)) r.add(k, u.prof.get(k).deepCopy());
        return r;
    }

    // ---- stream

    private void event(String userId, JsonObject e) {
        User u = users.get(userId);
        if (u == null) return;
        JsonObject x = e.deepCopy();
        x.addProperty("_id", id("se"));
        x.addProperty("modelName", "stream");
        x.addProperty("ts", nextTs());
        u.events.add(x);
        notifyAll();
    }

    /** A game element about player; more = extra key/value pairs. */
    private JsonObject gameEvent(String type, JsonObject g, String player, User actor, Object... more) {
        JsonObject e = obj("eventtype", type, "game_id", s(g, "_id"), "owner_id", s(g, "owner_id"), "player_id", arr(player),
                "players", players(g).deepCopy(), "tpl_id", s(g, "tpl_id"), "nick", s(actor.prof, "nick"));
        obj(more).entrySet().forEach(x -> e.add(x.getKey(), x.getValue()));
        return e;
    }

    private JsonObject streamGet(User me, JsonObject a) {
        JsonObject st = o(a, "stream"), ts = o(st, "ts");
        List<JsonObject> l = new ArrayList<>();
        if (st != null && st.has("wait") && st.get("wait").getAsBoolean()) {
            long from = n(ts, "from"), end = now() + longPollMs;
            int gen = generation;
            try {
                while (gen == generation && newest(me, from).isEmpty() && now() < end) wait(Math.max(1, end - now()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return streamReply(newest(me, from), false);
        }
        long to = ts != null && ts.has("to") ? n(ts, "to") : Long.MAX_VALUE;
        for (int i = me.events.size() - 1; i >= 0; i--) if (n(me.events.get(i), "ts") < to) l.add(me.events.get(i));
        boolean more = l.size() > PAGE;
        return streamReply(more ? l.subList(0, PAGE) : l, more);
    }

    private static List<JsonObject> newest(User me, long from) {
        List<JsonObject> l = new ArrayList<>();
        for (int i = me.events.size() - 1; i >= 0 && n(me.events.get(i), "ts") > from; i--) l.add(me.events.get(i));
        return l;
    }

    private JsonObject streamReply(List<JsonObject> l, boolean more) {
        JsonArray st = new JsonArray();
        JsonObject su = new JsonObject();
        for (JsonObject e : l) {
            st.add(e);
            List<String> ids = new ArrayList<>(Arrays.asList(s(e, "from_id"), s(e, "user_id"), s(e, "owner_id")));
            if (e.has("player_id")) e.getAsJsonArray("player_id").forEach(p -> ids.add(p.getAsString()));
            for (String id : ids) {
                User u = id == null ? null : users.get(id);
                if (u != null) su.add(id, obj("_id", id, "nick", s(u.prof, "nick"), "favcolor", n(u.prof, "favcolor")));
            }
        }
        return obj("stream", st, "stream_users", su, "stream_has_more", more);
    }

    // ---- games

    private JsonObject newGame(String gid, User owner, JsonObject filter, String tplId) {
        JsonObject f = filter != null ? filter : o(owner.prof, "default_filter");
        JsonObject g = obj("_id", gid, "modelName", "game", "owner_id", owner.id, "status", "init", "stage", "create",
                "players", new JsonObject(), "tasks", new JsonArray(), "createtime", now(), "tpl_id", tplId,
                "filter", f == null ? null : f.deepCopy());
        games.put(gid, g);
        return g;
    }

    private JsonObject newTask(String tid, JsonObject g, JsonObject src, long start) {
        JsonObject t = obj("_id", tid, "modelName", "task", "game_id", s(g, "_id"), "question", s(src, "question"),
                "task_type", s(src, "task_type"), "duration", n(src, "duration"), "starttime", start, "status", "open",
                "answers", new JsonObject());
        tasks.put(tid, t);
        g.getAsJsonArray("tasks").add(tid);
        return t;
    }

    private JsonObject lastTask(JsonObject g) {
        JsonArray ts = g.getAsJsonArray("tasks");
        return ts.size() == 0 ? null : tasks.get(ts.get(ts.size() - 1).getAsString());
    }

    private static JsonObject players(JsonObject g) {
        return g.getAsJsonObject("players");
    }

    private static boolean closed(JsonObject g) {
        return "closed".equals(s(g, "status"));
    }

    private static List<String> active(JsonObject g) {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : players(g).entrySet()) if ("active".equals(e.getValue().getAsString())) l.add(e.getKey());
        return l;
    }

    private static boolean running(JsonObject t) {
        long start = n(t, "starttime");
        return "open".equals(s(t, "status")) && (start == 0 || now() < start + n(t, "duration"));
    }

    /** The game's lazy timer: a task whose time is up hands over to the owner's decision. */
    private void applyDeadlines(JsonObject g) {
        JsonObject t = lastTask(g);
        if (!closed(g) && "answers".equals(s(g, "stage")) && t != null && n(t, "starttime") > 0 && !running(t)) toDecision(g, t);
    }

    private void toDecision(JsonObject g, JsonObject t) {
        t.addProperty("status", "closed");
        g.addProperty("stage", "decision");
        g.addProperty("deadline", now() + decisionMs);
    }

    private void advanceIfAllAnswered(JsonObject g) {
        JsonObject t = lastTask(g);
        List<String> act = active(g);
        if (t == null || !"answers".equals(s(g, "stage")) || !"open".equals(s(t, "status")) || act.isEmpty()) return;
        for (String p : act) if (!t.getAsJsonObject("answers").has(p)) return;
        toDecision(g, t);
    }

    private void close(JsonObject g, String winner) {
        g.addProperty("status", "closed");
        g.addProperty("stage", "general_button_done");
        g.addProperty("ts", nextTs());
        if (winner != null) g.addProperty("winner_id", winner);
        JsonObject t = lastTask(g);
        if (t != null) t.addProperty("status", "closed");
    }

    /** G as the viewer sees it: the owner gets Player objects, others state strings. */
    private JsonObject gameView(JsonObject g, User viewer) {
        JsonObject r = g.deepCopy();
        r.remove("deadline");
        if (viewer.id.equals(s(g, "owner_id"))) {
            JsonObject ps = new JsonObject();
            for (Map.Entry<String, JsonElement> e : players(g).entrySet()) {
                JsonObject p = pick(users.get(e.getKey()), "nick", "favcolor", "birth", "about", "city", "tags", "gender", "status");
                p.add("state", e.getValue());
                ps.add(e.getKey(), p);
            }
            r.add("players", ps);
        }
        r.add("owner", pick(users.get(s(g, "owner_id")), "nick", "birth", "city", "about", "favcolor"));
        JsonObject t = lastTask(g);
        long left = 0;
        if (t != null && !closed(g)) {
            switch (s(g, "stage")) {
                case "answers": left = n(t, "starttime") + n(t, "duration") - now(); break;
                case "decision": left = n(g, "deadline") - now(); break;
                case "create": left = n(t, "duration"); break;
                default:
            }
        }
        r.addProperty("timeleft", left);
        return r;
    }

    private JsonObject taskView(JsonObject t) {
        JsonObject r = t.deepCopy();
        long start = n(t, "starttime");
        r.addProperty("timeleft", !"open".equals(s(t, "status")) ? 0 : start == 0 ? n(t, "duration") : start + n(t, "duration") - now());
        return r;
    }

    /** {gameId: G, taskId: T..., attId: {url}..., contactId: C}, game first. */
    private JsonObject gameFull(JsonObject g, User me) {
        JsonObject r = obj(s(g, "_id"), gameView(g, me));
        for (JsonElement id : g.getAsJsonArray("tasks")) {
            JsonObject t = tasks.get(id.getAsString());
            r.add(id.getAsString(), taskView(t));
            for (Map.Entry<String, JsonElement> e : t.getAsJsonObject("answers").entrySet()) {
                String att = s(e.getValue().getAsJsonObject(), "att_id");
                if (atts.containsKey(att)) r.add(att, attView(att));
            }
        }
        JsonObject c = contacts.get(s(g, "contact_id"));
        if (c != null) r.add(s(c, "_id"), contactView(c, me));
        return r;
    }

    private JsonObject game(JsonObject a) {
        return games.get(s(o(a, "game"), "_id"));
    }

    private JsonObject gameNew(User me, JsonObject a) {
        JsonObject ga = o(a, "game"), ta = o(a, "task");
        String gid = s(ga, "_id");
        if (gid == null || s(ta, "_id") == null) return err("game._id and task._id are required", 400);
        if (games.containsKey(gid)) return err("The game exists", 409);
        if (ownedOpen(me) >= me.oLimit) return err("No free slot to host a game", 403);
        String tpl = null; // a restarted game keeps the template its question came from
        for (JsonObject t : me.tpls.values())
            if (Objects.equals(s(t, "question"), s(ta, "question")) && Objects.equals(s(t, "task_type"), s(ta, "task_type"))) tpl = s(t, "_id");
        JsonObject g = newGame(gid, me, o(ga, "filter"), tpl);
        newTask(s(ta, "_id"), g, ta, 0);
        return obj(gid, gameView(g, me));
    }

    private int ownedOpen(User u) {
        int n = 0;
        for (JsonObject g : games.values()) if (!closed(g) && u.id.equals(s(g, "owner_id"))) n++;
        return n;
    }

    private JsonObject gamePlay(User me, JsonObject a) {
        String tplId = s(a, "tpl_id");
        User owner = users.get(s(a, "owner_id"));
        JsonObject tpl = owner == null || owner.closed ? null : owner.tpls.get(tplId);
        if (tpl == null || owner == me) return err("No such game template", 404);
        if (n(userU(me), "games_p_cnt") >= me.pLimit) return err("No free slot to play", 403);
        JsonObject g = null;
        for (JsonObject x : games.values()) {
            JsonObject t = lastTask(x);
            if (owner.id.equals(s(x, "owner_id")) && tplId.equals(s(x, "tpl_id")) && !closed(x) && !players(x).has(me.id)
                    && x.getAsJsonArray("tasks").size() == 1 && running(t) && players(x).size() < maxPlayers) {
                g = x;
                break;
            }
        }
        if (g == null) {
            if (ownedOpen(owner) >= owner.oLimit) return err("The host has no free slot", 403);
            g = newGame(id("game"), owner, null, tplId);
            newTask(id("task"), g, tpl, 0);
        }
        JsonObject t = lastTask(g);
        if (n(t, "starttime") == 0) t.addProperty("starttime", now());
        g.addProperty("stage", "answers");
        players(g).addProperty(me.id, "active");
        event(owner.id, gameEvent("game_play", g, me.id, me));
        return gameFull(g, me);
    }

    private JsonObject gameGet(User me, JsonObject a) {
        JsonObject g = game(a);
        if (g == null) return err("No such game", 404);
        applyDeadlines(g);
        return gameFull(g, me);
    }

    private JsonObject gameResign(User me, JsonObject a) {
        JsonObject g = game(a);
        if (g == null || !"active".equals(s(players(g), me.id))) return err("Not playing this game", 403);
        players(g).addProperty(me.id, "eliminated");
        advanceIfAllAnswered(g);
        event(s(g, "owner_id"), gameEvent("game_resign", g, me.id, me));
        return obj(s(g, "_id"), gameView(g, me));
    }

    private JsonObject owned(User me, JsonObject g) {
        return g != null && me.id.equals(s(g, "owner_id")) ? g : null;
    }

    private JsonObject gameCancel(User me, JsonObject a) {
        JsonObject g = owned(me, game(a));
        if (g == null) return err("Not your game", 403);
        games.remove(s(g, "_id"));
        g.getAsJsonArray("tasks").forEach(t -> tasks.remove(t.getAsString()));
        return new JsonObject();
    }

    private JsonObject gameClose(User me, JsonObject a) {
        JsonObject g = owned(me, game(a));
        if (g == null) return err("Not your game", 403);
        close(g, null);
        for (String p : players(g).keySet()) event(p, gameEvent("game_close", g, p, me));
        return obj(s(g, "_id"), gameView(g, me));
    }

    private JsonObject gameCloseWon(User me, JsonObject a) {
        JsonObject g = owned(me, game(a));
        String w = s(o(a, "game"), "winner_id");
        if (g == null || w == null || !players(g).has(w)) return err("Not your game or player", 403);
        close(g, w);
        JsonObject c = obj("_id", id("contact"), "modelName", "contact", "status", "active", "user_id", me.id, "winner_id", w,
                "owner_unread", 0, "winner_unread", 0, "game_id", s(g, "_id"), "ts", now());
        contacts.put(s(c, "_id"), c);
        g.addProperty("contact_id", s(c, "_id"));
        event(w, gameEvent("game_close_won", g, w, me));
        return obj(s(c, "_id"), contactView(c, me));
    }

    private JsonObject gameHist(User me, JsonObject a) {
        boolean owned = a.has("owned") && a.get("owned").getAsBoolean();
        JsonObject ts = o(a, "ts");
        long to = ts != null && ts.has("to") ? n(ts, "to") : Long.MAX_VALUE;
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject g : games.values())
            if (closed(g) && n(g, "ts") <= to && (owned ? me.id.equals(s(g, "owner_id")) : players(g).has(me.id))) l.add(g);
        l.sort((x, y) -> Long.compare(n(y, "ts"), n(x, "ts")));
        JsonArray list = new JsonArray();
        JsonObject r = obj("games", list);
        for (JsonObject g : l.subList(0, Math.min(PAGE, l.size()))) {
            list.add(obj("_id", s(g, "_id"), "owner_id", s(g, "owner_id"), "ts", n(g, "ts"), "winner_id", s(g, "winner_id"),
                    "createtime", n(g, "createtime"), "starttime", n(lastTask(g), "starttime"), "players", players(g).deepCopy(), "timeleft", 0));
            Set<String> ids = new LinkedHashSet<>(players(g).keySet());
            ids.add(s(g, "owner_id"));
            for (String id : ids) if (users.containsKey(id)) r.add(id, userU(users.get(id)));
        }
        return r;
    }

    // ---- tasks

    private JsonObject taskAdd(User me, JsonObject a) {
        JsonObject ta = o(a, "task"), g = owned(me, games.get(s(ta, "game_id")));
        String tid = s(ta, "_id");
        if (g == null || closed(g) || tid == null || tasks.containsKey(tid)) return err("Cannot add this task", 403);
        JsonObject prev = lastTask(g);
        if (prev != null) prev.addProperty("status", "closed");
        JsonObject t = newTask(tid, g, ta, now());
        g.addProperty("stage", "answers");
        for (String p : active(g))
            event(p, gameEvent("task_add", g, p, me, "tasktype", s(t, "task_type"), "question", s(t, "question"), "duration", n(t, "duration")));
        return obj(tid, taskView(t));
    }

    private JsonObject taskAddAnswer(User me, JsonObject a) {
        JsonObject an = o(a, "answer"), t = tasks.get(s(an, "task_id"));
        JsonObject g = t == null ? null : games.get(s(t, "game_id"));
        if (g == null || !"active".equals(s(players(g), me.id))) return err("Not playing this task", 403);
        applyDeadlines(g);
        if (!"open".equals(s(t, "status"))) return err("The task is over", 409);
        String att = s(an, "att_id");
        t.getAsJsonObject("answers").add(me.id, obj("player_id", me.id, "comment", s(an, "comment"), "yesno", s(an, "yesno"),
                "att_id", att, "shareable", an.has("shareable") && an.get("shareable").getAsBoolean(), "ts", now()));
        advanceIfAllAnswered(g);
        event(s(g, "owner_id"), gameEvent("task_add_answer", g, me.id, me, "tasktype", s(t, "task_type"), "task_status", s(t, "status"),
                "question", s(t, "question"), "comment", s(an, "comment"), "yesno", s(an, "yesno")));
        JsonObject r = obj(s(t, "_id"), taskView(t));
        if (atts.containsKey(att)) r.add(att, attView(att));
        return r;
    }

    private JsonObject taskEliminate(User me, JsonObject a) {
        JsonObject ta = o(a, "task"), g = owned(me, games.get(s(ta, "game_id")));
        String loser = s(ta, "loser_id");
        if (g == null || !"active".equals(s(players(g), loser))) return err("Not your game or player", 403);
        JsonObject t = tasks.containsKey(s(ta, "_id")) ? tasks.get(s(ta, "_id")) : lastTask(g);
        t.addProperty("loser_id", loser);
        t.addProperty("status", "closed");
        players(g).addProperty(loser, "eliminated");
        if (active(g).size() > 1) g.addProperty("stage", "createtask");
        event(loser, gameEvent("task_eliminate", g, loser, me));
        return obj(s(g, "_id"), gameView(g, me));
    }

    private JsonObject taskShareAnswer(User me, JsonObject a) {
        JsonObject g = games.get(s(a, "game_id"));
        int i = (int) n(a, "task_idx");
        if (g == null || i < 0 || i >= g.getAsJsonArray("tasks").size()) return err("No such task", 404);
        String tid = g.getAsJsonArray("tasks").get(i).getAsString(), p = s(a, "player_id");
        if (shared(tid + "/" + p) == null) return err("This answer is not shareable", 403);
        return obj("url", "https://localhost" + (port == 443 ? "" : ":" + port) + "/share/" + tid + "/" + p);
    }

    /** Text of a shareable answer: the question, then the answer (or its picture's link). */
    synchronized String shared(String tidSlashPlayer) {
        String[] p = tidSlashPlayer.split("/");
        JsonObject t = p.length == 2 ? tasks.get(p[0]) : null;
        JsonObject an = t == null ? null : o(t.getAsJsonObject("answers"), p[1]);
        if (an == null || !an.get("shareable").getAsBoolean()) return null;
        String att = s(an, "att_id"), text = s(an, "comment") != null ? s(an, "comment") : s(an, "yesno");
        return s(t, "question") + "\n" + (text == null ? "" : text)
                + (atts.containsKey(att) ? "\nhttps://localhost" + (port == 443 ? "" : ":" + port) + "/pic/" + s(atts.get(att), "url") : "");
    }

    // ---- templates

    private JsonObject tplSave(User me, JsonObject a, boolean update) {
        String id = s(a, "_id");
        if (id == null || (update && !me.tpls.containsKey(id))) return err("No such template", 404);
        JsonObject t = obj("_id", id, "modelName", "gametpl", "task_type", s(a, "task_type"), "question", s(a, "question"),
                "duration", n(a, "duration"), "user_id", me.id);
        me.tpls.put(id, t);
        return obj(id, t);
    }

    private JsonObject tplMatch(User me) {
        JsonArray list = new JsonArray();
        JsonObject us = new JsonObject();
        for (User u : users.values()) {
            if (u == me || u.closed || !fits(me, u)) continue;
            for (JsonObject t : u.tpls.values()) {
                if (me.excluded.contains(s(t, "_id")) || played(me, u, s(t, "_id"))) continue;
                list.add(t);
                us.add(u.id, userU(u));
            }
        }
        return obj("gametpls", list, "gametpls_users", us);
    }

    private boolean played(User me, User owner, String tplId) {
        for (JsonObject g : games.values())
            if (owner.id.equals(s(g, "owner_id")) && tplId.equals(s(g, "tpl_id")) && players(g).has(me.id)) return true;
        return false;
    }

    /** Whether u fits my default filter (age, location mode) and my homo setting. */
    private static boolean fits(User me, User u) {
        JsonObject f = o(me.prof, "default_filter"), age = o(f, "age");
        if (u.prof.has("birth") && age != null) {
            long b = n(u.prof, "birth"), max = age.has("max") ? n(age, "max") : 1000;
            int y = Period.between(Instant.ofEpochMilli(b).atZone(ZoneOffset.UTC).toLocalDate(), LocalDate.now(ZoneOffset.UTC)).getYears();
            if (y < n(age, "min") || (max < 60 && y > max)) return false;
        }
        String g1 = s(me.prof, "gender"), g2 = s(u.prof, "gender"), mode = s(f, "location_mode");
        boolean homo = me.prof.has("homo") && me.prof.get("homo").getAsBoolean();
        if (g1 != null && g2 != null && g1.equals(g2) != homo) return false;
        if ("country".equals(mode) && s(me.prof, "country") != null && s(u.prof, "country") != null)
            return s(me.prof, "country").equalsIgnoreCase(s(u.prof, "country"));
        if (mode != null && mode.startsWith("dist") && me.loc != null && u.loc != null) {
            double km = mode.equals("distmin") ? 10 : mode.equals("distmid") ? 50 : 200;
            double la1 = Math.toRadians(me.loc[0]), la2 = Math.toRadians(u.loc[0]), dlo = Math.toRadians(u.loc[1] - me.loc[1]);
            double d = 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlo)));
            return d <= km;
        }
        return true;
    }

    // ---- attachments

    private JsonObject attUpload(User me, JsonObject a) {
        JsonObject at = o(a, "att");
        String id = s(at, "_id");
        if (id == null || !id.matches("[A-Za-z0-9._-]+")) return err("Bad attachment id", 400);
        atts.put(id, obj("_id", id, "url", id, "filename", "file", "owner_id", me.id, "sha1", s(at, "sha1"), "size", n(at, "size")));
        return obj(id, obj("url", id, "filename", "file", "modelName", "att"));
    }

    private JsonObject attView(String id) {
        return obj("url", s(atts.get(id), "url"), "modelName", "att");
    }

    /** Stores the (first) file part of a multipart upload for the attachment with that url. */
    synchronized boolean upload(String url, String ctype, byte[] body) {
        if (!atts.containsKey(url)) return false;
        int bi = ctype == null ? -1 : ctype.indexOf("boundary=");
        if (bi < 0) {
            files.put(url, body);
            return true;
        }
        String bnd = ctype.substring(bi + 9).split(";")[0].replace("\"", "").trim();
        int start = indexOf(body, ("--" + bnd).getBytes(StandardCharsets.ISO_8859_1), 0);
        int head = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int end = head < 0 ? -1 : indexOf(body, ("\r\n--" + bnd).getBytes(StandardCharsets.ISO_8859_1), head + 4);
        if (end < 0) return false;
        files.put(url, Arrays.copyOfRange(body, head + 4, end));
        return true;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Attachment bytes by url, or an avatar link av_person_instance_sha256(person+instance+key).jpg|png. */
    synchronized byte[] picture(String name, String query) {
        if (!name.startsWith("av_")) return files.get(name);
        String[] p = name.substring(3).split("_");
        if (p.length != 3) return null;
        String[] inst = instances.get(p[1]);
        User u = users.get(p[0]);
        if (inst == null || u == null || !p[2].replaceFirst("\\.(jpg|png)$", "").equalsIgnoreCase(sha256(p[0] + p[1] + inst[0]))) return null;
        byte[] b = files.get(s(atts.get(s(u.prof, "avatar")), "url"));
        String w = query != null && query.startsWith("w=") ? query.substring(2) : null;
        return b == null || w == null || !w.matches("\\d+") ? b : shrink(b, Integer.parseInt(w));
    }

    private static byte[] shrink(byte[] b, int w) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
            if (img == null || w < 1 || img.getWidth() <= w) return b;
            BufferedImage out = new BufferedImage(w, Math.max(1, img.getHeight() * w / img.getWidth()), BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = out.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gr.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
            gr.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(out, "png", o);
            return o.toByteArray();
        } catch (IOException e) {
            return b;
        }
    }

    // ---- contacts, messages

    private boolean inContact(User me, JsonObject c) {
        return c != null && (me.id.equals(s(c, "user_id")) || me.id.equals(s(c, "winner_id")));
    }

    private static String otherSide(User me, JsonObject c) {
        return me.id.equals(s(c, "user_id")) ? s(c, "winner_id") : s(c, "user_id");
    }

    /**
     * C as the viewer's own entry: user_id = the viewer, contact_user_data = the other person; owner_unread and
     * winner_unread count the messages each side sent that the other has not read (ContactListAdapter shows
     * owner_unread when winner_id equals user_id).
     */
    private JsonObject contactView(JsonObject c, User me) {
        JsonObject r = c.deepCopy();
        r.addProperty("user_id", me.id);
        User u = users.get(otherSide(me, c));
        if (u != null) r.add("contact_user_data", pick(u, "nick", "favcolor", "birth", "city"));
        return r;
    }

    private JsonObject contactGet(User me) {
        JsonObject r = new JsonObject();
        // a contact leaves the list of the side that blocked it; the other side keeps it, read-only
        for (JsonObject c : contacts.values()) if (inContact(me, c) && !me.id.equals(s(c, "blocked_by"))) r.add(s(c, "_id"), contactView(c, me));
        return r;
    }

    private JsonObject contact(User me, JsonObject a, String key) {
        JsonObject c = contacts.get(s(o(a, key), key.equals("msg") ? "contact_id" : "_id"));
        return inContact(me, c) ? c : null;
    }

    private JsonObject contactReadts(User me, JsonObject a) {
        JsonObject c = contact(me, a, "contact");
        if (c == null) return err("No such contact", 404);
        String side = me.id.equals(s(c, "user_id")) ? "owner" : "winner";
        c.addProperty(side + "_readts", n(o(a, "contact"), "readts"));
        c.addProperty(side.equals("owner") ? "winner_unread" : "owner_unread", 0);
        return new JsonObject();
    }

    private JsonObject contactBlock(User me, JsonObject a) {
        JsonObject c = contact(me, a, "contact");
        if (c == null) return err("No such contact", 404);
        c.addProperty("status", "blocked");
        c.addProperty("blocked_by", me.id);
        return new JsonObject();
    }

    private JsonObject msgGet(User me, JsonObject a) {
        JsonObject c = contact(me, a, "msg"), ts = o(o(a, "msg"), "ts");
        if (c == null) return err("No such contact", 404);
        boolean hasTo = ts != null && ts.has("to");
        long from = n(ts, "from"), to = n(ts, "to");
        JsonArray l = new JsonArray();
        JsonObject r = obj("msgs", l);
        for (int i = msgs.size() - 1; i >= 0 && (l.size() < PAGE || (!hasTo && from > 0)); i--) {
            JsonObject m = msgs.get(i);
            long t = n(m, "ts");
            if (!s(c, "_id").equals(s(m, "contact_id")) || (hasTo ? t > to : t <= from)) continue;
            l.add(m);
            if (atts.containsKey(s(m, "att_id"))) r.add(s(m, "att_id"), attView(s(m, "att_id")));
        }
        return r;
    }

    private JsonObject msgAdd(User me, JsonObject a) {
        JsonObject in = o(a, "msg"), c = contact(me, a, "msg");
        if (c == null) return err("No such contact", 404);
        if (!"active".equals(s(c, "status"))) return err("This chat is closed", 403);
        String mid = s(in, "_id") != null ? s(in, "_id") : id("msg");
        for (JsonObject m : msgs) if (mid.equals(s(m, "_id"))) return obj("msg", m); // a resent message
        String to = otherSide(me, c), att = s(in, "att_id");
        JsonObject m = obj("_id", mid, "contact_id", s(c, "_id"), "from", me.id, "to", to, "text", s(in, "text"), "att_id", att, "ts", nextTs());
        msgs.add(m);
        c.add("lastmsg", m.deepCopy());
        String unread = me.id.equals(s(c, "user_id")) ? "owner_unread" : "winner_unread";
        c.addProperty(unread, n(c, unread) + 1);
        event(to, obj("eventtype", "msg_add", "contact_id", s(c, "_id"), "msg_id", mid, "msg_text", s(in, "text"), "from_id", me.id,
                "nick", s(me.prof, "nick"), "att_id", att, "att_url", atts.containsKey(att) ? s(atts.get(att), "url") : null));
        return obj("msg", m);
    }

    // ---- favourites

    private JsonObject favGet(User me) {
        JsonArray f = new JsonArray();
        JsonObject r = obj("fav", f);
        for (String id : me.favs) {
            User u = users.get(id);
            if (u == null || u.closed) continue;
            f.add(obj("user_id", id));
            r.add(id, userU(u));
        }
        return r;
    }

    private JsonObject favAdd(User me, JsonObject a) {
        String id = s(a, "user_id");
        if (!users.containsKey(id) || id.equals(me.id)) return err("No such user", 404);
        if (me.favs.add(id)) event(id, obj("eventtype", "fav_add", "user_id", me.id, "nick", s(me.prof, "nick")));
        return obj("fav", arr(obj("user_id", id)));
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis();
    }

    /** A time stamp later than every earlier one, so "ts > from" never repeats or skips. */
    private long nextTs() {
        lastTs = Math.max(now(), lastTs + 1);
        return lastTs;
    }

    private String id(String prefix) {
        return prefix + Long.toString(++seq, 36) + Integer.toString(rnd.nextInt(1 << 30), 36);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return ApiUtils.byteArrayToHexString(b);
    }

    static String sha256(String text) {
        try {
            return ApiUtils.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject err(String text, int status) {
        return obj("error", obj("text", text, "status", status));
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null || k == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static long n(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsLong();
    }

    static JsonObject o(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** A JSON object of key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) r.add((String) kv[i], (JsonElement) v);
            else if (v instanceof String) r.addProperty((String) kv[i], (String) v);
            else if (v instanceof Number) r.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) r.addProperty((String) kv[i], (Boolean) v);
        }
        return r;
    }

    static JsonArray arr(Object... items) {
        JsonArray r = new JsonArray();
        for (Object v : items) r.add(v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
        return r;
    }
}
