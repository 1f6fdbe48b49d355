// Stand-in for the app's HTTPS server and the database's REST writes: every action served from seed.json, state kept in memory.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1:443 for every host name in stubs/hosts. Its own HTTP/1.1 reading, because
 * the app sends raw JSON ({, ") in the URL of subscribe_purchase_paid, which the JDK's HttpServer
 * refuses. Time is read through java.time, so Robolectric's clock does not reach it.
 */
public class StubServer {

    static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
    static final char[] PASS = "changeit".toCharArray();
    static final Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
    static final long DAY = 86_400_000L;

    static ServerSocket socket;
    static boolean verbose;
    static JSONObject seed;
    static byte[] png;
    /** The database stand-in's tree, written by PATCH /.json. */
    static final JSONObject db = new JSONObject();
    static final List<User> users = new ArrayList<>();
    /** user id, phrase id, score, epoch millis; oldest first. */
    static final List<long[]> attempts = new ArrayList<>();
    /** purchase token -> user id. */
    static final Map<String, Integer> purchases = new HashMap<>();
    /** user id + "/" + affiliate code. */
    static final Set<String> affiliateOrders = new HashSet<>();

    static class User {
        int id;
        String uid, email, name, phone = "", photo = "", lang = "", version = "";
        String packageId, pkgUk, pkgRu, dataStart, dataEnd;
        LocalDate registered = today();
        double balance;
        final Set<Integer> bought = new HashSet<>(), read = new HashSet<>(), done = new HashSet<>();
        final Map<Integer, Integer> filmRates = new HashMap<>();
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        start();
        if (socket == null) {
            System.err.println("stub server: 127.0.0.1:443 is already taken");
            System.exit(1);
        }
        System.err.println("stub server: listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts once; returns quietly when the port is taken (another class loader or JVM serves it). */
    public static synchronized void start() {
        if (socket != null) return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DIR + "/server.p12")) {
                ks.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ServerSocket ss = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
            load();
            socket = ss;
        } catch (BindException e) {
            return;
        } catch (Exception e) {
            throw new IllegalStateException("stub server: " + e, e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (true) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    static void load() throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), UTF8));
        png = Files.readAllBytes(Paths.get(DIR, "placeholder.png"));
        long now = now();
        for (JSONObject o : list("users")) {
            User u = newUser(o.getInt("id"), null, o.getString("Email"), o.getString("DisplayName"));
            u.photo = o.optString("photoUrl");
            u.balance = o.getDouble("balance");
            u.registered = today().minusDays(o.getInt("registered_days_ago"));
            JSONArray at = o.getJSONArray("attempts");
            for (int i = 0; i < at.length(); i++) {
                JSONArray a = at.getJSONArray(i);
                attempts.add(new long[] {u.id, a.getInt(0), a.getInt(1), now - a.getLong(2) * DAY});
            }
        }
        attempts.sort(Comparator.comparingLong(a -> a[3]));
    }

    // ---------------------------------------------------------------- HTTP

    static void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, n = 0; n < 4; n = (b == '\r' || b == '\n') ? n + 1 : 0) {
                if ((b = in.read()) < 0) return;
                head.write(b);
            }
            String[] lines = head.toString(UTF8).split("\r\n");
            String method = lines[0].substring(0, lines[0].indexOf(' '));
            String target = lines[0].substring(method.length() + 1, lines[0].lastIndexOf(' '));
            Map<String, String> h = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int k = lines[i].indexOf(':');
                if (k > 0) h.put(lines[i].substring(0, k).trim().toLowerCase(Locale.ROOT), lines[i].substring(k + 1).trim());
            }
            OutputStream out = c.getOutputStream();
            if ("100-continue".equalsIgnoreCase(h.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(LATIN1));
            byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
            Reply r;
            synchronized (users) {
                try {
                    r = handle(method, target, h, body);
                } catch (JSONException | RuntimeException e) {
                    r = status(400);
                }
            }
            if (verbose) System.err.println(method + " " + target + " -> " + r.code);
            out.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type
                    + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            if (verbose) System.err.println("stub server: " + e);
        }
    }

    static Reply handle(String method, String target, Map<String, String> h, byte[] body) throws JSONException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (path.equals("/.json")) {
            // Firebase REST multi-path update; HttpURLConnection sends PATCH as POST with the override header.
            boolean patch = method.equals("PATCH") || method.equals("POST") && "PATCH".equalsIgnoreCase(h.get("x-http-method-override"));
            // Only PATCH is served in this stub, and every other method gets 405, whereas the
            // Firebase REST API also handles GET, PUT, DELETE and plain POST, the last storing the
            // body under a new generated key.
            if (!patch) return status(405);
            JSONObject update = new JSONObject(new String(body, UTF8));
            for (Iterator<String> it = update.keys(); it.hasNext(); ) {
                String k = it.next();
                // Keys are not checked in this stub; Firebase refuses keys that contain ., $, #, [
                // or ].
                write(k.replaceFirst("^/+", "").split("/"), update.get(k));
            }
            return new Reply(200, "application/json; charset=utf-8", body);
        }
        if (path.startsWith("/app/")) return app(method, q < 0 ? "" : target.substring(q + 1), h, body);
        Matcher poster = Pattern.compile("/img/films-img/i(\\d+)-1\\.jpg").matcher(path);
        if (poster.matches()) return find("films", "id", Integer.parseInt(poster.group(1))) != null ? png() : status(404);
        if (path.startsWith("/img/")) return png();
        String page = path.startsWith("/l/") ? seed.optJSONObject("pages").optString(path.substring(3), null) : null;
        if (page != null) return new Reply(200, "text/html; charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes(UTF8));
        return status(404);
    }

    static void write(String[] keys, Object value) throws JSONException {
        JSONObject o = db;
        for (int i = 0; i < keys.length - 1; i++) {
            JSONObject next = o.optJSONObject(keys[i]);
            if (next == null) o.put(keys[i], next = new JSONObject());
            o = next;
        }
        // Removing a key leaves its parent object in place in this stub, even when that parent
        // becomes empty, whereas Firebase keeps no node that has no children.
        if (value == JSONObject.NULL) o.remove(keys[keys.length - 1]);
        else o.put(keys[keys.length - 1], value);
    }

    // ---------------------------------------------------------------- actions

    static Reply app(String method, String query, Map<String, String> h, byte[] body) throws JSONException {
        String[] parts = query.split("&");
        String action = parts[0];
        List<String> p = new ArrayList<>();
        Map<String, String> kv = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String v = decode(parts[i]);
            p.add(v);
            int c = v.indexOf(':');
            if (c > 0) kv.put(v.substring(0, c), v.substring(c + 1));
        }
        User u = signedIn(h.get("cookie"));
        if (u == null) return status(403);
        boolean post = method.equals("POST");
        Map<String, String> form = post && !action.equals("sv_v2") ? form(body) : new HashMap<>();
        String a0 = p.isEmpty() ? form.getOrDefault("p0", "") : p.get(0);
        switch (action) {
            case "newlogin":
                return json(obj("user_row", row(u)));
            case "setlanglocale":
                u.lang = a0.matches("uk|ru") ? a0 : "";
                return text("1");
            case "save_v_v2":
                u.version = a0;
                return text("1");
            case "startv4":
                return json(startv4(u, kv));
            case "phrasesv2":
                return json(paged(phrases(u, x -> own(u, x)), kv));
            case "phrases_search": {
                String k = kv.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                return json(paged(phrases(u, x -> x.optString("en").toLowerCase(Locale.ROOT).contains(k)
                        || tr(x, u).toLowerCase(Locale.ROOT).contains(k)), kv));
            }
            case "phrases_search_by_film":
                return json(paged(phrases(u, x -> kv.getOrDefault("film_id", "").equals(x.optString("film"))), kv));
            case "phrases_search_by_theme":
                return json(paged(phrases(u, x -> kv.getOrDefault("theme_id", "").equals(x.optString("theme"))), kv));
            case "moviesv2":
                return json(paged(films(u, x -> true), kv));
            case "movie_search": {
                String k = kv.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
                return json(paged(films(u, x -> x.optString("name").toLowerCase(Locale.ROOT).contains(k)), kv));
            }
            case "film_search_by_film_Id":
                return json(paged(films(u, x -> kv.getOrDefault("film_id", "").equals(x.optString("id"))), kv));
            case "taskpage":
                return json(paged(tasks(u), kv));
            case "ratings":
                return json(page(ratings(kv.getOrDefault("r", "")), kv));
            case "get_messages": {
                List<JSONObject> m = messages(u);
                return json(new JSONArray().put(m.size()).put(page(m, kv)));
            }
            case "set_message_revised":
                if (find("messages", "id", Integer.parseInt(kv.get("id"))) == null) return status(404);
                u.read.add(Integer.parseInt(kv.get("id")));
                return text(kv.getOrDefault("p", ""));
            case "get_all_themes": {
                JSONArray a = new JSONArray();
                for (JSONObject t : list("themes")) a.put(obj("id", t.optString("id"), "trans", tr(t, u)));
                return json(a);
            }
            case "murating": {
                int rate = Integer.parseInt(a0), film = Integer.parseInt(p.get(1));
                if (rate < 0 || rate > 5 || find("films", "id", film) == null) return status(400);
                u.filmRates.put(film, rate);
                return text("1");
            }
            case "i":
                return find("phrases", "id", Integer.parseInt(a0)) != null ? png() : status(404);
            case "sv_v2":
                return post ? speech(u, a0, p.size() > 1 ? p.get(1) : "0", h.get("content-type"), body) : status(405);
            case "task_completed":
                if (find("tasks", "id", Integer.parseInt(a0)) == null) return status(404);
                u.done.add(Integer.parseInt(a0));
                return text("1");
            case "get_promocode":
                return offer(u);
            case "sublist_1year":
            case "sublist_1daily_1year": {
                JSONArray a = new JSONArray();
                for (JSONObject x : list("products")) {
                    if (x.getJSONArray("lists").toString().contains("\"" + action.substring(8) + "\"")) a.put(obj("googleplay_id", x.optString("sku")));
                }
                return json(a);
            }
            case "find_promo_code": {
                JSONObject c = promo(a0);
                if (c == null) return text("0");
                return json(c.has("affiliate") ? obj("googleplay_id_promo", "affiliate", "code", c.optString("code")) : obj("googleplay_id_promo", c.optString("sku")));
            }
            case "subscribe_affiliate_made":
                return post ? affiliate(u, new JSONObject(form.getOrDefault("p0", "{}")).optString("code")) : status(405);
            case "subscribe_purchase_paid":
                return post ? purchase(u, form.getOrDefault("p0", a0)) : status(405);
            case "buy_phrase":
                return post ? buy(u, Integer.parseInt(a0)) : status(405);
            default: // v, a, playword: media goes to MediaPlayer, which Robolectric does not fetch
                return status(404);
        }
    }

    /** The user whose u5code cookie matches md5(Uid + email + TempRandomNumber) + Uid in the database; null otherwise. */
    static User signedIn(String cookie) {
        int i = cookie == null ? -1 : cookie.indexOf("u5code=");
        if (i < 0) return null;
        String code = cookie.substring(i + 7).split(";")[0].trim();
        if (code.length() <= 32) return null;
        String uid = code.substring(32);
        JSONObject all = db.optJSONObject("appusers"), rec = all == null ? null : all.optJSONObject(uid);
        if (rec == null || !rec.has("TempRandomNumber")) return null;
        // the app concatenates a null e-mail as "null"
        String email = rec.has("email") ? rec.optString("email") : "null";
        if (!md5(uid + email + rec.optString("TempRandomNumber")).equalsIgnoreCase(code.substring(0, 32))) return null;
        User u = null;
        for (User x : users) if (uid.equals(x.uid)) u = x;
        // a seed user is taken over by the first sign-in with its e-mail
        for (User x : users) if (u == null && x.uid == null && x.email.equalsIgnoreCase(email)) u = x;
        if (u == null) u = newUser(users.stream().mapToInt(x -> x.id).max().orElse(0) + 1, uid, email, "");
        u.uid = uid;
        if (rec.has("email")) u.email = email;
        if (!rec.optString("DisplayName").isEmpty()) u.name = rec.optString("DisplayName");
        if (rec.has("PhoneNumber")) u.phone = rec.optString("PhoneNumber");
        if (rec.has("photoUrl")) u.photo = rec.optString("photoUrl");
        if (!subscribed(u) && number(u.packageId) < 100) plainPackage(u);
        return u;
    }

    static User newUser(int id, String uid, String email, String name) {
        User u = new User();
        u.id = id;
        u.uid = uid;
        u.email = email;
        u.name = name;
        u.balance = seed.optJSONObject("defaults").optDouble("balance");
        plainPackage(u);
        users.add(u);
        return u;
    }

    /** The package of a user without a subscription (package_id 100 and up: buying is offered). */
    static void plainPackage(User u) {
        JSONObject d = seed.optJSONObject("defaults");
        u.packageId = d.optString("package_id");
        u.pkgUk = d.optString("package_uk");
        u.pkgRu = d.optString("package_ru");
        u.dataStart = u.registered.toString();
        u.dataEnd = "";
    }

    static boolean subscribed(User u) {
        return number(u.packageId) < 100 && !u.dataEnd.isEmpty() && !LocalDate.parse(u.dataEnd).isBefore(today());
    }

    static void grant(User u, JSONObject product, LocalDate from) {
        boolean extend = subscribed(u);
        LocalDate end = (extend ? LocalDate.parse(u.dataEnd) : from).plusDays(product.optInt("days"));
        if (!extend) u.dataStart = from.toString();
        u.dataEnd = end.toString();
        u.packageId = product.optString("package_id");
        u.pkgUk = product.optString("uk");
        u.pkgRu = product.optString("ru");
    }

    static JSONObject row(User u) {
        int r = rating(u, Long.MIN_VALUE);
        String level = "";
        for (JSONObject l : list("levels")) if (r >= l.optInt("from")) level = tr(l, u);
        return obj("id", "" + u.id, "Email", u.email, "DisplayName", u.name, "calculated_rating", "" + r, "Uid", u.uid,
                "PhoneNumber", u.phone, "DataRegistration", u.registered.toString(), "lang", u.lang, "photoUrl", u.photo,
                "package_id", u.packageId, "data_start", u.dataStart, "data_end", u.dataEnd, "balance", balance(u),
                "package_uk", u.pkgUk, "package_ru", u.pkgRu, "user_status", level,
                "studying_time", "" + ChronoUnit.DAYS.between(u.registered, today()));
    }

    /** First pages and totals; a total equal to the one the client sent (numf, numm, numt, numtw) is "true", its list too. */
    static JSONObject startv4(User u, Map<String, String> kv) throws JSONException {
        List<JSONObject> ph = phrases(u, x -> own(u, x)), mo = films(u, x -> true), ta = tasks(u);
        int towork = 0;
        for (JSONObject t : ta) if (t.optInt("result") < 100) towork++;
        boolean f = same(kv, "numf", ph.size()), m = same(kv, "numm", mo.size()), t = same(kv, "numt", ta.size());
        return obj("phrasesList", f ? "true" : page(ph, kv), "moviesList", m ? "true" : page(mo, kv),
                "ratingsList", page(ratings(""), kv), "tasksList", t ? "true" : paged(ta, kv),
                "calculated_rating", rating(u, Long.MIN_VALUE), "balance", balance(u),
                "phrasesList_numrows", f ? "true" : ph.size(), "moviesList_numrows", m ? "true" : mo.size(),
                "tasksList_numrows", t ? "true" : ta.size(),
                "tasksList_towork_numrows", same(kv, "numtw", towork) ? "true" : towork,
                "userrow", obj("user_row", row(u)));
    }

    static boolean same(Map<String, String> kv, String key, int n) {
        return Integer.toString(n).equals(kv.get(key));
    }

    /** The user's phrases: free ones (price 0), bought ones, and all while subscribed. */
    static boolean own(User u, JSONObject phrase) {
        return phrase.optDouble("price") == 0 || u.bought.contains(phrase.optInt("id")) || subscribed(u);
    }

    static List<JSONObject> phrases(User u, Predicate<JSONObject> filter) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : list("phrases")) {
            if (!filter.test(x)) continue;
            int n = 0, avg = 0;
            // the app's own running average: each saved attempt weighs half
            for (long[] a : attempts) {
                if (a[0] == u.id && a[1] == x.optInt("id")) {
                    n++;
                    avg = avg > 0 ? (avg + (int) a[2]) / 2 : (int) a[2];
                }
            }
            JSONObject film = find("films", "id", x.optInt("film"));
            rows.add(obj("id", x.optString("id"), "phrase_en", x.optString("en"), "phrase_trans", tr(x, u),
                    "number_of_attempts", "" + n, "average_result", "" + avg, "days_ago", x.optString("days_ago"),
                    "difficult", x.optString("difficult"), "my", own(u, x) ? "true" : "false", "price", x.optString("price"),
                    "description_trans", film == null ? "" : film.optString("name"), "film_id", x.optString("film"),
                    "announce_id", x.optString("film")));
        }
        return rows;
    }

    static List<JSONObject> films(User u, Predicate<JSONObject> filter) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject x : list("films")) {
            if (!filter.test(x)) continue;
            Integer rate = u.filmRates.get(x.optInt("id"));
            rows.add(obj("id", x.optString("id"), "name", x.optString("name"), "description", x.optString("description"),
                    "producing_country", x.optString("producing_country"), "IMDB", x.optString("IMDB"),
                    "year", x.optString("year"), "rate", rate == null ? "false" : rate.toString()));
        }
        return rows;
    }

    static List<JSONObject> tasks(User u) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : list("tasks")) {
            JSONObject ph = new JSONObject(), words = new JSONObject();
            JSONArray ids = t.getJSONArray("phrases");
            for (int i = 0; i < ids.length(); i++) ph.put(ids.getString(i), find("phrases", "id", ids.getInt(i)).optString("en"));
            ids = t.getJSONArray("words");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject w = new JSONObject(find("words", "id", ids.getInt(i)).toString());
                w.remove("id");
                words.put(ids.getString(i), w.toString());
            }
            rows.add(obj("id", t.optString("id"), "trans", tr(t, u), "task_num", t.optString("num"),
                    "theme_trans", tr(find("themes", "id", t.optInt("theme")), u),
                    "result", u.done.contains(t.optInt("id")) ? 100 : 0, "phrases", ph, "words", words));
        }
        return rows;
    }

    /** Users with attempts since the period's start (week, month, or all for ""), best first; rating = sum of scores / 10. */
    static List<JSONObject> ratings(String period) {
        long from = period.equals("week") ? now() - 7 * DAY : period.equals("month") ? now() - 30 * DAY : Long.MIN_VALUE;
        List<JSONObject> rows = new ArrayList<>();
        for (User x : users) {
            if (attempts.stream().anyMatch(a -> a[0] == x.id && a[3] >= from)) {
                rows.add(obj("DisplayName", x.name, "calculated_rating", "" + rating(x, from), "id", "" + x.id, "photoUrl", x.photo));
            }
        }
        rows.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("calculated_rating")).thenComparingInt(r -> r.optInt("id")));
        return rows;
    }

    static int rating(User u, long from) {
        return (int) (attempts.stream().filter(a -> a[0] == u.id && a[3] >= from).mapToLong(a -> a[2]).sum() / 10);
    }

    static List<JSONObject> messages(User u) {
        List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> seedRows = list("messages");
        seedRows.sort(Comparator.comparingInt(x -> x.optInt("days_ago")));
        for (JSONObject x : seedRows) {
            rows.add(obj("id", x.optString("id"), "trans", tr(x, u), "action", x.optString("action"),
                    "datetime", today().minusDays(x.optInt("days_ago")) + " 10:00", "revised", u.read.contains(x.optInt("id")) ? "1" : "0"));
        }
        return rows;
    }

    /** sv_v2: the uploaded recording's bytes stand for the spoken text; the reply is [text, score, "true"]. */
    static Reply speech(User u, String id, String save, String contentType, byte[] body) throws JSONException {
        String text = "";
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b >= 0) {
            String all = new String(body, LATIN1), boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
            int f = all.indexOf("name=\"fileToUpload\""), start = f < 0 ? -1 : all.indexOf("\r\n\r\n", f);
            int end = start < 0 ? -1 : all.indexOf("\r\n--" + boundary, start);
            if (end >= 0) text = new String(body, start + 4, end - start - 4, UTF8).trim();
        }
        JSONObject x = find("phrases", "id", Integer.parseInt(id));
        if (x == null) return status(404);
        long score = Math.round(similarity(simple(text), simple(x.optString("en"))) * 100);
        if (save.equals("1")) attempts.add(new long[] {u.id, x.optInt("id"), score, now()});
        return json(new JSONArray().put(text).put(score).put("true"));
    }

    static String simple(String s) {
        return s.replaceAll("[^A-Za-z ']+", " ").replaceAll(" +", " ").trim().toLowerCase(Locale.ROOT);
    }

    /** As the app scores: (longer length - edit distance) / longer length. */
    static double similarity(String s, String t) {
        if (s.length() < t.length()) return similarity(t, s);
        if (s.isEmpty()) return 1.0;
        int[] d = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) d[j] = j;
        for (int i = 1; i <= s.length(); i++) {
            int prev = d[0];
            d[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int cur = d[j];
                d[j] = Math.min(Math.min(d[j] + 1, d[j - 1] + 1), prev + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1));
                prev = cur;
            }
        }
        return (s.length() - d[t.length()]) / (double) s.length();
    }

    static Reply buy(User u, int id) {
        JSONObject x = find("phrases", "id", id);
        if (x == null || own(u, x) || u.balance < x.optDouble("price")) return text("0");
        u.balance -= x.optDouble("price");
        u.bought.add(id);
        return text("1");
    }

    /** The first promo code with an offer, while it lasts (offer_days from registration) and the user is not subscribed. */
    static Reply offer(User u) {
        for (JSONObject c : list("promo_codes")) {
            long left = c.optInt("offer_days") - ChronoUnit.DAYS.between(u.registered, today());
            if (c.has("offer_days") && left > 0 && !subscribed(u)) return json(obj("code", c.optString("code"), "days_left", "" + left));
        }
        return text("0");
    }

    static JSONObject promo(String code) {
        for (JSONObject c : list("promo_codes")) if (c.optString("code").equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    /** An affiliate code's order is recorded and, as billing does, answered unpaid: it grants nothing. */
    static Reply affiliate(User u, String code) {
        JSONObject c = promo(code);
        if (c != null && c.has("affiliate")) affiliateOrders.add(u.id + "/" + c.optString("code"));
        return text("0");
    }

    /** A purchase's JSON (productId, purchaseToken or orderId) gives its product's subscription; a token counts once. */
    static Reply purchase(User u, String text) throws JSONException {
        int i = text.indexOf('{'), j = text.lastIndexOf('}');
        if (i < 0 || j < i) return text("0");
        JSONObject pj = new JSONObject(text.substring(i, j + 1));
        JSONObject product = find("products", "sku", pj.optString("productId", pj.optString("sku")));
        String token = pj.optString("purchaseToken", pj.optString("orderId", pj.toString()));
        Integer owner = purchases.get(token);
        if (product == null || owner != null && owner != u.id) return text("0");
        if (owner == null) {
            purchases.put(token, u.id);
            grant(u, product, today());
        }
        return text("1");
    }

    // ---------------------------------------------------------------- helpers

    static JSONArray page(List<JSONObject> rows, Map<String, String> kv) {
        int pos = number(kv.getOrDefault("pos", "0")), num = number(kv.getOrDefault("num", "10"));
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, pos); i < Math.min(rows.size(), pos + num); i++) {
            try {
                a.put(rows.get(i).put("page_pos", i));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    static JSONArray paged(List<JSONObject> rows, Map<String, String> kv) {
        return new JSONArray().put(page(rows, kv)).put(rows.size());
    }

    static List<JSONObject> list(String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONObject find(String key, String field, Object value) {
        for (JSONObject x : list(key)) if (x.optString(field).equals(value.toString())) return x;
        return null;
    }

    static String tr(JSONObject o, User u) {
        return u.lang.equals("ru") && o.has("ru") ? o.optString("ru") : o.optString("uk");
    }

    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String balance(User u) {
        return Float.toString((float) u.balance);
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return Integer.MAX_VALUE;
        }
    }

    static long now() {
        return Instant.now().toEpochMilli();
    }

    static LocalDate today() {
        return LocalDate.now();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-decoding as UTF-8; everything else is taken as sent. */
    static String decode(String s) {
        byte[] raw = s.getBytes(UTF8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            int hi = i + 2 < raw.length && raw[i] == '%' ? Character.digit(raw[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(raw[i + 2], 16);
            if (lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return out.toString(UTF8);
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : new String(body, UTF8).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) m.put(pair.substring(0, e), decode(pair.substring(e + 1)));
        }
        return m;
    }

    static Reply status(int code) {
        return new Reply(code, "text/plain", new byte[0]);
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF8));
    }

    /** Non-ASCII goes out as \\u escapes, so the app reads it whatever its default charset. */
    static Reply json(Object o) {
        StringBuilder b = new StringBuilder();
        for (char c : o.toString().toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return new Reply(200, "application/json", b.toString().getBytes(LATIN1));
    }

    static Reply png() {
        return new Reply(200, "image/png", png);
    }
}
