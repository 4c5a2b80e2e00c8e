/*
 * STAND-IN: a plain replacement for the parents' server, which can't be had here. It keeps every
 * device in memory and answers the JSON calls of the child app (/device/...) and, so that a person
 * or a test can play the parents' app, a few parent calls (/parent/...). Start it on its own with
 *   mvn -q test-compile exec:java -Dexec.mainClass=stand.ParentServer -Dexec.classpathScope=test
 * It listens on 127.0.0.1:8787, the address of the app's api_base_url setting.
 */
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParentServer {
    public static final int PORT = 8787;
    private static final long PAIR_CODE_TTL_MS = 10 * 60 * 1000L;
    /** Fields that the parents' call may set on a device. */
    private static final String[] PARENT_FIELDS = {"locked", "bonus_minutes", "grant_id", "grant_minutes",
            "policy", "update", "temp_password", "temp_minutes", "questions"};

    private final HttpServer http;
    private final Map<String, JSONObject> byToken = new HashMap<>();
    private final Map<String, JSONObject> byId = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int grants;

    private ParentServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static ParentServer start(int port) throws IOException {
        ParentServer s = new ParentServer(port);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in parents' server on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.startsWith("POST /device/register")) {
                out = register();
            } else if (route.startsWith("POST /parent/") || route.startsWith("GET /parent/")) {
                out = parent(route, in, ex.getRequestURI().getRawQuery());
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                JSONObject d = auth == null ? null : byToken.get(auth.replaceFirst("^Bearer ", ""));
                out = d == null ? error(401, "设备令牌无效") : device(route, d, in);
            }
        } catch (JSONException e) {
            out = error(400, "请求格式错误");
        }
        if (out.has("code")) status = out.optInt("code");
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject error(int code, String msg) {
        return new JSONObject(Map.of("code", code, "msg", msg));
    }

    private String newPairCode(JSONObject d) throws JSONException {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (findByCode(code) != null);
        d.put("pair_code", code).put("pair_code_at", System.currentTimeMillis());
        return code;
    }

    private JSONObject findByCode(String code) {
        for (JSONObject d : byId.values()) {
            if (code.equals(d.optString("pair_code"))) return d;
        }
        return null;
    }

    private JSONObject register() throws JSONException {
        String id = "dev-" + (byId.size() + 1);
        String token = UUID.randomUUID().toString();
        JSONObject d = new JSONObject().put("device_id", id).put("bound", false).put("locked", false)
                .put("used_minutes", 0).put("bonus_minutes", 0)
                .put("apps", new JSONArray()).put("quiz", new JSONArray()).put("time_requests", new JSONArray());
        String code = newPairCode(d);
        byId.put(id, d);
        byToken.put(token, d);
        return new JSONObject().put("device_id", id).put("device_token", token).put("pair_code", code);
    }

    private JSONObject device(String route, JSONObject d, JSONObject in) throws JSONException {
        switch (route) {
            case "POST /device/pair_code":
                return new JSONObject().put("pair_code", newPairCode(d));
            case "GET /device/state": {
                d.put("last_seen", System.currentTimeMillis());
                JSONObject dev = new JSONObject();
                for (String k : new String[]{"bound", "locked", "used_minutes", "bonus_minutes", "grant_id",
                        "grant_minutes", "last_seen"}) {
                    if (d.has(k)) dev.put(k, d.get(k));
                }
                JSONObject out = new JSONObject().put("device", dev);
                if (d.optBoolean("bound")) {
                    out.putOpt("policy", d.optJSONObject("policy")).putOpt("questions", d.optJSONArray("questions"));
                } else {
                    out.put("pair_code", d.optString("pair_code"));
                }
                return out.putOpt("update", d.optJSONObject("update"));
            }
            case "POST /device/apps":
                d.put("apps", in.optJSONArray("apps") == null ? new JSONArray() : in.optJSONArray("apps"));
                return new JSONObject();
            case "POST /device/quiz":
                d.getJSONArray("quiz").put(in.put("at", System.currentTimeMillis()));
                return new JSONObject();
            case "POST /device/time_request":
                d.getJSONArray("time_requests").put(in.put("at", System.currentTimeMillis()));
                return new JSONObject();
            case "POST /device/temp_password": {
                String expected = d.optString("temp_password");
                if (expected.isEmpty() || !expected.equals(in.optString("password"))) return error(403, "密码错误");
                // A password gives one grant: it is used up here.
                d.remove("temp_password");
                String grant = "pw-" + (++grants);
                int minutes = d.optInt("temp_minutes", 30);
                d.put("grant_id", grant).put("grant_minutes", minutes);
                return new JSONObject().put("grant_id", grant).put("grant_minutes", minutes);
            }
            default:
                return error(404, "没有这个接口");
        }
    }

    private JSONObject parent(String route, JSONObject in, String query) throws JSONException {
        if (route.equals("POST /parent/bind")) {
            JSONObject d = findByCode(in.optString("pair_code", "-"));
            if (d == null || d.optBoolean("bound")
                    || System.currentTimeMillis() - d.optLong("pair_code_at") > PAIR_CODE_TTL_MS) {
                return error(404, "配对码无效或已过期");
            }
            d.put("bound", true).remove("pair_code");
            d.remove("pair_code_at");
            return new JSONObject().put("device_id", d.getString("device_id"));
        }
        String id = in.optString("device_id");
        if (query != null && query.startsWith("device_id=")) {
            id = URLDecoder.decode(query.substring("device_id=".length()), StandardCharsets.UTF_8);
        }
        JSONObject d = byId.get(id);
        if (d == null) return error(404, "设备不存在");
        if (route.equals("POST /parent/device")) {
            for (String k : PARENT_FIELDS) {
                if (in.has(k)) d.put(k, in.get(k));
            }
            if (in.has("bound") && !in.optBoolean("bound") && d.optBoolean("bound")) {
                d.put("bound", false);
                newPairCode(d);
            }
        } else if (!route.equals("GET /parent/device")) {
            return error(404, "没有这个接口");
        }
        return new JSONObject(d.toString());
    }
}
