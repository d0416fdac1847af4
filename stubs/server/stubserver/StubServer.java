package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (the reader API), which cannot be had here. A small HTTP
 * server on loopback that keeps an in-memory store seeded from the JSON files in stubs/data and
 * answers the endpoints the app calls from it: it checks passwords and tokens, stores what is
 * posted and computes each answer from the store and the request.
 * <p>
 * {@link #start()} binds a free port and points the app at it through the system property
 * readerapi.server. Paths are taken after /readerapi/ with repeated slashes collapsed. A request
 * whose token does not match gets 401 with the body the app tests for.
 */
public class StubServer {

    public static final String AUTH_MISMATCH = "Auth token do not match";

    /** The whole store: one object per seed file's top-level key. */
    public final JSONObject data = new JSONObject();
    /** authToken -> userId of the logged-in sessions. */
    public final Map<String, String> sessions = new HashMap<>();

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
    }

    /** Starts a server with a fresh store and points the app at it. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.seed("core.json");
        CoreRoutes.register(stub);
        stub.seed("account.json");
        AccountRoutes.register(stub);
        stub.seed("store.json");
        StoreRoutes.register(stub);
        stub.seed("affiliate.json");
        AffiliateRoutes.register(stub);
        stub.seed("library.json");
        LibraryRoutes.register(stub);
        stub.seed("courses.json");
        CourseRoutes.register(stub);
        stub.seed("content.json");
        ContentRoutes.register(stub);
        stub.seed("assessments.json");
        AssessmentRoutes.register(stub);
        stub.seed("discussions.json");
        DiscussionRoutes.register(stub);
        stub.server.start();
        System.setProperty("readerapi.server", stub.getUrl());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a seed file's top-level keys to the store. */
    public void seed(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/" + name)) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (String key : JsonUtil.keys(seed)) {
                data.put(key, seed.get(key));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read seed " + name, e);
        }
    }

    /** Registers a handler for a method and a path pattern (groups are passed as Request.group). */
    public void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    /** A new session for the user; returns its token. */
    public String newSession(String userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange, this);
            response = Response.text(404, "not found");
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(request.path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    request.matcher = matcher;
                    response = route.handler.handle(request);
                    break;
                }
            }
        } catch (AuthException e) {
            response = Response.text(401, AUTH_MISMATCH);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** Thrown when a request's token does not belong to its user. */
    static final class AuthException extends Exception {
    }

    /** One request: its path after /readerapi/, query and form fields, and an uploaded file. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public byte[] file;
        public String fileName;
        Matcher matcher;
        private final StubServer stub;

        Request(HttpExchange exchange, StubServer stub) throws IOException {
            this.stub = stub;
            String rawPath = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            // A plus in a path is itself; only form fields read it as a space.
            rawPath = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
            if (rawPath.startsWith("/readerapi/")) {
                rawPath = rawPath.substring("/readerapi/".length());
            } else if (rawPath.startsWith("/")) {
                rawPath = rawPath.substring(1);
            }
            path = rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String group(int i) {
            return matcher.group(i);
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name, int defaultValue) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        /** The user whose authToken and userId this request carries; else 401. */
        public JSONObject user() throws AuthException {
            String userId = stub.sessions.get(param("authToken"));
            if (userId == null || !userId.equals(param("userId"))) {
                throw new AuthException();
            }
            return JsonUtil.findById(stub.data.optJSONArray("users"), userId);
        }

        private void parseForm(String text) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
            }
        }

        /** Fields become params; the part with a filename becomes the file. */
        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headerStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headerStart);
                if (next < 0 || headerStart >= body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                int contentEnd = next - 2;
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (filename.find()) {
                    file = content;
                    fileName = filename.group(1);
                } else if (name.find()) {
                    params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** One answer: status, body and content type. */
    public static final class Response {
        final int status;
        final byte[] body;
        final String contentType;

        private Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Response json(Object json) {
            return json(200, json);
        }

        public static Response json(int status, Object json) {
            return new Response(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Response text(int status, String text) {
            return new Response(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        public static Response bytes(byte[] body, String contentType) {
            return new Response(200, body, contentType);
        }
    }
}
