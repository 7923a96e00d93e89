// Stand-in for the cloud service the app talks to: an in-memory HTTP server on this machine.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;

/*
 * Stand-in for the cloud service the app talks to: user accounts, the tone library (upload,
 * update, publish, share, delete, search, tones for a song, a user's own and favourite tones),
 * ratings, favourites, firmware updates and texts such as the privacy policy. It keeps everything
 * in memory and listens on http://127.0.0.1:18080, REST paths under /api/v1 (the app's
 * line6_api_production_endpoint and line6_api_rest_suffix strings).
 *
 * Errors answer {"error": "..."} with HTTP 401 for a missing or unknown token, 403 for an unknown
 * API key, 400 for a malformed request or wrong login, 404 for an unknown or invisible tone or
 * user, 409 for a taken username.
 *
 * Data files next to this class (classpath standin/cloud/): server.json (accepted API keys, share
 * link format), firmware.json (firmware per product id; addFirmware adds to it until reset),
 * content/<ref_key>.txt (texts).
 *
 * Firmware image format, served at /api/v1/firmware/images/<productId>/<version> (the amp
 * stand-in checks it before flashing):
 *   5 bytes  ASCII "AMPFW"
 *   4 bytes  product id (device midi id), big-endian
 *   4 bytes  firmware version, big-endian
 *   4 bytes  payload length N, big-endian
 *   N bytes  payload
 *   4 bytes  CRC32 of all the bytes before it, big-endian
 */
public class CloudServer {

    public static final int PORT = 18080;
    public static final String BASE_PATH = "/api/v1";
    public static final String FIRMWARE_MAGIC = "AMPFW";

    private static final String SHUTDOWN_PATH = "/standin/shutdown";
    /** Tries 100 ms apart: three minutes. */
    private static final int PORT_WAIT_ATTEMPTS = 1800;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int DEFAULT_RECORDS = 100;

    private static CloudServer running;

    private final Gson gson = new Gson();
    private final JsonObject config;
    private JsonObject firmware;
    private HttpServer httpServer;

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final TreeMap<Long, StoredTone> tones = new TreeMap<Long, StoredTone>();
    private final Map<Long, Map<String, Integer>> ratings = new HashMap<Long, Map<String, Integer>>();
    private final Map<String, Map<Long, String>> favourites = new HashMap<String, Map<Long, String>>();
    private final Set<String> apiKeys = new HashSet<String>();
    private long nextToneId;

    private static class User {
        String username;
        String password;
        String email;
        boolean optIn;
        int resetRequests;
    }

    private static class StoredTone {
        long id;
        String owner;
        byte[] data;
        Map<String, String> meta;
        long deviceMidiId;
        boolean hd;
        int revision;
        boolean isPublic;
        boolean shared;
        long modified;
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private CloudServer() {
        config = readJson("server.json");
        for (JsonElement key : config.getAsJsonArray("api_keys")) {
            apiKeys.add(key.getAsString());
        }
        reset();
    }

    /**
     * Starts the server once per JVM and returns the running one. A server of another class
     * loader of this JVM (another test sandbox) holding the port is asked to stop first; while
     * another process holds it, this waits up to three minutes.
     */
    public static synchronized CloudServer start() {
        if (running == null) {
            running = new CloudServer();
        }
        if (running.httpServer == null) {
            running.bind();
        }
        return running;
    }

    /**
     * Forgets all users, tokens, tones, ratings, favourites and added firmware (firmware comes
     * from firmware.json again).
     */
    public synchronized void reset() {
        firmware = readJson("firmware.json");
        users.clear();
        tokens.clear();
        tones.clear();
        ratings.clear();
        favourites.clear();
        nextToneId = 1;
    }

    public synchronized void addUser(String username, String password, String email) {
        User user = new User();
        user.username = username;
        user.password = password;
        user.email = email;
        users.put(key(username), user);
    }

