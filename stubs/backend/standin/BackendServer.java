// Stand-in for the app's backend at https://api.backend.example (the real server can't be had here).
// A small HTTPS server on the JDK's com.sun.net.httpserver with a self-made certificate
// (keystore.p12 beside this file; truststore.p12 trusts it). Runs and tests point the app's host at
// it with -Djdk.net.hosts.file=stubs/backend/standin/hosts and
// -Djavax.net.ssl.trustStore=stubs/backend/standin/truststore.p12 (password "standin").
// It serves the walk catalogue, chapter content, achievements, remote config and storage files from data/, keeps
// each user's synced data, free-chapter count and feedback in memory, and answers every purchase or
// subscription validation unpaid. The user is read from the ID token, which the Firebase Auth
// stand-in makes as "idtoken-" + uid.
package backend.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    static final char[] PASSWORD = "standin".toCharArray();
    // Properties are shared by every class loader of the JVM (Robolectric loads this class once per
    // sandbox), so the server bound to the port is found and stopped from any of them.
    static final String RUNNING_KEY = "backend.standin.stop";

    private static BackendServer current;

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final HttpsServer server;
    private final List<Map<String, Object>> walks;
    private final Map<String, List<Map<String, Object>>> chapters;
    private final Map<String, Object> achievements;
    private final Map<String, User> users = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();

    /** What the server keeps for one user. */
    static final class User {
        boolean synced;
        int freeChapters;
        int distance;
        final Map<String, Object> completedAchievements = new TreeMap<>();
        final Map<String, TreeSet<Integer>> ownedChapters = new TreeMap<>();
        final TreeSet<String> finished = new TreeSet<>();            // "walk", "walk/chapter", "walk/chapter/waypoint"
        final Map<String, Double> waypointProgress = new HashMap<>(); // "walk/chapter/waypoint" -> steps
    }

    /** Starts the server from stubs/backend/standin (or -Dbackend.standin.dir) on port 443. */
    public static synchronized BackendServer start() throws IOException {
        return start(new File(System.getProperty("backend.standin.dir", "stubs/backend/standin")), 443);
    }

    public static synchronized BackendServer start(File dir, int port) throws IOException {
        if (current != null) {
            return current;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        current = new BackendServer(dir, port);
        System.getProperties().put(RUNNING_KEY, (Runnable) current::stop);
        return current;
    }

    private BackendServer(File dir, int port) throws IOException {
        dataDir = new File(dir, "data");
        walks = mapper.readValue(new File(dataDir, "walks.json"), List.class);
        chapters = mapper.readValue(new File(dataDir, "chapters.json"), Map.class);
        achievements = mapper.readValue(new File(dataDir, "achievements.json"), LinkedHashMap.class);
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            // TLS from the first provider that offers it (Conscrypt under Robolectric, else the JDK's).
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        if (current == this) {
            current = null;
        }
        if (System.getProperties().get(RUNNING_KEY) != null) {
            System.getProperties().remove(RUNNING_KEY);
        }
    }

    /** For tests: the number of free chapters ("adventuring gear") the user holds. */
    public synchronized void setFreeChapters(String uid, int count) {
        user(uid).freeChapters = count;
    }

    public synchronized int getFreeChapters(String uid) {
        return user(uid).freeChapters;
    }

    /** Feedback received so far, each as "uid: text". */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    private User user(String uid) {
        return users.computeIfAbsent(uid, k -> new User());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "text/plain; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/storage/")) {
                File file = new File(dataDir, "storage/" + path.substring("/storage/".length())).getCanonicalFile();
                if (!file.getPath().startsWith(new File(dataDir, "storage").getCanonicalPath() + File.separator) || !file.isFile()) {
                    throw new Reply(404, "not found");
                }
                body = Files.readAllBytes(file.toPath());
                type = file.getName().endsWith(".png") ? "image/png" : "audio/wav";
            } else {
                Object reply = route(path.substring(1), q);
                if (reply instanceof String) {
                    body = ((String) reply).getBytes(StandardCharsets.UTF_8);
                } else {
                    body = mapper.writeValueAsBytes(reply);
                    type = "application/json";
                }
            }
        } catch (Reply r) {
            status = r.status;
            body = r.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object route(String endpoint, Map<String, String> q) throws Exception {
        if (endpoint.equals("ping")) {
            return "ok";
        }
        if (endpoint.equals("remoteConfig")) {
            // The project's remote config (key -> value), the same for every app instance.
            return mapper.readValue(new File(dataDir, "remoteConfig.json"), Map.class);
        }
        String uid = userOf(q);
        switch (endpoint) {
            case "getWalksv2":
                return walks;
            case "getAchievements":
                return achievements;
            case "sendFeedback":
                feedback.add(uid + ": " + required(q, "feedback"));
                return "received";
            case "validateChapter":
            case "validateAGPurchasev2":
            case "validateSubscriptionv2":
                // No purchase is ever recorded here, so every validation answers unpaid.
                throw new Reply(402, "unpaid");
            case "syncUserData":
                return sync(uid, q);
            case "getChapter":
                return firstChapter(uid, required(q, "walkID"));
            case "syncChapters":
                return ownedChapters(uid, required(q, "chapters"));
            case "claimChapter":
                return claim(uid, q);
            default:
                throw new Reply(404, "no such endpoint");
        }
    }

    /** The uid from the ID token; a "Uid" parameter must name the same user. */
    private static String userOf(Map<String, String> q) throws Reply {
        String token = q.get("password");
        if (token == null || !token.startsWith("idtoken-") || token.length() == "idtoken-".length()) {
            throw new Reply(401, "not signed in");
        }
        String uid = token.substring("idtoken-".length());
        if (q.containsKey("Uid") && !q.get("Uid").equals(uid)) {
            throw new Reply(403, "token is for another user");
        }
        return uid;
    }

    private Object sync(String uid, Map<String, String> q) throws Exception {
        User user = user(uid);
        Map<String, Object> progression = mapper.readValue(required(q, "progression"), Map.class);
        for (Map.Entry<String, Object> walk : progression.entrySet()) {
            if (!(walk.getValue() instanceof Map) || chapterList(walk.getKey()) == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) walk.getValue()).entrySet()) {
                if (entry.getKey().equals("isFinished")) {
                    if (Boolean.TRUE.equals(entry.getValue())) {
                        user.finished.add(walk.getKey());
                    }
                    continue;
                }
                for (Object item : (List<Object>) entry.getValue()) {
                    String chapterKey = walk.getKey() + "/" + Integer.parseInt(entry.getKey());
                    user.finished.add(item.equals("isFinished") ? chapterKey : chapterKey + "/" + ((Number) item).intValue());
                }
            }
        }
        for (String json : (List<String>) mapper.readValue(required(q, "unsyncedProgress"), List.class)) {
            Map<String, Object> waypoint = mapper.readValue(json, Map.class);
            String walkId = (String) waypoint.get("walkID");
            if (chapterList(walkId) == null) {
                continue;
            }
            String key = walkId + "/" + ((Number) waypoint.get("chapterNumber")).intValue() + "/" + ((Number) waypoint.get("waypointNumber")).intValue();
            user.waypointProgress.merge(key, ((Number) waypoint.get("progress")).doubleValue(), Math::max);
            if (Boolean.TRUE.equals(waypoint.get("isFinished"))) {
                user.finished.add(key);
            }
        }
        user.distance = Math.max(user.distance, Integer.parseInt(required(q, "totalDistanceTravelled")));
        Map<String, Object> achieved = mapper.readValue(required(q, "completedAchievements"), Map.class);
        for (Map.Entry<String, Object> entry : achieved.entrySet()) {
            user.completedAchievements.putIfAbsent(entry.getKey(), ((Number) entry.getValue()).longValue());
        }
        addNativeChapter(user, q.get("nativeChapter"));

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Uid", uid);
        reply.put("newUser", !user.synced);
        user.synced = true;
        reply.put("allCompletedAchievements", user.completedAchievements);
        reply.put("adventuringGear", user.freeChapters);
        reply.put("totalDistanceTravelled", user.distance);
        Map<String, Object> userWalks = new LinkedHashMap<>();
        for (Map<String, Object> walk : walks) {
            String walkId = (String) walk.get("walkID");
            TreeSet<Integer> owned = user.ownedChapters.get(walkId);
            if (owned == null) {
                continue;
            }
            List<Object> chapterReplies = new ArrayList<>();
            for (int number : owned) {
                List<Object> waypointReplies = new ArrayList<>();
                for (Map<String, Object> waypoint : (List<Map<String, Object>>) chapter(walkId, number).get("waypoints")) {
                    String key = walkId + "/" + number + "/" + waypoint.get("waypointNumber");
                    Map<String, Object> waypointReply = new LinkedHashMap<>();
                    waypointReply.put("waypointNumber", waypoint.get("waypointNumber"));
                    waypointReply.put("progress", (int) Math.floor(user.waypointProgress.getOrDefault(key, 0.0)));
                    waypointReply.put("isFinished", user.finished.contains(key));
                    waypointReplies.add(waypointReply);
                }
                Map<String, Object> chapterReply = new LinkedHashMap<>();
                chapterReply.put("chapterNumber", number);
                chapterReply.put("isFinished", user.finished.contains(walkId + "/" + number));
                chapterReply.put("waypoints", waypointReplies);
                chapterReplies.add(chapterReply);
            }
            Map<String, Object> walkReply = new LinkedHashMap<>();
            for (String field : new String[]{"walkName", "walkNoOfChapters", "source", "description", "epicDistance"}) {
                walkReply.put(field, walk.get(field));
            }
            walkReply.put("isFinished", user.finished.contains(walkId));
            walkReply.put("chapters", chapterReplies);
            userWalks.put(walkId, walkReply);
        }
        reply.put("walks", userWalks);
        return reply;
    }

    /** A walk's first chapter is free: it is added to the user's chapters and sent. */
    private Object firstChapter(String uid, String walkId) throws Reply {
        Map<String, Object> chapter = chapter(walkId, 1);
        user(uid).ownedChapters.computeIfAbsent(walkId, k -> new TreeSet<>()).add(1);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Uid", uid);
        reply.put("chapterData", chapter);
        return reply;
    }

    /** The user's chapters that the app did not list as held ("{}" lists none). */
    private Object ownedChapters(String uid, String held) throws Exception {
        TreeSet<String> listed = new TreeSet<>();
        Object parsed = mapper.readValue(held, Object.class);
        if (parsed instanceof List) {
            for (Map<String, Object> chapter : (List<Map<String, Object>>) parsed) {
                listed.add(chapter.get("walkID") + "/" + ((Number) chapter.get("chapterNumber")).intValue());
            }
        }
        List<Object> missing = new ArrayList<>();
        for (Map.Entry<String, TreeSet<Integer>> walk : user(uid).ownedChapters.entrySet()) {
            for (int number : walk.getValue()) {
                if (!listed.contains(walk.getKey() + "/" + number)) {
                    Map<String, Object> chapter = new LinkedHashMap<>(chapter(walk.getKey(), number));
                    chapter.put("walkID", walk.getKey());
                    missing.add(chapter);
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Uid", uid);
        reply.put("chapters", missing);
        return reply;
    }

    /**
     * Claims a chapter: the first, and every chapter of an epic-distance walk, is free; any other
     * takes one of the user's free chapters.
     */
    private Object claim(String uid, Map<String, String> q) throws Reply {
        User user = user(uid);
        String walkId = required(q, "walkID");
        int number = Integer.parseInt(required(q, "chapterNo"));
        addNativeChapter(user, q.get("addNativeChapter"));
        Map<String, Object> chapter = chapter(walkId, number);
        TreeSet<Integer> owned = user.ownedChapters.computeIfAbsent(walkId, k -> new TreeSet<>());
        if (owned.contains(number)) {
            return "already owned";
        }
        boolean epic = walks.stream().anyMatch(w -> walkId.equals(w.get("walkID")) && Boolean.TRUE.equals(w.get("epicDistance")));
        if (number != 1 && !epic) {
            if (user.freeChapters <= 0) {
                return "no free chapters";
            }
            user.freeChapters--;
        }
        owned.add(number);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Uid", uid);
        reply.put("AGCount", user.freeChapters);
        reply.put("chapter", chapter);
        return reply;
    }

    /** "walkId:progress%name": the app already holds that walk's first chapter from its assets. */
    private void addNativeChapter(User user, String nativeChapter) {
        if (nativeChapter == null || !nativeChapter.contains(":")) {
            return;
        }
        String walkId = nativeChapter.substring(0, nativeChapter.indexOf(':'));
        if (chapterList(walkId) != null) {
            user.ownedChapters.computeIfAbsent(walkId, k -> new TreeSet<>()).add(1);
        }
    }

    private List<Map<String, Object>> chapterList(String walkId) {
        return chapters.get(walkId);
    }

    private Map<String, Object> chapter(String walkId, int number) throws Reply {
        List<Map<String, Object>> list = chapterList(walkId);
        if (list == null || number < 1 || number > list.size()) {
            throw new Reply(404, "no such chapter");
        }
        return list.get(number - 1);
    }

    private static String required(Map<String, String> q, String name) throws Reply {
        String value = q.get(name);
        if (value == null) {
            throw new Reply(400, "missing " + name);
        }
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** An answer other than 200, with its body. */
    static final class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
