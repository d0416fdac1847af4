package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the discussions area (seed: stubs/data/discussions.json): the feeds,
 * posting, likes, comments, the user's groups (circles), blocked users and @mention suggestions.
 * <p>
 * Store: forumPosts (each with likedBy[], comments[], taggedCircles[], taggedUsers[], optional
 * courseId/courseItemId and an uploaded image as base64), forumGroups (everyone, or members[];
 * activeFor[] marks a user's preselected circle), forumBlocks (userId to blocked ids) and
 * forumMembers (forum people besides the login users). A post tagged with circles is seen only
 * by their members; the logged-out feed shows only untagged posts.
 */
final class DiscussionRoutes {

    private DiscussionRoutes() {
    }

    static void register(StubServer stub) {
        stub.route("GET", "activities/organization/([^/]+)", request -> {
            JSONObject user = request.user();
            return feed(stub, request, user, post -> request.group(1).equals(post.optString("orgId")));
        });
        stub.route("GET", "organization/feeds/all", request -> feed(stub, request, null, post -> true));
        stub.route("GET", "activities/users/suggestions(/v1)?", request -> suggestions(stub, request));
        stub.route("POST", "v1/activities", request -> {
            JSONObject user = request.user();
            JSONObject activity = new JSONObject(request.param("activityData").isEmpty() ? "{}" : request.param("activityData"));
            JSONObject post = new JSONObject()
                    .put("_id", "d-" + UUID.randomUUID())
                    .put("orgId", request.param("orgId"))
                    .put("actor", new JSONObject().put("_id", user.getString("_id")).put("fname", user.optString("fname"))
                            .put("role", user.optString("role")))
                    .put("postHtml", request.param("postHtml"))
                    .put("createdDate", Instant.now().toString())
                    .put("taggedCircles", array(activity, "tagged-circles"))
                    .put("taggedUsers", array(activity, "tagged-users"))
                    .put("hashTags", array(activity, "hash-tags"))
                    .put("likedBy", new JSONArray())
                    .put("comments", new JSONArray());
            if (!request.param("courseId").isEmpty()) {
                post.put("courseId", request.param("courseId")).put("courseItemId", request.param("courseItemId"));
            }
            if (request.file != null) {
                post.put("imageData", Base64.getEncoder().encodeToString(request.file));
            }
            stub.data.getJSONArray("forumPosts").put(post);
            return Response.json(new JSONObject().put("response", true).put("_id", post.getString("_id")));
        });
        stub.route("GET", "activities/([^/]+)/image", request -> {
            JSONObject post = JsonUtil.findById(stub.data.getJSONArray("forumPosts"), request.group(1));
            if (post == null || !post.has("imageData")) {
                return Response.text(404, "no image");
            }
            return Response.bytes(Base64.getDecoder().decode(post.getString("imageData")), "image/jpeg");
        });
        stub.route("POST", "activities/([^/]+)/like", request -> {
            String userId = request.user().getString("_id");
            JSONObject post = JsonUtil.findById(stub.data.getJSONArray("forumPosts"), request.group(1));
            if (post == null) {
                return Response.text(404, "no such post");
            }
            JSONArray likedBy = post.getJSONArray("likedBy");
            int index = indexOf(likedBy, userId);
            if (index >= 0) {
                likedBy.remove(index);
            } else {
                likedBy.put(userId);
            }
            return Response.json(new JSONObject().put("likes", likedBy.length()).put("liked", index < 0));
        });
        stub.route("GET", "activities/([^/]+)/comments", request -> {
            JSONObject post = JsonUtil.findById(stub.data.getJSONArray("forumPosts"), request.group(1));
            return post == null ? Response.text(404, "no such post")
                    : Response.json(new JSONObject().put("data", post.getJSONArray("comments")));
        });
        stub.route("POST", "activities/([^/]+)/comments", request -> {
            JSONObject user = request.user();
            JSONObject post = JsonUtil.findById(stub.data.getJSONArray("forumPosts"), request.group(1));
            if (post == null) {
                return Response.text(404, "no such post");
            }
            post.getJSONArray("comments").put(new JSONObject().put("_id", "k-" + UUID.randomUUID())
                    .put("actor", new JSONObject().put("_id", user.getString("_id")).put("fname", user.optString("fname")))
                    .put("text", request.param("text")).put("createdDate", Instant.now().toString()));
            return Response.json(new JSONObject().put("data", post.getJSONArray("comments")));
        });
        stub.route("GET", "users/groups", request -> {
            String userId = request.user().getString("_id");
            JSONArray groups = new JSONArray();
            for (JSONObject group : groupsOf(stub, request.param("orgId"), userId)) {
                groups.put(new JSONObject().put("_id", group.getString("_id")).put("name", group.getString("name"))
                        .put("isActive", indexOf(group.optJSONArray("activeFor"), userId) >= 0));
            }
            return Response.json(new JSONObject().put("data", groups));
        });
        stub.route("GET", "users/blocked", request -> {
            JSONArray blocked = stub.data.getJSONObject("forumBlocks").optJSONArray(request.user().getString("_id"));
            return Response.json(new JSONObject().put("data", blocked == null ? new JSONArray() : blocked));
        });
    }

    /**
     * A page of the posts the feed selects and the reader may see, newest first:
     * {data:[posts], total: number of matches}. courseId / courseItemId narrow it to a course
     * (item), query to posts whose text or author contains it. user is null for the public feed.
     */
    private static Response feed(StubServer stub, StubServer.Request request, JSONObject user,
                                 Predicate<JSONObject> selects) throws JSONException {
        List<String> circles = new ArrayList<>();
        if (user != null) {
            for (JSONObject group : groupsOf(stub, request.param("orgId"), user.getString("_id"))) {
                circles.add(group.getString("_id"));
            }
        }
        String query = request.param("query").toLowerCase(Locale.ROOT);
        List<JSONObject> matches = new ArrayList<>();
        JSONArray posts = stub.data.getJSONArray("forumPosts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            String text = (post.optString("postHtml") + " " + post.getJSONObject("actor").optString("fname")).toLowerCase(Locale.ROOT);
            if (selects.test(post) && visible(post, circles)
                    && (request.param("courseId").isEmpty() || request.param("courseId").equals(post.optString("courseId")))
                    && (request.param("courseItemId").isEmpty() || request.param("courseItemId").equals(post.optString("courseItemId")))
                    && text.contains(query)) {
                matches.add(post);
            }
        }
        matches.sort((a, b) -> b.optString("createdDate").compareTo(a.optString("createdDate")));
        int skip = request.intParam("skip", 0);
        int limit = request.intParam("limit", 12);
        JSONArray page = new JSONArray();
        for (int i = skip; i < matches.size() && i < skip + limit; i++) {
            page.put(view(stub, matches.get(i), user == null ? "" : user.getString("_id")));
        }
        return Response.json(new JSONObject().put("data", page).put("total", matches.size()));
    }

    /** A post as the app reads it: likes counted, liked for this reader, image as a URL. */
    private static JSONObject view(StubServer stub, JSONObject post, String userId) throws JSONException {
        JSONObject view = new JSONObject(post.toString());
        view.remove("likedBy");
        view.remove("imageData");
        return view.put("likes", post.getJSONArray("likedBy").length())
                .put("liked", indexOf(post.getJSONArray("likedBy"), userId) >= 0)
                .put("image", post.has("imageData") ? stub.getUrl() + "/readerapi/activities/" + post.getString("_id") + "/image" : "");
    }

    /** Untagged posts are seen by all; tagged ones by members of one of their circles. */
    private static boolean visible(JSONObject post, List<String> circles) {
        JSONArray tagged = post.optJSONArray("taggedCircles");
        boolean any = false;
        for (int i = 0; tagged != null && i < tagged.length(); i++) {
            String circle = tagged.optString(i);
            if (!circle.isEmpty()) {
                any = true;
                if (circles.contains(circle)) {
                    return true;
                }
            }
        }
        return !any;
    }

    /** The organisation's groups the user is in: "everyone" groups and those listing the user. */
    private static List<JSONObject> groupsOf(StubServer stub, String orgId, String userId) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray groups = stub.data.getJSONArray("forumGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (orgId.equals(group.optString("orgId"))
                    && (group.optBoolean("everyone") || indexOf(group.optJSONArray("members"), userId) >= 0)) {
                mine.add(group);
            }
        }
        return mine;
    }

    /**
     * People whose first name contains name (any case), the caller excluded: {data:[{_id, fname}]}.
     * The course form (/v1) offers only people holding one of the caller's items.
     */
    private static Response suggestions(StubServer stub, StubServer.Request request) throws Exception {
        String userId = request.user().getString("_id");
        boolean course = request.path.endsWith("/v1");
        JSONArray grants = stub.data.optJSONArray("grants");
        List<String> myItems = new ArrayList<>();
        for (int i = 0; grants != null && i < grants.length(); i++) {
            if (userId.equals(grants.getJSONObject(i).optString("userId"))) {
                myItems.add(grants.getJSONObject(i).optString("itemId"));
            }
        }
        JSONArray people = new JSONArray(stub.data.getJSONArray("users").toString());
        JSONArray members = stub.data.getJSONArray("forumMembers");
        for (int i = 0; i < members.length(); i++) {
            people.put(members.getJSONObject(i));
        }
        String name = request.param("name").toLowerCase(Locale.ROOT);
        JSONArray data = new JSONArray();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            String id = person.getString("_id");
            if (id.equals(userId) || !person.optString("fname").toLowerCase(Locale.ROOT).contains(name)) {
                continue;
            }
            if (course && !sharesItem(grants, id, myItems)) {
                continue;
            }
            data.put(new JSONObject().put("_id", id).put("fname", person.optString("fname")));
        }
        return Response.json(new JSONObject().put("data", data));
    }

    private static boolean sharesItem(JSONArray grants, String userId, List<String> items) throws JSONException {
        for (int i = 0; grants != null && i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            if (userId.equals(grant.optString("userId")) && items.contains(grant.optString("itemId"))) {
                return true;
            }
        }
        return false;
    }

    /** The position of value in array; -1 when absent or array is null. */
    private static int indexOf(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The array under key; empty when the key is absent or not an array (the app sends "" for none). */
    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }
}
