package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the store (seed: stubs/data/store.json, which holds the packages,
 * coupons, access codes and orders). The store lists of subFilters/v3 are computed over the
 * catalog arrays of every area (courses, books, assessments, packages, videos) with their filter
 * counts, filters, sort, search and paging. Orders are priced from the catalog with a coupon's
 * discount and give the user the items once confirmed with a payment id; access codes give their
 * items once. A package given brings its courses.
 */
final class StoreRoutes {

    /** The store types, each the name of its catalog array. */
    private static final String[] TYPES = {"courses", "books", "assessments", "packages", "videos"};
    private static final String PRICE_KEY = "galridex:resource.galridex:price";

    private StoreRoutes() {
    }

    static void register(StubServer stub) {
        stub.route("POST", "bs/organizations/[^/]+/subFilters/v3", request -> Response.json(list(stub, request)));
        stub.route("GET", "(?:courses|assessments|packages)/([^/]+)/cover", request -> Response.bytes(CoreRoutes.banner(request.group(1)), "image/png"));
        stub.route("POST", "orders/create", request -> createOrder(stub, request));
        stub.route("POST", "orders/([^/]+)/confirm", request -> confirmOrder(stub, request));
        stub.route("POST", "accessCode/redeem", request -> redeem(stub, request));
    }

    /**
     * Items of the type ("all": every type, each marked with its itemType) whose title has
     * searchQuery; the filter counts of those; then the items that pass queryData, sorted by
     * sortBy/sortDir (else in catalog order) and paged by skip/limit.
     */
    private static JSONObject list(StubServer stub, Request request) throws JSONException {
        String type = request.param("type");
        String search = request.param("searchQuery").toLowerCase(Locale.ROOT);
        List<JSONObject> items = new ArrayList<>();
        for (String storeType : TYPES) {
            JSONArray catalog = stub.data.optJSONArray(storeType);
            for (int i = 0; catalog != null && (type.equals("all") || type.equals(storeType)) && i < catalog.length(); i++) {
                JSONObject item = new JSONObject(catalog.getJSONObject(i).toString()).put("itemType", storeType);
                if (text(value(item, "galridex:resource.galridex:title")).toLowerCase(Locale.ROOT).contains(search)) {
                    items.add(item);
                }
            }
        }
        JSONObject result = new JSONObject()
                .put("authorFilters", countFilters(items, "galridex:resource.galridex:authors.galridex:author"))
                .put("publisherFilters", countFilters(items, "galridex:resource.galridex:publisher"))
                .put("langFilters", countFilters(items, "galridex:resource.galridex:language"))
                .put("priceFilters", new JSONArray().put(priceFilters(items)));

        JSONObject query = new JSONObject(request.param("queryData").isEmpty() ? "{}" : request.param("queryData"));
        items.removeIf(item -> !matches(item, query));
        String sortBy = request.param("sortBy");
        if (!sortBy.isEmpty()) {
            Comparator<JSONObject> order = (a, b) -> compare(value(a, sortBy), value(b, sortBy));
            items.sort(request.param("sortDir").equals("-1") ? order.reversed() : order);
        }
        int skip = request.intParam("skip", 0);
        int limit = request.intParam("limit", 12);
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return result.put("sub-home", new JSONObject().put("data", page).put("total", items.size()));
    }

    /** The value at a dotted path of the item ("galridex:resource.galridex:price"); null when absent. */
    private static Object value(JSONObject item, String path) {
        Object value = item;
        for (String key : path.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        return value;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** The values at a path: each element of an array, else the one value; none when absent. */
    private static List<String> values(JSONObject item, String path) {
        Object value = value(item, path);
        List<String> values = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                values.add(((JSONArray) value).optString(i));
            }
        } else if (value != null) {
            values.add(text(value));
        }
        return values;
    }

    /** Numbers (prices come as text) compare as numbers, anything else as text. */
    private static int compare(Object a, Object b) {
        try {
            return Double.compare(Double.parseDouble(text(a)), Double.parseDouble(text(b)));
        } catch (NumberFormatException e) {
            return text(a).compareToIgnoreCase(text(b));
        }
    }

    private static double price(JSONObject item) {
        try {
            return Double.parseDouble(text(value(item, PRICE_KEY)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The price filter's bucket of an item. */
    private static String priceBucket(JSONObject item) {
        double price = price(item);
        if (price <= 0) {
            return "Free";
        }
        return price < 500 ? "Under 500" : price < 1000 ? "500 to 999" : "1000 and above";
    }

    /** [{_id:{filter: value}, count}] for each value found at the path, in order of finding. */
    private static JSONArray countFilters(List<JSONObject> items, String path) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject item : items) {
            for (String value : values(item, path)) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        JSONArray filters = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            filters.put(new JSONObject().put("_id", new JSONObject().put("filter", entry.getKey())).put("count", entry.getValue()));
        }
        return filters;
    }

    /** {_id, <bucket label>: "<count as text>", …} over the price buckets. */
    private static JSONObject priceFilters(List<JSONObject> items) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String bucket : new String[]{"Free", "Under 500", "500 to 999", "1000 and above"}) {
            counts.put(bucket, 0);
        }
        for (JSONObject item : items) {
            counts.merge(priceBucket(item), 1, Integer::sum);
        }
        JSONObject filters = new JSONObject().put("_id", "price");
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            filters.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return filters;
    }

