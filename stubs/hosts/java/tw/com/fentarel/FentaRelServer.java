// Stand-in for the translation service's REST API (the RestfulApi paths under /API/v2/), which can't be
// had here: an HTTP server on 127.0.0.1 (a free port) answering in the ApiResponse shape. Users, rent
// cards and translators come from fentarel_service.json beside this file; login takes its password from
// the form body; a token is issued at login and checked on later calls; calls get ids from Call/NewOne, Call/SetOne records rate, end and duration, and
// GPS points are kept.
package tw.com.fentarel;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FentaRelServer implements AutoCloseable {

    static final String DATA_FILE = "stubs/hosts/java/tw/com/fentarel/fentarel_service.json";

    private static class Data {
        List<Map<String, Object>> users;
        Map<String, Map<String, Object>> rentCards;
        List<Map<String, Object>> translators;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final HttpServer server;
    private final Map<String, String> userIdByToken = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> calls = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> gpsPoints = new ConcurrentHashMap<>();
    private volatile int httpStatus = 200;

    public FentaRelServer() throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/API/v2/", this::handle);
        server.start();
    }

    /** The base URL to give FentaRel.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/API/v2/";
    }

    /** Calls made, by call id: caller, callee, gps, type, and rate / endtime / duration once set. */
    public Map<String, Map<String, String>> calls() {
        return calls;
    }

    /** GPS points sent, by member id. */
    public List<Map<String, String>> gpsPoints(String memberId) {
        return gpsPoints.getOrDefault(memberId, new ArrayList<>());
    }

    /** A failing service: every later request is answered with this HTTP status and no ApiResponse. */
    public void failWith(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The query and body are read before this check, so a failing server still drains each
        // request before refusing it.
        if (httpStatus != 200) {
            exchange.sendResponseHeaders(httpStatus, -1);
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/API/v2/".length());
        Map<String, Object> reply;
        switch (path) {
            case "Member/memberLogin": reply = login(q, form); break;
            case "Translator/QueryByList": reply = translators(q); break;
            case "Call/GetToken": reply = tokenAndSession(q); break;
            case "Call/NewOne": reply = newCall(q); break;
            case "Call/SetOne": reply = setCall(q); break;
            case "Map/NewGPS": reply = newGps(q); break;
            default: reply = failure("404", "no such API: " + path);
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Refusals such as 401 or 403 travel inside the JSON status with HTTP 200; only failWith
        // makes the HTTP status itself fail.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> login(Map<String, String> q, Map<String, String> form) {
        for (Map<String, Object> user : data.users) {
            if (user.get("Login").equals(q.get("login")) && user.get("Password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                userIdByToken.put(token, (String) user.get("Id"));
                Map<String, Object> member = new HashMap<>(user);
                member.remove("Login");
                member.remove("Password");
                member.put("Token", token);
                // Results as an index-keyed object, the rent card beside the user.
                Map<String, Object> results = new LinkedHashMap<>();
                results.put("0", member);
                if (user.get("RentCardId") != null) {
                    results.put("RentCard", data.rentCards.get(user.get("RentCardId")));
                }
                return success(1, results);
            }
        }
        return failure("401", "wrong login or password");
    }

    private Map<String, Object> translators(Map<String, String> q) {
        if (!signedIn(q, "tkx")) return failure("403", "not signed in");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> translator : data.translators) {
            // Translators match when their Languages list holds exactly the lang value; only Id
            // and Status are sent back.
            if (((List<?>) translator.get("Languages")).contains(q.get("lang"))) {
                Map<String, Object> item = new HashMap<>();
                item.put("Id", translator.get("Id"));
                item.put("Status", translator.get("Status"));
                list.add(item);
            }
        }
        return success(list.size(), list);
    }

    private Map<String, Object> tokenAndSession(Map<String, String> q) {
        if (!signedIn(q, "tkx")) return failure("403", "not signed in");
        if (translator(q.get("callee")) == null) return failure("404", "no such translator");
        Map<String, Object> item = new HashMap<>();
        // The Session and Token made here are random, and no later call here checks them.
        item.put("Session", "session-" + q.get("callee") + "-" + UUID.randomUUID());
        item.put("Token", UUID.randomUUID().toString());
        return success(1, single(item));
    }

    private Map<String, Object> newCall(Map<String, String> q) {
        if (!signedIn(q, "tkx") || !q.get("i").equals(q.get("caller"))) return failure("403", "not signed in");
        if (translator(q.get("callee")) == null) return failure("404", "no such translator");
        // Ids count up from 1 in call order, the first NewOne getting "1" and the second "2", and
        // no call is removed here.
        String id = String.valueOf(calls.size() + 1);
        Map<String, String> call = new ConcurrentHashMap<>();
        for (String key : new String[]{"caller", "callee", "gps", "type"}) {
            call.put(key, q.get(key));
        }
        calls.put(id, call);
        Map<String, Object> item = new HashMap<>();
        item.put("Id", id);
        return success(1, single(item));
    }

    private Map<String, Object> setCall(Map<String, String> q) {
        if (!signedIn(q, "tkx")) return failure("403", "not signed in");
        Map<String, String> call = calls.get(String.valueOf(q.get("id")));
        if (call == null || !call.get("caller").equals(q.get("i"))) return failure("404", "no such call");
        for (String key : new String[]{"rate", "endtime", "duration"}) {
            if (q.containsKey(key)) call.put(key, q.get(key));
        }
        return success(1, single(new HashMap<String, Object>(call)));
    }

    private Map<String, Object> newGps(Map<String, String> q) {
        if (!signedIn(q, "tkx") || !q.get("i").equals(q.get("id"))) return failure("403", "not signed in");
        Map<String, String> point = new HashMap<>();
        for (String key : new String[]{"gps", "speed", "bear", "height"}) {
            point.put(key, q.get(key));
        }
        gpsPoints.computeIfAbsent(q.get("id"), k -> new ArrayList<>()).add(point);
        return success(1, single(new HashMap<String, Object>(point)));
    }

    private boolean signedIn(Map<String, String> q, String tokenName) {
        String token = q.get(tokenName);
        return token != null && q.get("i") != null && q.get("i").equals(userIdByToken.get(token));
    }

    private Map<String, Object> translator(String id) {
        for (Map<String, Object> translator : data.translators) {
            if (translator.get("Id").equals(id)) return translator;
        }
        return null;
    }

    private static List<Object> single(Object item) {
        List<Object> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Map<String, Object> success(int records, Object results) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "200");
        reply.put("records", records);
        reply.put("results", results);
        return reply;
    }

    private static Map<String, Object> failure(String status, String message) {
        Map<String, Object> results = new HashMap<>();
        results.put("message", message);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("records", 0);
        reply.put("results", results);
        return reply;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
