package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the account area (seed: stubs/data/account.json): sign-up, phone
 * codes (OTPs), profile saves, uploads of profile files and pictures and their images, and the
 * single sign-on page. Users are those of core.json plus the seed's accountUsers; login and
 * user/getById are CoreRoutes'. Emails are stored without the organisation's "prefix-".
 */
final class AccountRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountRoutes() {
    }

    static void register(StubServer stub) {
        JSONArray accountUsers = stub.data.optJSONArray("accountUsers");
        for (int i = 0; i < accountUsers.length(); i++) {
            stub.data.optJSONArray("users").put(accountUsers.optJSONObject(i));
        }
        /* Uploaded profile files by the name given back, and profile pictures by user id. */
        Map<String, byte[]> files = new HashMap<>();
        Map<String, byte[]> pictures = new HashMap<>();

        stub.route("POST", "users", request -> {
            JSONObject user = new JSONObject(request.param("user"));
            String email = plainEmail(stub, request, user.optString("email"));
            if (email.isEmpty() || user.optString("fname").isEmpty()
                    || ("external".equals(user.optString("type")) && user.optString("password").isEmpty())) {
                return Response.text(400, "Name, email and password are required");
            }
            JSONArray users = stub.data.getJSONArray("users");
            if (JsonUtil.find(users, "email", email) != null) {
                return Response.text(400, "An account with this email already exists");
            }
            String userId = "u-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            user.put("_id", userId).put("email", email).put("isAffiliate", false).put("emailVerified", false)
                    .put("phoneVerified", user.optBoolean("phoneVerified", false)).put("profilePicVersion", 0)
                    .put("settings", new JSONObject().put("termsOfUseVersion", 0));
            users.put(user);
            return Response.json(new JSONObject().put("response", true).put("_id", userId));
        });

        stub.route("POST", "signup/mobile/sendotp", request -> {
            String phone = request.param("phone");
            if (!phone.matches("\\+?\\d{7,15}")) {
                return Response.json(new JSONObject().put("response", false).put("message", "Please enter a valid phone number"));
            }
            JSONObject owner = JsonUtil.find(stub.data.getJSONArray("users"), "phone", phone);
            if (owner != null && !owner.getString("_id").equals(request.param("userId"))) {
                return Response.json(new JSONObject().put("response", false)
                        .put("message", "This phone number is already registered"));
            }
            String otp = String.format("%06d", RANDOM.nextInt(1000000));
            stub.data.getJSONObject("otps").put(phone, otp);
            return Response.json(new JSONObject().put("response", true).put("otp", otp));
        });

        // A file for a profile field while signing up: no account yet, so no auth.
        stub.route("POST", "myprofile/upload/([^/]+)", request -> storeFile(files, request));

        stub.route("POST", "users/([^/]+)/uploadField", request -> {
            request.user();
            return storeFile(files, request);
        });

        stub.route("POST", "users/([^/]+)/profile", request -> {
            JSONObject user = ownUser(request);
            if (user == null) {
                return Response.text(403, "Not your profile");
            }
            JSONObject userData = new JSONObject(request.param("userData"));
            if (userData.has("fname") && userData.optString("fname").trim().isEmpty()) {
                return Response.text(400, "Please enter your name");
            }
            JSONArray users = stub.data.getJSONArray("users");
            JSONObject phoneOwner = JsonUtil.find(users, "phone", userData.optString("phone"));
            if (!userData.optString("phone").isEmpty() && phoneOwner != null && phoneOwner != user) {
                return Response.text(400, "This phone number is used by another account");
            }
            if (userData.has("email")) {
                String email = plainEmail(stub, request, userData.getString("email"));
                JSONObject emailOwner = JsonUtil.find(users, "email", email);
                if (emailOwner != null && emailOwner != user) {
                    return Response.text(400, "An account with this email already exists");
                }
                userData.put("email", email);
            }
            if (userData.optString("password").isEmpty()) {
                userData.remove("password");
            }
            userData.remove("_id");
            userData.remove("signUp");
            for (String key : JsonUtil.keys(userData)) {
                user.put(key, userData.get(key));
            }
            return Response.json(new JSONObject().put("response", true));
        });

        stub.route("POST", "users/([^/]+)/uploadpic", request -> {
            JSONObject user = ownUser(request);
            if (user == null || request.file == null) {
                return Response.text(user == null ? 403 : 400, user == null ? "Not your profile" : "No picture sent");
            }
            pictures.put(user.getString("_id"), request.file);
            user.put("profilePicVersion", user.optInt("profilePicVersion", 0) + 1);
            return Response.json(new JSONObject().put("response", true));
        });

        // The avatar (thumb) is public; the full picture and field files need the viewer's token.
        stub.route("GET", "profile/([^/]+)/(thumb|pic)", request -> {
            if (request.group(2).equals("pic")) {
                request.user();
            }
            return image(pictures.get(request.group(1)));
        });
        stub.route("GET", "profile/images/(.+)", request -> {
            request.user();
            return image(files.get(request.group(1)));
        });

        stub.route("GET", "sso/login", request -> html(ssoForm("")));
        stub.route("POST", "sso/login", request -> {
            JSONObject user = CoreRoutes.findByLogin(stub, request.param("email"));
            if (user == null || !user.optString("password").equals(request.param("password"))) {
                return html(ssoForm("<p>Incorrect email or password</p>"));
            }
            String callback = "callback?authToken=" + stub.newSession(user.getString("_id"))
                    + "&userId=" + user.getString("_id")
                    + "&email=" + URLEncoder.encode(user.getString("email"), "UTF-8");
            return html("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + callback + "\"></head>"
                    + "<body><a href=\"" + callback + "\">Continue</a></body></html>");
        });
        stub.route("GET", "sso/callback", request -> html("<html><body><p>Signed in.</p></body></html>"));
    }

    /** The email without the requesting organisation's "prefix-", as the store keeps it. */
    private static String plainEmail(StubServer stub, Request request, String email) {
        JSONObject org = JsonUtil.findById(stub.data.optJSONArray("organizations"), request.param("orgId"));
        String prefix = org == null ? "" : org.optString("emailPrefix") + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    /** The caller's user when the path's user id is theirs; null otherwise (401 without a session). */
    private static JSONObject ownUser(Request request) throws StubServer.AuthException {
        JSONObject user = request.user();
        return user.optString("_id").equals(request.group(1)) ? user : null;
    }

    /** Keeps the uploaded file under a new name, {field}-{n}{.ext}, and answers that name. */
    private static Response storeFile(Map<String, byte[]> files, Request request) throws org.json.JSONException {
        if (request.file == null) {
            return Response.text(400, "No file sent");
        }
        String name = request.fileName == null ? "" : request.fileName;
        String fileName = request.group(1) + "-" + (files.size() + 1)
                + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(fileName, request.file);
        return Response.json(new JSONObject().put("fileName", fileName));
    }

    private static Response image(byte[] bytes) throws java.io.IOException {
        if (bytes == null) {
            return Response.text(404, "no image");
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        return Response.bytes(bytes, type == null ? "application/octet-stream" : type);
    }

    private static Response html(String page) {
        return Response.bytes(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** The single sign-on's sign-in form, with an optional message. */
    private static String ssoForm(String message) {
        return "<html><body><h3>Sign in</h3>" + message
                + "<form method=\"post\" action=\"login\">"
                + "<input name=\"email\" type=\"email\" placeholder=\"Email\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }
}
