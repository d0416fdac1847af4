/*
 * Sends every reader API request through one path: buildUrl makes the URL from getBaseUrl, the
 * relative path and the query, open sets the timeouts, and read drains the reply into an
 * HttpResponse and disconnects. get puts the caller's parameters, and by default the auth
 * parameters, into the query. post and doFileUploadRequest put the auth parameters into the query
 * and the caller's data into the body. No state is kept between calls, and the server property is
 * read on every request, so changing it takes effect on the next call.
 */
package network;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the reader API. Paths are relative to {@link #getBaseUrl()} and may come as "/x", "x",
 * "v1/x" or "a//b": repeated slashes are collapsed. With auth the query carries authToken,
 * userId, orgId, mobile=mobile and version, as the URLs the screens build by hand do. POST bodies
 * are form-urlencoded; a null parameter value is left out. A non-2xx reply is returned with its
 * status and body, never thrown.
 */
public final class ApiClient {

    /** System property naming the server, e.g. http://127.0.0.1:8080 (see README). */
    public static final String SERVER_PROPERTY = "readerapi.server";
    private static final String DEFAULT_SERVER = "https://server.example";
    /**
     * Written after "--" before each part, and with a trailing "--" after the last part, as
     * multipart form data requires.
     */
    private static final String BOUNDARY = "----readerapi-boundary";

    private ApiClient() {
    }

    /** The API root with its trailing slash: {server}/readerapi/. */
    public static String getBaseUrl() {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        // Strips every trailing slash, so a server value ending in several slashes still yields
        // exactly one slash before readerapi/.
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/readerapi/";
    }

    public static HttpResponse get(String path, Map<String, String> params) throws IOException {
        // The two-argument form always adds authentication.
        return get(path, params, true);
    }

    public static HttpResponse get(String path, Map<String, String> params, boolean auth) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (params != null) {
            query.putAll(params);
        }
        if (auth) {
            // The auth parameters are added after the caller's, so a caller key such as userId is
            // overwritten by the signed-in value.
            query.putAll(authParams());
        }
        HttpURLConnection connection = open(buildUrl(path, query));
        connection.setRequestMethod("GET");
        return read(connection);
    }

    public static HttpResponse post(String path, Map<String, String> params) throws IOException {
        // Unlike get, the auth parameters go into the URL query and only the caller's parameters
        // go into the form body.
        HttpURLConnection connection = open(buildUrl(path, authParams()));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // A null params map encodes to an empty body.
        byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return read(connection);
    }

    /**
     * Multipart POST: each parameter as a form field, then the data as the part fileToUpload.
     */
    public static HttpResponse doFileUploadRequest(String path, Map<String, String> params, byte[] data,
                                                   String fileName, String mime) throws IOException {
        HttpURLConnection connection = open(buildUrl(path, authParams()));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        try (OutputStream out = connection.getOutputStream()) {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Fields with null values are skipped, the same rule encode applies.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            // The file part comes after all fields and falls back to application/octet-stream when
            // mime is null; null data sends an empty file.
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + (mime == null ? "application/octet-stream" : mime)
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data == null ? new byte[0] : data);
            // The closing boundary ends with "--", which marks the end of the whole form.
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** Opens a URL the caller built, following redirects. */
    public static InputStream openStream(URL url) throws IOException {
        // Unlike open, this sets no timeouts and adds no auth query; the caller owns the returned
        // stream and must close it.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(true);
        return connection.getInputStream();
    }

    /**
     * The session token is the auth token of the login; an empty one is copied from it, with no
     * server call.
     */
    public static void fetchSessionToken() throws JSONException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Only an empty session token is replaced, so an existing one is kept.
        if (app.getSessionToken().isEmpty()) {
            app.setSessionToken(app.getAuthToken());
        }
    }

    private static Map<String, String> authParams() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        Map<String, String> auth = new LinkedHashMap<>();
        auth.put("authToken", app.getAuthToken());
        auth.put("userId", app.getUserId());
        auth.put("orgId", app.getOrgId());
        // The values are read from ApplicationLevel on every request, so a new login applies to
        // the next call; a null among them is dropped by encode rather than sent.
        auth.put("mobile", "mobile");
        auth.put("version", app.getAppVersion());
        return auth;
    }

    private static URL buildUrl(String path, Map<String, String> query) throws IOException {
        // Each run of slashes becomes one and a leading slash is dropped, so "/user//getById"
        // becomes user/getById under the base URL.
        String relative = path.replaceAll("/{2,}", "/");
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        String url = getBaseUrl() + relative;
        String encoded = encode(query);
        if (!encoded.isEmpty()) {
            // A path that already carries a query gets the new parameters after "&": "sales?x=1"
            // with days=7days becomes sales?x=1&days=7days.
            url += (url.contains("?") ? "&" : "?") + encoded;
        }
        return new URL(url);
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value drops its key as well; keys and values are URL-encoded as UTF-8, so a
            // space becomes "+".
            if (entry.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting gives up after 15 seconds and reading after 30; either timeout reaches the
        // caller as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        return connection;
    }

    private static HttpResponse read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null;
            // the reply then has an empty body instead of throwing.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new HttpResponse(body.toString("UTF-8"), status);
        } finally {
            // Disconnecting in finally releases the connection even when reading fails.
            connection.disconnect();
        }
    }

    // ---- library and courses ----

    /**
     * The full URL of path with the auth query, for files and streams the app opens itself or
     * hands to other components (players, downloads).
     */
    public static String getAuthUrl(String path) {
        try {
            // Builds the same URL that a get with no parameters would use, auth query included.
            return buildUrl(path, authParams()).toString();
        } catch (IOException e) {
            // Falls back to the base URL plus the raw path, with no auth query and no slash
            // clean-up.
            return getBaseUrl() + path;
        }
    }
}