    /** An item passes when, for each key of the query, one of its values is among the key's values. */
    private static boolean matches(JSONObject item, JSONObject query) {
        for (String key : JsonUtil.keys(query)) {
            JSONArray wanted = query.optJSONArray(key);
            if (wanted == null) {
                wanted = new JSONArray().put(query.opt(key));
            }
            List<String> have = key.equals(PRICE_KEY) ? List.of(priceBucket(item)) : values(item, key);
            boolean found = false;
            for (int i = 0; i < wanted.length(); i++) {
                found |= have.contains(wanted.optString(i));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The catalog item of an id, of any type; null when none. */
    private static JSONObject findItem(StubServer stub, String id) {
        for (String type : TYPES) {
            JSONObject item = JsonUtil.findById(stub.data.optJSONArray(type), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** The currency of the request's organisation. */
    static String currency(StubServer stub, Request request) throws JSONException {
        JSONObject org = JsonUtil.findById(stub.data.getJSONArray("organizations"), request.param("orgId"));
        JSONObject settings = org == null ? null : org.optJSONObject("settings");
        return settings == null ? "" : settings.optString("currency");
    }

    static Response refusal(String message) throws JSONException {
        return Response.json(400, new JSONObject().put("message", message));
    }

    /** items (JSON array of ids), couponCode → the order, priced, with the coupon's discount. */
    private static Response createOrder(StubServer stub, Request request) throws Exception {
        JSONObject user = request.user();
        JSONArray ids = new JSONArray(request.param("items").isEmpty() ? "[]" : request.param("items"));
        if (ids.length() == 0) {
            return refusal("Your cart is empty.");
        }
        double amount = 0;
        String currency = currency(stub, request);
        for (int i = 0; i < ids.length(); i++) {
            JSONObject item = findItem(stub, ids.getString(i));
            if (item == null) {
                return refusal("This item is no longer sold: " + ids.getString(i));
            }
            amount += price(item);
            String itemCurrency = text(value(item, "galridex:resource.galridex:currency"));
            if (!itemCurrency.isEmpty()) {
                currency = itemCurrency;
            }
        }
        String code = request.param("couponCode").trim().toUpperCase(Locale.ROOT);
        double discount = 0;
        if (!code.isEmpty()) {
            JSONObject coupon = JsonUtil.find(stub.data.optJSONArray("coupons"), "code", code);
            if (coupon == null) {
                return refusal("This coupon code is not valid.");
            }
            discount = Math.round(amount * coupon.getInt("percent")) / 100.0;
        }
        JSONArray orders = stub.data.getJSONArray("orders");
        String orderId = "o-" + (orders.length() + 1);
        JSONObject order = new JSONObject().put("orderId", orderId).put("amount", amount).put("couponDiscount", discount)
                .put("payable", amount - discount).put("currency", currency);
        orders.put(new JSONObject(order.toString()).put("_id", orderId).put("userId", user.getString("_id"))
                .put("items", ids).put("couponCode", code).put("status", "created"));
        return Response.json(order);
    }

    /** paymentId → the order is paid and its items are the user's. */
    private static Response confirmOrder(StubServer stub, Request request) throws Exception {
        String userId = request.user().getString("_id");
        JSONObject order = JsonUtil.findById(stub.data.getJSONArray("orders"), request.group(1));
        if (order == null || !userId.equals(order.getString("userId"))) {
            return refusal("There is no such order.");
        }
        if (order.getString("status").equals("paid")) {
            return refusal("This order is paid already.");
        }
        if (request.param("paymentId").isEmpty()) {
            return refusal("No payment was received for this order.");
        }
        order.put("status", "paid").put("paymentId", request.param("paymentId"));
        grant(stub, userId, order.getJSONArray("items"));
        return Response.json(new JSONObject().put("response", true));
    }

    /** code → its items are the user's, once; a wrong or used code is refused with a message. */
    private static Response redeem(StubServer stub, Request request) throws Exception {
        String userId = request.user().getString("_id");
        JSONObject accessCode = JsonUtil.find(stub.data.optJSONArray("accessCodes"), "code",
                request.param("code").trim().toUpperCase(Locale.ROOT));
        JSONObject answer = new JSONObject().put("response", false);
        if (accessCode == null) {
            return Response.json(answer.put("message", "This access code is not valid."));
        }
        if (!accessCode.optString("usedBy").isEmpty()) {
            return Response.json(answer.put("message", "This access code has been used already."));
        }
        accessCode.put("usedBy", userId);
        JSONArray itemIds = accessCode.getJSONArray("itemIds");
        grant(stub, userId, itemIds);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < itemIds.length(); i++) {
            titles.add(text(value(findItem(stub, itemIds.getString(i)), "galridex:resource.galridex:title")));
        }
        return Response.json(answer.put("response", true)
                .put("message", "Access code applied. Now in your library: " + String.join(", ", titles)));
    }

    /** Gives the user the items, and the courses of a package among them. */
    private static void grant(StubServer stub, String userId, JSONArray itemIds) throws JSONException {
        for (int i = 0; i < itemIds.length(); i++) {
            addGrant(stub, userId, itemIds.getString(i));
            JSONObject item = findItem(stub, itemIds.getString(i));
            JSONArray courseIds = item == null ? null : item.optJSONArray("courseIds");
            for (int j = 0; courseIds != null && j < courseIds.length(); j++) {
                addGrant(stub, userId, courseIds.getString(j));
            }
        }
    }

    private static void addGrant(StubServer stub, String userId, String itemId) throws JSONException {
        JSONArray grants = stub.data.getJSONArray("grants");
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            if (grant.getString("userId").equals(userId) && grant.getString("itemId").equals(itemId)) {
                return;
            }
        }
        grants.put(new JSONObject().put("userId", userId).put("itemId", itemId));
    }
}
