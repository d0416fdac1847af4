/*
 * Registers course handlers on StubServer that all work on the shared stub.data JSON: the catalog
 * in courses, each course's contents in courseTocs, grants matched by userId and itemId, packages
 * with courseIds, and per-user archivedCourses and offlineSync lists created on first use. owns
 * decides access for the table of contents, the download and archiving, so a granted package
 * covers every course in its courseIds. toc copies each seeded item, drops its content and
 * recomputes the live class fields from the current clock on every call. zip writes that same toc
 * as course_toc.json, then one file per item and one per article image match. The package route
 * copies each course and adds its progress from the reports that CoreRoutes keeps.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the courses area (seed: stubs/data/courses.json): the catalog array
 * courses, each course's table of contents in courseTocs (items of the course content seed by
 * id, the other types in full), and the course filters. A course is the user's when a grant
 * gives it or gives a package that holds it. Answers the table of contents (live classes timed
 * against now), the course download (a zip of course_toc.json, items and article images), archive
 * and unarchive, offline sync, the filters, a package's courses and the organisation's count of
 * active learners.
 */
final class CourseRoutes {

    /** An image of an article's content: /articles/{itemId}/images/{name} (or assets/). */
    private static final Pattern ARTICLE_IMAGE = Pattern.compile("/articles/[^/\"]+/(?:images|assets)/([^/\"?]+)");

    private CourseRoutes() {
    }

