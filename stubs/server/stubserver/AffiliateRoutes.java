package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the affiliate area (seed: stubs/data/affiliate.json): the user's
 * affiliate links and codes, sales totals over a period computed from the sales records,
 * notifications and marking them read, and accepting the terms of use. Records are dated
 * daysAgo days before the request, so a seed keeps its meaning on any day.
 */
final class AffiliateRoutes {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private AffiliateRoutes() {
    }

    static void register(StubServer stub) {
        stub.route("GET", "affiliate/links", request -> {
            String search = request.param("searchQuery").toLowerCase(Locale.ROOT);
            JSONArray links = new JSONArray();
            for (JSONObject link : mine(stub, request, "affiliateLinks")) {
                if (link.getString("title").toLowerCase(Locale.ROOT).contains(search)) {
                    links.put(new JSONObject().put("title", link.getString("title")).put("link", link.getString("link"))
                            .put("commission", link.get("commission")));
                }
            }
            return Response.json(new JSONObject().put("data", links));
        });
        stub.route("GET", "affiliate/codes", request -> {
            JSONArray codes = new JSONArray();
            for (JSONObject code : mine(stub, request, "affiliateCodes")) {
                codes.put(new JSONObject().put("code", code.getString("code")).put("discount", code.get("discount"))
                        .put("uses", code.get("uses")));
            }
            return Response.json(new JSONObject().put("data", codes));
        });
        stub.route("GET", "affiliate/sales", request -> sales(stub, request));
        stub.route("GET", "notifications", request -> {
            List<JSONObject> notifications = mine(stub, request, "notifications");
            int unread = unread(notifications);
            int skip = request.intParam("skip", 0);
            int limit = request.intParam("limit", 20);
            JSONArray page = new JSONArray();
            for (int i = skip; i < notifications.size() && i < skip + limit; i++) {
                JSONObject notification = notifications.get(i);
                page.put(new JSONObject().put("_id", notification.getString("_id")).put("title", notification.getString("title"))
                        .put("message", notification.getString("message")).put("createdDate", dated(notification))
                        .put("read", notification.getBoolean("read")));
            }
            return Response.json(new JSONObject().put("unread", unread).put("data", page));
        });
        stub.route("POST", "notifications/read", request -> {
            for (JSONObject notification : mine(stub, request, "notifications")) {
                notification.put("read", true);
            }
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("POST", "users/termsOfUse/accept", request -> {
            JSONObject user = request.user();
            int version;
            try {
                version = Integer.parseInt(request.param("version"));
            } catch (NumberFormatException e) {
                return StoreRoutes.refusal("No terms version was given.");
            }
            JSONObject settings = user.optJSONObject("settings");
            user.put("settings", (settings == null ? new JSONObject() : settings).put("termsOfUseVersion", version));
            return Response.json(new JSONObject().put("response", true));
        });
    }

    /** The records of a seed array that belong to the request's user, newest first. */
    private static List<JSONObject> mine(StubServer stub, Request request, String key) throws Exception {
        JSONArray records = JsonUtil.filter(stub.data.optJSONArray(key), "userId", request.user().getString("_id"));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            list.add(records.getJSONObject(i));
        }
        list.sort(Comparator.comparingInt(record -> record.optInt("daysAgo")));
        return list;
    }

    /** How many of the request's user's notifications are not read yet. */
    static int unread(StubServer stub, Request request) throws Exception {
        return unread(mine(stub, request, "notifications"));
    }

    private static int unread(List<JSONObject> notifications) throws JSONException {
        int unread = 0;
        for (JSONObject notification : notifications) {
            unread += notification.getBoolean("read") ? 0 : 1;
        }
        return unread;
    }

    /** The time of a record: daysAgo days before now, in ms. */
    private static long dated(JSONObject record) {
        return System.currentTimeMillis() - record.optInt("daysAgo") * DAY;
    }

    /**
     * days "7days" or "30days" (up to now), or from and to (ms; the day "to" starts is included)
     * → {total, count, currency, data:[{date, item, amount}]}.
     */
    private static Response sales(StubServer stub, Request request) throws Exception {
        long now = System.currentTimeMillis();
        long from;
        long to = now;
        String days = request.param("days");
        if (days.equals("7days") || days.equals("30days")) {
            from = now - Integer.parseInt(days.replace("days", "")) * DAY;
        } else {
            try {
                from = Long.parseLong(request.param("from"));
                to = Long.parseLong(request.param("to")) + DAY;
            } catch (NumberFormatException e) {
                return StoreRoutes.refusal("Give days, or from and to.");
            }
        }
        double total = 0;
        JSONArray data = new JSONArray();
        for (JSONObject sale : mine(stub, request, "sales")) {
            long date = dated(sale);
            if (date >= from && date < to) {
                total += sale.getDouble("amount");
                data.put(new JSONObject().put("date", date).put("item", sale.getString("item")).put("amount", sale.getDouble("amount")));
            }
        }
        return Response.json(new JSONObject().put("total", total).put("count", data.length())
                .put("currency", StoreRoutes.currency(stub, request)).put("data", data));
    }
}
