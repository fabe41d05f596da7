// Stand-in for the app's cloud service, which can't be had here: a small HTTP server on 127.0.0.1
// at a free port that keeps what NetworkManager sends it and answers from that. It knows the
// accounts a run gives it, signs them in at /api/login, stores joined_experiment on a user, and
// stores each user's feedback and readings uploads in the order they came.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Paths, all under /api/ and all with JSON bodies:
 * POST /api/login {"email","password"} answers {"id": n}, or 401 for a wrong password or email;
 * PUT /api/users/{id} {"joined_experiment": t} stores t on the user and answers the user;
 * POST /api/users/{id}/feedback and POST /api/users/{id}/readings take a JSON array and add its
 * objects to that user's list, answering {"stored": count}. An unknown user gets 404.
 */
public class CloudServer {

    private static final Pattern USER_PATH = Pattern.compile("/api/users/(-?\\d+)(/feedback|/readings)?");

    private final HttpServer server;
    /** Each user's record: email, password, id, joined_experiment, feedback, readings. */
    private final Map<Integer, JSONObject> users = new HashMap<>();

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static CloudServer start() throws IOException {
        CloudServer cloud = new CloudServer();
        cloud.server.start();
        return cloud;
    }

    /** Starts a server that knows the accounts of a JSON file: [{"email","password","id"}, ...]. */
    public static CloudServer start(File accounts) throws IOException, JSONException {
        CloudServer cloud = start();
        JSONArray list = new JSONArray(new String(Files.readAllBytes(accounts.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            cloud.addAccount(account.getString("email"), account.getString("password"), account.getInt("id"));
        }
        return cloud;
    }

    public synchronized void addAccount(String email, String password, int id) throws JSONException {
        users.put(id, new JSONObject().put("id", id).put("email", email).put("password", password)
                .put("feedback", new JSONArray()).put("readings", new JSONArray()));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A copy of what the server holds for the user, or null for an unknown id. */
    public synchronized JSONObject user(int id) throws JSONException {
        JSONObject user = users.get(id);
        return user == null ? null : new JSONObject(user.toString());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            String body = read(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher userPath = USER_PATH.matcher(path);
            synchronized (this) {
                if (path.equals("/api/login") && method.equals("POST")) {
                    answer = login(new JSONObject(body));
                    status = answer == null ? 401 : 200;
                } else if (userPath.matches() && users.containsKey(Integer.parseInt(userPath.group(1)))) {
                    JSONObject user = users.get(Integer.parseInt(userPath.group(1)));
                    String list = userPath.group(2);
                    if (list == null && method.equals("PUT")) {
                        user.put("joined_experiment", new JSONObject(body).get("joined_experiment"));
                        answer = withoutPassword(user);
                        status = 200;
                    } else if (list != null && method.equals("POST")) {
                        answer = new JSONObject().put("stored", store(user.getJSONArray(list.substring(1)), new JSONArray(body)));
                        status = 200;
                    } else {
                        answer = null;
                        status = 405;
                    }
                } else {
                    answer = null;
                    status = 404;
                }
            }
        } catch (JSONException | NumberFormatException e) {
            answer = null;
            status = 400;
        }
        byte[] bytes = (answer != null ? answer.toString() : "{\"error\":" + JSONObject.quote(statusText(status)) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"id": n} for the account with that email and password, else null. */
    private JSONObject login(JSONObject credentials) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(credentials.getString("email"))
                    && user.getString("password").equals(credentials.getString("password"))) {
                return new JSONObject().put("id", user.getInt("id"));
            }
        }
        return null;
    }

    private static int store(JSONArray kept, JSONArray sent) throws JSONException {
        for (int i = 0; i < sent.length(); i++) {
            kept.put(sent.getJSONObject(i));
        }
        return sent.length();
    }

    private static JSONObject withoutPassword(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy;
    }

    private static String statusText(int status) {
        switch (status) {
            case 400: return "bad request";
            case 401: return "wrong email or password";
            case 404: return "not found";
            default: return "method not allowed";
        }
    }

    private static String read(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}