    static void register(StubServer stub) {
        stub.route("GET", "courses/([^/]+)/toc/get", request -> {
            String userId = request.user().getString("_id");
            String courseId = request.group(1);
            if (course(stub, courseId) == null) {
                return Response.text(404, "no such course");
            }
            return owns(stub, userId, courseId) ? Response.json(toc(stub, courseId))
                    : Response.json(403, new JSONObject().put("message", "This course is not yours"));
        });
        stub.route("GET", "courses/([^/]+)/download", request -> {
            String userId = request.user().getString("_id");
            String courseId = request.group(1);
            JSONObject course = course(stub, courseId);
            if (course == null) {
                return Response.text(404, "no such course");
            }
            if (!owns(stub, userId, courseId)
                    || !course.getJSONObject("galridex:resource").optBoolean("galridex:allowOffline")) {
                return Response.json(403, new JSONObject().put("message", "This course cannot be downloaded"));
            }
            return Response.bytes(zip(stub, courseId), "application/zip");
        });
        stub.route("POST", "courses/([^/]+)/(archive|unarchive)", request -> {
            String userId = request.user().getString("_id");
            String courseId = request.group(1);
            if (!owns(stub, userId, courseId)) {
                return Response.json(403, new JSONObject().put("message", "This course is not yours"));
            }
            JSONArray archived = archived(stub, userId);
            for (int i = archived.length() - 1; i >= 0; i--) {
                if (courseId.equals(archived.getString(i))) {
                    archived.remove(i);
                }
            }
            if (request.group(2).equals("archive")) {
                archived.put(courseId);
            }
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("POST", "courses/offline/sync", request -> {
            String userId = request.user().getString("_id");
            JSONObject payload;
            try {
                payload = new JSONObject(request.param("data"));
            } catch (JSONException e) {
                return Response.json(400, new JSONObject().put("message", "data must be a JSON object"));
            }
            JSONObject all = child(stub.data, "offlineSync");
            if (!all.has(userId)) {
                all.put(userId, new JSONArray());
            }
            all.getJSONArray(userId).put(payload);
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("GET", "organizations/([^/]+)/activeUsers/count", request -> {
            request.user();
            if (JsonUtil.findById(stub.data.getJSONArray("organizations"), request.group(1)) == null) {
                return Response.text(404, "no such organisation");
            }
            // An active learner is a user with at least one item granted.
            JSONArray users = stub.data.getJSONArray("users");
            int count = 0;
            for (int i = 0; i < users.length(); i++) {
                String userId = users.getJSONObject(i).getString("_id");
                if (JsonUtil.filter(stub.data.optJSONArray("grants"), "userId", userId).length() > 0) {
                    count++;
                }
            }
            return Response.json(new JSONObject().put("count", count));
        });
        stub.route("GET", "library/filters", request -> {
            request.user();
            JSONArray filters = new JSONArray();
            JSONArray seeded = stub.data.getJSONArray("courseFilters");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject filter = seeded.getJSONObject(i);
                // Only filters that some course carries.
                if (hasFilter(stub, filter.getString("id"))) {
                    filters.put(new JSONObject().put("title", filter.getString("title")).put("id",
                            new JSONObject().put("galridex:resource",
                                    new JSONObject().put("galridex:filter1", filter.getString("id")))));
                }
            }
            return Response.json(new JSONObject().put("verticalFilters", filters));
        });
        stub.route("GET", "packages/([^/]+)/courses", request -> {
            String userId = request.user().getString("_id");
            JSONObject pack = JsonUtil.findById(stub.data.optJSONArray("packages"), request.group(1));
            if (pack == null) {
                return Response.text(404, "no such package");
            }
            if (!granted(stub, userId, pack.getString("_id"))) {
                return Response.json(403, new JSONObject().put("message", "This package is not yours"));
            }
            JSONArray courses = new JSONArray();
            JSONArray ids = pack.optJSONArray("courseIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject course = course(stub, ids.getString(i));
                if (course != null) {
                    JSONObject copy = new JSONObject(course.toString());
                    JSONObject report = CoreRoutes.reports(stub, userId).optJSONObject(course.getString("_id"));
                    copy.put("progress", report == null ? 0 : report.optInt("progress", 0));
                    courses.put(copy);
                }
            }
            return Response.json(new JSONObject().put("data", courses));
        });
    }

    private static JSONObject course(StubServer stub, String courseId) {
        return JsonUtil.findById(stub.data.optJSONArray("courses"), courseId);
    }

    private static boolean granted(StubServer stub, String userId, String itemId) {
        JSONArray grants = JsonUtil.filter(stub.data.optJSONArray("grants"), "userId", userId);
        return JsonUtil.find(grants, "itemId", itemId) != null;
    }

    /** The course is granted, or a granted package holds it. */
    static boolean owns(StubServer stub, String userId, String courseId) throws JSONException {
        if (granted(stub, userId, courseId)) {
            return true;
        }
        JSONArray packages = stub.data.optJSONArray("packages");
        for (int i = 0; packages != null && i < packages.length(); i++) {
            JSONObject pack = packages.getJSONObject(i);
            JSONArray ids = pack.optJSONArray("courseIds");
            for (int j = 0; ids != null && j < ids.length(); j++) {
                if (courseId.equals(ids.getString(j)) && granted(stub, userId, pack.getString("_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasFilter(StubServer stub, String filter) throws JSONException {
        JSONArray courses = stub.data.getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            if (filter.equals(courses.getJSONObject(i).getJSONObject("galridex:resource").optString("galridex:filter1"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        if (!parent.has(key)) {
            parent.put(key, new JSONObject());
        }
        return parent.getJSONObject(key);
    }

    /** The user's archived course ids. */
    private static JSONArray archived(StubServer stub, String userId) throws JSONException {
        JSONObject all = child(stub.data, "archivedCourses");
        if (!all.has(userId)) {
            all.put(userId, new JSONArray());
        }
        return all.getJSONArray(userId);
    }

    /**
     * {course:{_id, title, controlledFlow}, sections:[{title, items}]}: the items without their
     * content, a relative url made absolute, and a live class's state from its start and end
     * times.
     */
    private static JSONObject toc(StubServer stub, String courseId) throws JSONException {
        JSONObject seeded = stub.data.getJSONObject("courseTocs").getJSONObject(courseId);
        JSONObject course = course(stub, courseId);
        JSONArray sections = new JSONArray();
        JSONArray seededSections = seeded.getJSONArray("sections");
        long now = System.currentTimeMillis();
        for (int i = 0; i < seededSections.length(); i++) {
            JSONObject section = seededSections.getJSONObject(i);
            JSONArray items = new JSONArray();
            JSONArray seededItems = section.getJSONArray("items");
            for (int j = 0; j < seededItems.length(); j++) {
                JSONObject item = new JSONObject(seededItems.getJSONObject(j).toString());
                item.remove("content");
                if (item.has("url") && !item.getString("url").startsWith("http")) {
                    item.put("url", stub.getUrl() + "/readerapi/" + item.getString("url"));
                }
                if (item.getString("type").equals("liveclass")) {
                    long start = item.getLong("startTime");
                    long end = item.getLong("endTime");
                    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm 'UTC'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    boolean ended = now > end;
                    boolean recorded = ended && !item.optString("recordingId").isEmpty();
                    // A recording that is a page at the item's url is shown, not played or downloaded.
                    boolean recordingPage = ended && item.optBoolean("recordingPage");
                    item.put("secondsTillLive", Math.max(0, (start - now) / 1000))
                            .put("isLive", now >= start && now <= end)
                            .put("streamEnded", ended)
                            .put("startDate", format.format(new Date(start)))
                            .put("hasRecording", recorded)
                            .put("showRecording", recorded || recordingPage)
                            .put("recordingInProgress", item.optBoolean("recordingInProgress"));
                }
                items.put(item);
            }
            sections.put(new JSONObject().put("title", section.getString("title")).put("items", items));
        }
        return new JSONObject().put("course", new JSONObject().put("_id", courseId)
                        .put("title", course.getJSONObject("galridex:resource").getString("galridex:title"))
                        .put("controlledFlow", seeded.optBoolean("controlledFlow")))
                .put("sections", sections);
    }

    /**
     * The course for offline use, unencrypted (DownloadService encrypts it on the device):
     * course_toc.json as toc/get gives it, items/{itemId}.json for each item,
     * {_id, "galridex:resource": {galridex:title, galridex:type, galridex:content}}, and
     * assets/{itemId}/{name} for each image of an article.
     */
    private static byte[] zip(StubServer stub, String courseId) throws JSONException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("course_toc.json"));
            zip.write(toc(stub, courseId).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            JSONArray sections = stub.data.getJSONObject("courseTocs").getJSONObject(courseId).getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONArray items = sections.getJSONObject(i).getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = new JSONObject(items.getJSONObject(j).toString());
                    JSONObject resource = new JSONObject().put("galridex:title", item.getString("title"))
                            .put("galridex:type", item.getString("type"))
                            .put("galridex:content", item.optString("content", item.optString("url")));
                    zip.putNextEntry(new ZipEntry("items/" + item.getString("_id") + ".json"));
                    // An assessment's file is the assessment itself, with its questions and answer key.
                    JSONObject assessment = stub.data.getJSONObject("assessmentContent").optJSONObject(item.getString("_id"));
                    zip.write(new JSONObject().put("_id", item.getString("_id"))
                            .put("galridex:resource", assessment == null ? resource : assessment)
                            .toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                    // An article's images, as the online article serves them.
                    Matcher image = ARTICLE_IMAGE.matcher(item.optString("content"));
                    while (image.find()) {
                        zip.putNextEntry(new ZipEntry("assets/" + item.getString("_id") + "/" + image.group(1)));
                        zip.write(ContentRoutes.cover());
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }
}