    /** Stores a private tone as if that user had uploaded it; returns its id. */
    public long addTone(String ownerUsername, byte[] presetBlob) {
        return addTone(ownerUsername, presetBlob, false);
    }

    /** Stores a tone as if that user had uploaded (published when isPublic) it; returns its id. */
    public synchronized long addTone(String ownerUsername, byte[] presetBlob, boolean isPublic) {
        try {
            return storeNewTone(key(ownerUsername), presetBlob, isPublic).id;
        } catch (HttpError e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Lists a firmware update for the product as if it had been published, with this image as it
     * is (the server does not check it). It replaces a listed update of the same version.
     */
    public synchronized void addFirmware(long productId, int version, String versionName, byte[] image) {
        JsonObject update = new JsonObject();
        update.addProperty("version", version);
        update.addProperty("version_name", versionName);
        JsonObject notes = new JsonObject();
        notes.addProperty("en", "");
        update.add("release_notes", notes);
        update.addProperty("image", Base64.getEncoder().encodeToString(image));
        JsonArray updates = new JsonArray();
        updates.add(update);
        JsonObject product = new JsonObject();
        product.addProperty("product_id", productId);
        product.add("updates", updates);
        firmware.getAsJsonArray("products").add(product);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void bind() {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", PORT);
        for (int attempt = 0; ; attempt++) {
            try {
                httpServer = HttpServer.create(address, 0);
                break;
            } catch (BindException e) {
                if (attempt == PORT_WAIT_ATTEMPTS) {
                    throw new IllegalStateException("port " + PORT + " stays taken", e);
                }
                if (attempt == 0) {
                    askOtherServerToStop();
                }
                if (attempt == 20) {
                    System.err.println("cloud stand-in: port " + PORT + " is taken, waiting for it");
                }
                sleep(100);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                CloudServer.this.handle(exchange);
            }
        });
        httpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "cloud-standin");
                thread.setDaemon(true);
                return thread;
            }
        }));
        httpServer.start();
    }

    /**
     * A server of another class loader in this JVM (another test sandbox) gives the port up; one
     * of another process keeps it.
     */
    private static void askOtherServerToStop() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + SHUTDOWN_PATH
                    + "?jvm=" + jvmId()).openConnection();
            connection.setRequestMethod("POST");
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException ignored) {
            // nobody answers: the port holder is not a cloud stand-in
        }
    }

    /** Same for every class loader of this JVM, different in another process. */
    private static String jvmId() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    private void stopFromRequest() {
        final HttpServer server = httpServer;
        synchronized (CloudServer.class) {
            httpServer = null;
        }
        Thread stopper = new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop(0);
            }
        });
        stopper.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (SHUTDOWN_PATH.equals(path)) {
            boolean sameJvm = ("jvm=" + jvmId()).equals(exchange.getRequestURI().getRawQuery());
            send(exchange, sameJvm ? 200 : 403, "application/json", "{}".getBytes(UTF_8));
            if (sameJvm) {
                stopFromRequest();
            }
            return;
        }
        try {
            Map<String, String> params = parseParams(exchange);
            if (!path.startsWith(BASE_PATH + "/")) {
                throw new HttpError(404, "Unknown path " + path);
            }
            Object answer = route(method, path.substring(BASE_PATH.length()), params, exchange);
            if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(UTF_8));
            }
        } catch (HttpError e) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("error", e.getMessage());
            send(exchange, e.status, "application/json; charset=UTF-8", gson.toJson(error).getBytes(UTF_8));
        } catch (RuntimeException e) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("error", String.valueOf(e));
            send(exchange, 500, "application/json; charset=UTF-8", gson.toJson(error).getBytes(UTF_8));
        }
    }

    private synchronized Object route(String method, String path, Map<String, String> p, HttpExchange exchange)
            throws HttpError {
        String[] parts = path.substring(1).split("/");
        if (path.equals("/login") && method.equals("POST")) {
            return login(p);
        } else if (path.equals("/users") && method.equals("POST")) {
            return createUser(p);
        } else if (path.equals("/users/reset_password") && method.equals("POST")) {
            return resetPassword(p);
        } else if (path.equals("/content") && method.equals("GET")) {
            return content(p);
        } else if (path.equals("/tones") && method.equals("GET")) {
            return search(p);
        } else if (path.equals("/tones/song") && method.equals("GET")) {
            return tonesForSong(p);
        } else if (path.equals("/tones") && method.equals("POST")) {
            return upload(p);
        } else if (path.equals("/mytones") && method.equals("GET")) {
            return myTones(p);
        } else if (path.equals("/firmware") && method.equals("GET")) {
            return firmwareList(p, exchange);
        } else if (parts.length == 4 && parts[0].equals("firmware") && parts[1].equals("images")
                && method.equals("GET")) {
            return firmwareImage(number(parts[2]), (int) number(parts[3]));
        } else if (parts.length >= 2 && parts[0].equals("tones")) {
            long id = number(parts[1]);
            String action = parts.length == 3 ? parts[2] : "";
            if (parts.length > 3) {
                throw new HttpError(404, "Unknown path " + path);
            }
            return toneAction(method, action, id, p);
        }
        throw new HttpError(404, "Unknown path " + path);
    }

    private Object toneAction(String method, String action, long id, Map<String, String> p) throws HttpError {
        String user = user(p);
        if (action.equals("") && method.equals("PUT")) {
            return update(user, id, p);
        } else if (action.equals("") && method.equals("DELETE")) {
            return delete(user, id);
        } else if (action.equals("data") && method.equals("GET")) {
            return visibleTone(user, id).data;
        } else if (action.equals("share") && method.equals("POST")) {
            return share(user, id);
        } else if (action.equals("rating") && method.equals("POST")) {
            return rate(user, id, p.get("rating"));
        } else if (action.equals("rating") && method.equals("DELETE")) {
            visibleTone(user, id);
            ratingsOf(id).remove(user);
            return ratingAnswer(user, id);
        } else if (action.equals("favorite") && (method.equals("POST") || method.equals("DELETE"))) {
            return favourite(user, id, p.get("ffid"), method.equals("POST"));
        }
        throw new HttpError(404, "Unknown tone action " + method + " " + action);
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Map<String, String> p) throws HttpError {
        checkApiKey(p);
        User user = users.get(key(required(p, "username")));
        if (user == null || !user.password.equals(required(p, "password"))) {
            throw new HttpError(400, "Wrong username or password");
        }
        return loginAnswer(user);
    }

    private Object createUser(Map<String, String> p) throws HttpError {
        checkApiKey(p);
        String username = required(p, "username").trim();
        String password = required(p, "password");
        String email = required(p, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new HttpError(400, "Invalid email address");
        }
        if (users.containsKey(key(username))) {
            throw new HttpError(409, "Username already taken");
        }
        addUser(username, password, email);
        User user = users.get(key(username));
        user.optIn = "yes".equals(p.get("opt_in"));
        return loginAnswer(user);
    }

    private Object loginAnswer(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, key(user.username));
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("username", user.username);
        answer.put("token", token);
        answer.put("email", user.email);
        return answer;
    }

    private Object resetPassword(Map<String, String> p) throws HttpError {
        checkApiKey(p);
        User user = users.get(key(required(p, "username")));
        if (user == null || !user.email.equalsIgnoreCase(required(p, "email").trim())) {
            throw new HttpError(404, "No account with this username and email");
        }
        user.resetRequests++;
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("username", user.username);
        answer.put("email", user.email);
        answer.put("message", "Password reset instructions were sent to " + user.email);
        return answer;
    }

    private Object content(Map<String, String> p) throws HttpError {
        checkApiKey(p);
        String refKey = required(p, "ref_key");
        InputStream in = refKey.matches("[a-z0-9_]+")
                ? CloudServer.class.getResourceAsStream("content/" + refKey + ".txt") : null;
        if (in == null) {
            throw new HttpError(404, "No content under " + refKey);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("ref_key", refKey);
        try {
            answer.put("body", new String(readAll(in), UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private void checkApiKey(Map<String, String> p) throws HttpError {
        if (!apiKeys.contains(p.get("api_key"))) {
            throw new HttpError(403, "Invalid API key");
        }
    }

    /** The lower-cased username the token belongs to. */
    private String user(Map<String, String> p) throws HttpError {
        String user = tokens.get(p.get("token"));
        if (user == null) {
            throw new HttpError(401, "Invalid token");
        }
        return user;
    }

    // ---------------------------------------------------------------- tones

    private Object upload(Map<String, String> p) throws HttpError {
        String user = user(p);
        StoredTone tone = storeNewTone(user, toneData(p), "1".equals(p.get("publish")));
        return uploadAnswer(tone);
    }

    private StoredTone storeNewTone(String owner, byte[] data, boolean isPublic) throws HttpError {
        StoredTone tone = new StoredTone();
        tone.id = nextToneId++;
        tone.owner = owner;
        tone.revision = 1;
        tone.isPublic = isPublic;
        readPreset(tone, data);
        tones.put(tone.id, tone);
        return tone;
    }

    private Object update(String user, long id, Map<String, String> p) throws HttpError {
        StoredTone tone = ownTone(user, id);
        readPreset(tone, toneData(p));
        tone.revision++;
        return uploadAnswer(tone);
    }

    private Object uploadAnswer(StoredTone tone) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("id", tone.id);
        answer.put("revision", tone.revision);
        answer.put("name", tone.meta.get("name"));
        answer.put("public", tone.isPublic);
        answer.put("modified", tone.modified);
        return answer;
    }

    private Object delete(String user, long id) throws HttpError {
        ownTone(user, id);
        tones.remove(id);
        ratings.remove(id);
        for (Map<Long, String> userFavourites : favourites.values()) {
            userFavourites.remove(id);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("id", id);
        answer.put("deleted", true);
        return answer;
    }

    private Object share(String user, long id) throws HttpError {
        StoredTone tone = visibleTone(user, id);
        tone.shared = true;
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("id", id);
        answer.put("link", String.format(Locale.US, config.get("share_link").getAsString(), id));
        return answer;
    }

    private Object rate(String user, long id, String rating) throws HttpError {
        visibleTone(user, id);
        int stars;
        try {
            stars = Integer.parseInt(rating);
        } catch (NumberFormatException e) {
            stars = 0;
        }
        if (stars < 1 || stars > 5) {
            throw new HttpError(400, "A rating is 1 to 5 stars");
        }
        ratingsOf(id).put(user, stars);
        return ratingAnswer(user, id);
    }

    private Object ratingAnswer(String user, long id) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("id", id);
        answer.put("rating", averageRating(id));
        answer.put("user_rating", userRating(user, id));
        answer.put("votes", ratingsOf(id).size());
        return answer;
    }

    private Object favourite(String user, long id, String ffid, boolean add) throws HttpError {
        visibleTone(user, id);
        Map<Long, String> userFavourites = favouritesOf(user);
        if (add) {
            userFavourites.put(id, ffid != null ? ffid : "");
        } else {
            userFavourites.remove(id);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("id", id);
        answer.put("favorite", add);
        answer.put("ffid", ffid);
        return answer;
    }

    /** Public tones and the caller's own whose name or author contains the search text. */
    private Object search(Map<String, String> p) throws HttpError {
        String user = user(p);
        String text = p.get("search") != null ? p.get("search").trim().toLowerCase(Locale.US) : "";
        List<StoredTone> found = new ArrayList<StoredTone>();
        for (StoredTone tone : tones.values()) {
            if (listed(user, tone, p) && (tone.meta.get("name").toLowerCase(Locale.US).contains(text)
                    || tone.meta.get("author").toLowerCase(Locale.US).contains(text))) {
                found.add(tone);
            }
        }
        Collections.sort(found, byRatingThenNewest());
        return tonesAnswer(user, found);
    }

    /**
     * Visible tones scored by what matches the song: the song title counts 4, the artist (the
     * tone's band) 2, the genre (the tone's style) 1; best score first.
     */
    private Object tonesForSong(Map<String, String> p) throws HttpError {
        String user = user(p);
        final Map<StoredTone, Integer> scores = new HashMap<StoredTone, Integer>();
        for (StoredTone tone : tones.values()) {
            if (listed(user, tone, p)) {
                int score = (same(p.get("song"), tone.meta.get("song")) ? 4 : 0)
                        + (same(p.get("artist"), tone.meta.get("band")) ? 2 : 0)
                        + (same(p.get("genre"), tone.meta.get("style")) ? 1 : 0);
                if (score > 0) {
                    scores.put(tone, score);
                }
            }
        }
        List<StoredTone> found = new ArrayList<StoredTone>(scores.keySet());
        final Comparator<StoredTone> tieBreak = byRatingThenNewest();
        Collections.sort(found, new Comparator<StoredTone>() {
            @Override
            public int compare(StoredTone a, StoredTone b) {
                int byScore = scores.get(b).compareTo(scores.get(a));
                return byScore != 0 ? byScore : tieBreak.compare(a, b);
            }
        });
        return tonesAnswer(user, found);
    }

    /** Searches list public tones and the caller's own that fit the device asked for. */
    private boolean listed(String user, StoredTone tone, Map<String, String> p) throws HttpError {
        return (tone.isPublic || tone.owner.equals(user)) && fitsDevice(tone, p.get("device_midi_id"), p);
    }

    private Object tonesAnswer(String user, List<StoredTone> found) {
        List<Object> list = new ArrayList<Object>();
        for (StoredTone tone : found) {
            list.add(toneJson(user, tone, false));
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("tones", list);
        answer.put("total", found.size());
        return answer;
    }

    /**
     * The caller's own tones, or with favorites=1 the caller's favourites, oldest first, the first
     * "records" of them, each with its preset data.
     */
    private Object myTones(Map<String, String> p) throws HttpError {
        String user = user(p);
        boolean onlyFavourites = "1".equals(p.get("favorites"));
        int records = p.get("records") != null ? (int) number(p.get("records")) : DEFAULT_RECORDS;
        List<Object> list = new ArrayList<Object>();
        int total = 0;
        for (StoredTone tone : tones.values()) {
            boolean listed = onlyFavourites ? favouritesOf(user).containsKey(tone.id) : tone.owner.equals(user);
            if (listed && fitsDevice(tone, p.get("midi_id"), p)) {
                if (total < records) {
                    list.add(toneJson(user, tone, true));
                }
                total++;
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("tones", list);
        data.put("total", total);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("data", data);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("result", result);
        return answer;
    }

    private Map<String, Object> toneJson(String user, StoredTone tone, boolean withData) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", tone.id);
        json.put("name", tone.meta.get("name"));
        json.put("author", tone.meta.get("author"));
        json.put("song", tone.meta.get("song"));
        json.put("band", tone.meta.get("band"));
        json.put("style", tone.meta.get("style"));
        json.put("sub_style", tone.meta.get("subStyle"));
        json.put("notes", tone.meta.get("notes"));
        json.put("guitarist", tone.meta.get("guitarist"));
        json.put("rating", averageRating(tone.id));
        json.put("user_rating", userRating(user, tone.id));
        json.put("hd", tone.hd);
        json.put("device_midi_id", tone.deviceMidiId);
        json.put("revision", tone.revision);
        json.put("favorite", favouritesOf(user).containsKey(tone.id));
        json.put("public", tone.isPublic);
        json.put("modified", tone.modified);
        if (withData) {
            json.put("data", new String(tone.data, UTF_8));
        }
        return json;
    }

    /**
     * With compatible=yes a tone fits every device of its product family (all but the low byte
     * of the midi id), otherwise only its own device. No device asked, or a tone without one,
     * fits.
     */
    private boolean fitsDevice(StoredTone tone, String midiId, Map<String, String> p) throws HttpError {
        if (midiId == null || midiId.length() == 0 || tone.deviceMidiId == 0) {
            return true;
        }
        long device = number(midiId);
        if (device == 0) {
            return true;
        }
        if ("yes".equals(p.get("compatible"))) {
            return (device & ~0xFFL) == (tone.deviceMidiId & ~0xFFL);
        }
        return device == tone.deviceMidiId;
    }

    private StoredTone ownTone(String user, long id) throws HttpError {
        StoredTone tone = tones.get(id);
        if (tone == null || !tone.owner.equals(user)) {
            throw new HttpError(404, "No tone " + id + " of yours");
        }
        return tone;
    }

    /** A tone the user may see: own, public, shared by link, or among the user's favourites. */
    private StoredTone visibleTone(String user, long id) throws HttpError {
        StoredTone tone = tones.get(id);
        if (tone == null || !(tone.owner.equals(user) || tone.isPublic || tone.shared
                || favouritesOf(user).containsKey(id))) {
            throw new HttpError(404, "No tone " + id);
        }
        return tone;
    }

    private byte[] toneData(Map<String, String> p) throws HttpError {
        return required(p, "tone_data").getBytes(UTF_8);
    }

    /** Takes the preset and what the cloud lists of it: meta, device midi id, HD flag. */
    private void readPreset(StoredTone tone, byte[] data) throws HttpError {
        JsonObject preset;
        try {
            preset = new JsonParser().parse(new String(data, UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Tone data is not a preset");
        }
        JsonObject meta = preset.has("meta") && preset.get("meta").isJsonObject()
                ? preset.getAsJsonObject("meta") : new JsonObject();
        Map<String, String> values = new HashMap<String, String>();
        for (String field : new String[]{"name", "author", "song", "band", "style", "subStyle", "notes",
                "guitarist"}) {
            values.put(field, meta.has(field) && !meta.get(field).isJsonNull() ? meta.get(field).getAsString() : "");
        }
        tone.data = data;
        tone.meta = values;
        tone.deviceMidiId = preset.has("deviceMidiId") ? preset.get("deviceMidiId").getAsLong() : 0;
        tone.hd = preset.has("hd") && preset.get("hd").getAsBoolean();
        tone.modified = System.currentTimeMillis();
    }

    private Map<String, Integer> ratingsOf(long id) {
        Map<String, Integer> toneRatings = ratings.get(id);
        if (toneRatings == null) {
            toneRatings = new HashMap<String, Integer>();
            ratings.put(id, toneRatings);
        }
        return toneRatings;
    }

    private float averageRating(long id) {
        Map<String, Integer> toneRatings = ratingsOf(id);
        if (toneRatings.isEmpty()) {
            return 0f;
        }
        int sum = 0;
        for (int stars : toneRatings.values()) {
            sum += stars;
        }
        return (float) sum / toneRatings.size();
    }

    private String userRating(String user, long id) {
        Integer stars = ratingsOf(id).get(user);
        return stars != null ? String.valueOf(stars) : "";
    }

    private Map<Long, String> favouritesOf(String user) {
        Map<Long, String> userFavourites = favourites.get(user);
        if (userFavourites == null) {
            userFavourites = new HashMap<Long, String>();
            favourites.put(user, userFavourites);
        }
        return userFavourites;
    }

    private Comparator<StoredTone> byRatingThenNewest() {
        return new Comparator<StoredTone>() {
            @Override
            public int compare(StoredTone a, StoredTone b) {
                int byRating = Float.compare(averageRating(b.id), averageRating(a.id));
                return byRating != 0 ? byRating : Long.compare(b.id, a.id);
            }
        };
    }

    // ---------------------------------------------------------------- firmware

    private Object firmwareList(Map<String, String> p, HttpExchange exchange) throws HttpError {
        user(p);
        long productId = number(required(p, "product_id"));
        String lang = p.get("lang") != null ? p.get("lang") : "en";
        String host = exchange.getRequestHeaders().getFirst("Host");
        String imageBase = "http://" + (host != null ? host : "127.0.0.1:" + PORT) + BASE_PATH + "/firmware/images/";
        List<Object> updates = new ArrayList<Object>();
        for (JsonElement element : firmwareUpdates(productId)) {
            JsonObject update = element.getAsJsonObject();
            int version = update.get("version").getAsInt();
            JsonObject notes = update.getAsJsonObject("release_notes");
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("product_id", productId);
            json.put("version", version);
            json.put("version_name", update.get("version_name").getAsString());
            json.put("release_notes", (notes.has(lang) ? notes.get(lang) : notes.get("en")).getAsString());
            json.put("image_url", imageBase + productId + "/" + version);
            updates.add(json);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("product_id", productId);
        answer.put("updates", updates);
        return answer;
    }

    private byte[] firmwareImage(long productId, int version) throws HttpError {
        for (JsonElement element : firmwareUpdates(productId)) {
            JsonObject update = element.getAsJsonObject();
            if (update.get("version").getAsInt() == version) {
                if (update.has("image")) {
                    return Base64.getDecoder().decode(update.get("image").getAsString());
                }
                byte[] payload = new byte[update.get("payload_size").getAsInt()];
                new Random(productId * 31 + version).nextBytes(payload);
                ByteBuffer image = ByteBuffer.allocate(FIRMWARE_MAGIC.length() + 12 + payload.length + 4);
                image.put(FIRMWARE_MAGIC.getBytes(UTF_8));
                image.putInt((int) productId);
                image.putInt(version);
                image.putInt(payload.length);
                image.put(payload);
                CRC32 crc = new CRC32();
                crc.update(image.array(), 0, image.position());
                image.putInt((int) crc.getValue());
                return image.array();
            }
        }
        throw new HttpError(404, "No firmware " + version + " for product " + productId);
    }

    /**
     * The updates listed for the product, oldest first, of two with the same version the one
     * listed last; empty for an unknown product.
     */
    private List<JsonElement> firmwareUpdates(long productId) {
        Map<Integer, JsonElement> updates = new TreeMap<Integer, JsonElement>();
        for (JsonElement product : firmware.getAsJsonArray("products")) {
            if (product.getAsJsonObject().get("product_id").getAsLong() == productId) {
                for (JsonElement update : product.getAsJsonObject().getAsJsonArray("updates")) {
                    updates.put(update.getAsJsonObject().get("version").getAsInt(), update);
                }
            }
        }
        return new ArrayList<JsonElement>(updates.values());
    }

    // ---------------------------------------------------------------- helpers

    private static String key(String username) {
        return username.toLowerCase(Locale.US);
    }

    private static boolean same(String asked, String value) {
        return asked != null && asked.trim().length() > 0 && asked.trim().equalsIgnoreCase(value.trim());
    }

    private static String required(Map<String, String> p, String name) throws HttpError {
        String value = p.get(name);
        if (value == null || value.length() == 0) {
            throw new HttpError(400, "Missing " + name);
        }
        return value;
    }

    private static long number(String text) throws HttpError {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new HttpError(404, "Not a number: " + text);
        }
    }

    /** Query parameters, plus the fields of a form-encoded body. */
    private static Map<String, String> parseParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readAll(exchange.getRequestBody()), UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static JsonObject readJson(String resource) {
        InputStream in = CloudServer.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("data file standin/cloud/" + resource + " is not on the class path");
        }
        return new JsonParser().parse(new InputStreamReader(in, UTF_8)).getAsJsonObject();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
