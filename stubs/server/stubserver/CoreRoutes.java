/*
 * Registers StubServer handlers for listing organisations (id, name and domain only), an
 * organisation's config, a generated PNG banner for any offer path, login against the seeded
 * users, the caller's profile with its unread count, becoming an affiliate, and getting or
 * updating a course report. Every route reads and changes the shared stub.data JSON in place.
 * Reports are kept per user id, then per course id, and reports creates them on first use;
 * CourseRoutes reads them too for package progress. Login puts one session token in every token
 * field, and a report update merges into a held report instead of replacing it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import stubserver.StubServer.Response;

/**
 * Stand-in server routes for organisations, login, the user profile, becoming an affiliate and
 * course reports (a device's report is merged into the server's, item by item).
 */
final class CoreRoutes {

    private CoreRoutes() {
    }

    static void register(StubServer stub) {
        stub.route("GET", "organizations", request -> {
            JSONArray list = new JSONArray();
            JSONArray orgs = stub.data.getJSONArray("organizations");
            for (int i = 0; i < orgs.length(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                list.put(new JSONObject().put("_id", org.getString("_id")).put("name", org.getString("name"))
                        .put("domain", org.getString("domain")));
            }
            return Response.json(list);
        });
        stub.route("GET", "organizations/([^/]+)/config", request -> {
            JSONObject org = JsonUtil.findById(stub.data.getJSONArray("organizations"), request.group(1));
            return org == null ? Response.text(404, "no such organisation") : Response.json(org);
        });
        stub.route("GET", "offers/(.+)", request -> Response.bytes(banner(request.group(1)), "image/png"));
        stub.route("POST", "login", request -> {
            JSONObject user = findByLogin(stub, request.param("email"));
            if (user == null || !user.optString("password").equals(request.param("password"))) {
                return Response.json(400, new JSONObject().put("message", "Invalid email or password"));
            }
            String userId = user.getString("_id");
            String token = stub.newSession(userId);
            return Response.json(new JSONObject().put("_id", token).put("userId", userId).put("authToken", token)
                    .put("userEmail", user.getString("email")).put("microserviceAuthToken", token)
                    .put("communityToken", token).put("phone", user.optString("phone")));
        });
        // The badge's count follows the user's notifications.
        stub.route("GET", "user/getById", request -> Response.json(publicProfile(request.user())
                .put("unreadNotificationCount", AffiliateRoutes.unread(stub, request))));
        stub.route("POST", "users/becomeAffiliate", request -> {
            request.user().put("isAffiliate", true);
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("POST", "courses/([^/]+)/report/update", request -> {
            JSONObject reports = reports(stub, request.user().getString("_id"));
            JSONObject sent = new JSONObject(request.param("data"));
            JSONObject held = reports.optJSONObject(request.group(1));
            reports.put(request.group(1), held == null ? sent : merge(held, sent));
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("GET", "courses/([^/]+)/report/get", request -> {
            JSONObject report = reports(stub, request.user().getString("_id")).optJSONObject(request.group(1));
            if (report == null) {
                report = new JSONObject().put("totalTime", 0).put("progress", 0).put("completed", false)
                        .put("courseItems", new JSONArray());
            }
            return Response.json(report);
        });
    }

    /** A plain banner image for an offer: one solid colour, chosen by the offer's name. */
    static byte[] banner(String name) throws IOException {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        graphics.fillRect(0, 0, 600, 400);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The user of an email, with or without the organisation's "prefix-" in front. */
    static JSONObject findByLogin(StubServer stub, String email) throws JSONException {
        JSONArray orgs = stub.data.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) {
            String prefix = orgs.getJSONObject(i).optString("emailPrefix") + "-";
            if (email.startsWith(prefix)) {
                email = email.substring(prefix.length());
            }
        }
        return JsonUtil.find(stub.data.getJSONArray("users"), "email", email);
    }

    /** The user JSON the app stores as its profile: everything but the password. */
    static JSONObject publicProfile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("password");
        return profile;
    }

    /**
     * The device's report joined into the one the server holds, item by item: what the server
     * stored stays (a form's answer, say), completed if either says so, the larger time.
     */
    private static JSONObject merge(JSONObject held, JSONObject sent) throws JSONException {
        JSONArray items = held.optJSONArray("courseItems");
        if (items == null) {
            items = new JSONArray();
            held.put("courseItems", items);
        }
        JSONArray sentItems = sent.optJSONArray("courseItems");
        for (int i = 0; sentItems != null && i < sentItems.length(); i++) {
            JSONObject item = sentItems.getJSONObject(i);
            JSONObject kept = JsonUtil.find(items, "itemId", item.optString("itemId"));
            if (kept == null) {
                items.put(item);
            } else {
                kept.put("completed", kept.optBoolean("completed") || item.optBoolean("completed"))
                        .put("timeSpent", Math.max(kept.optLong("timeSpent"), item.optLong("timeSpent")));
            }
        }
        return held.put("completed", held.optBoolean("completed") || sent.optBoolean("completed"))
                .put("totalTime", Math.max(held.optLong("totalTime"), sent.optLong("totalTime")))
                .put("progress", Math.max(held.optInt("progress"), sent.optInt("progress")));
    }

    /** The user's course reports by course id. */
    static JSONObject reports(StubServer stub, String userId) throws JSONException {
        JSONObject all = stub.data.optJSONObject("reports");
        if (all == null) {
            all = new JSONObject();
            stub.data.put("reports", all);
        }
        JSONObject mine = all.optJSONObject(userId);
        if (mine == null) {
            mine = new JSONObject();
            all.put(userId, mine);
        }
        return mine;
    }
}
