package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the course content area (seed: stubs/data/content.json): the items
 * of the courses (articles, links, assignments, live classes with their recordings, YouTube live
 * classes with their chat), their previews for learners who do not own the course, time and
 * completion reports (kept in the user's course report, see CoreRoutes.reports), assignment
 * submissions, the recordings' and course videos' streams and downloads, article images, and the
 * pages of form, code and SCORM items. It also joins each item into the tables of contents.
 * <p>
 * A learner gets an item only when its course is theirs (CourseRoutes.owns); a preview only when
 * the item is marked "preview". Live class times are seeded relative to the server's start
 * (startsInSeconds, durationSeconds). The recordings are no real video: their bytes are the
 * recording's id repeated up to its sizeBytes, which is enough to stream, download and decrypt.
 */
final class ContentRoutes {

    private ContentRoutes() {
    }

    static void register(StubServer stub) {
        try {
            setTimes(stub.data.getJSONArray("courseItems"), System.currentTimeMillis());
            linkTocs(stub);
        } catch (JSONException e) {
            throw new IllegalStateException("bad content seed", e);
        }

        stub.route("GET", "v1/courses/([^/]+)/articles/([^/]+)/get", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return notEnrolled();
            }
            long start = item.optLong("startTime", 0);
            long end = item.optLong("endTime", Long.MAX_VALUE);
            long time = System.currentTimeMillis();
            JSONObject article = new JSONObject()
                    .put("galridex:title", item.getString("title"))
                    .put("galridex:content", articleContent(item))
                    .put("galridex:allowPrint", item.optBoolean("allowPrint", false));
            if (item.has("startTime")) {
                article.put("galridex:availability", "timebased").put("galridex:startTime", start)
                        .put("galridex:endTime", end).put("galridex:isAvailable", time >= start && time < end);
            }
            return Response.json(article);
        });
        stub.route("GET", "preview/courses/([^/]+)/articles/([^/]+)/get", request -> {
            JSONObject item = previewItem(stub, request);
            return item == null ? notPreview() : Response.text(200, articleContent(item));
        });
        stub.route("GET", "articles/([^/]+)/(?:images|assets)/[^/]+", request -> {
            JSONObject item = JsonUtil.findById(stub.data.getJSONArray("courseItems"), request.group(1));
            return item == null || !owns(stub, request.user(), item.getString("courseId")) ? notEnrolled()
                    : Response.bytes(cover(), "image/png");
        });
        stub.route("POST", "courses/([^/]+)/items/([^/]+)/completed", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return Response.json(new JSONObject().put("response", false)
                        .put("message", "This item is not part of your courses."));
            }
            reportItem(stub, request, item.getString("_id"), request.intParam("time", 0)).put("completed", true);
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("POST", "courses/([^/]+)/time/update", request -> {
            JSONObject item = item(stub, request.group(1), request.param("itemId"));
            if (item == null || !owns(stub, request.user(), request.group(1))) {
                return notEnrolled();
            }
            reportItem(stub, request, item.getString("_id"), request.intParam("time", 0));
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("POST", "courses/([^/]+)/videos/([^/]+)/completed", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return notEnrolled();
            }
            reportItem(stub, request, item.getString("_id"), 0).put("completed", true);
            return Response.json(new JSONObject().put("response", true));
        });

        registerPages(stub);
        registerAssignments(stub);
        registerLiveClasses(stub);
    }

    /**
     * The pages of form, code and SCORM items that the app shows in its web view: a form whose
     * answers are kept in the item's report (activityData) before the page tells the app
     * (FormJsInterface.onSubmit), a code editor that goes back through
     * GraphyCompilerJsInterface.onBackPressed, a live class's recording page (LiveClassActivity adds
     * the session to its requests) and a SCORM lesson (served to anyone: the web view sends the
     * session as cookies, which the stand-in does not read).
     */
    private static void registerPages(StubServer stub) {
        stub.route("GET", "courses/mobile/([^/]+)/activities/([^/]+)/get", request -> page(ownedItem(stub, request),
                "<form><p>Which spices are in your pantry?</p><textarea id=\"answer\"></textarea><button>Submit</button></form>"
                + "<script>document.forms[0].onsubmit = function (e) { e.preventDefault();"
                + " var post = new XMLHttpRequest(); post.open('POST', location.href.replace('/get?', '/submit?'));"
                + " post.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
                + " post.onload = function () { FormJsInterface.onSubmit(); };"
                + " post.send('activityData=' + encodeURIComponent(document.getElementById('answer').value)); };</script>"));
        stub.route("POST", "courses/mobile/([^/]+)/activities/([^/]+)/submit", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return notEnrolled();
            }
            reportItem(stub, request, item.getString("_id"), 0).put("activityData", request.param("activityData"));
            return Response.json(new JSONObject().put("response", true));
        });
        stub.route("GET", "courses/mobile/([^/]+)/codes/([^/]+)", request -> page(ownedItem(stub, request),
                "<textarea rows=\"12\" cols=\"40\">cumin = 2\ncoriander = 3\nprint(coriander / cumin)</textarea>"
                + "<p><button onclick=\"GraphyCompilerJsInterface.onBackPressed()\">Back to the course</button></p>"));
        stub.route("GET", "courses/([^/]+)/liveclasses/([^/]+)/recording", request -> page(ownedItem(stub, request),
                "<p>The class's recording: shaping ladoos while the mixture is warm.</p>"));
        stub.route("GET", "courses/([^/]+)/scorm/([^/]+)/index.html", request -> page(item(stub, request.group(1),
                request.group(2)), "<p>Grind the roasted spices in short pulses, then sieve them.</p>"));
    }

    /** A small HTML page with the item's title; 403 without an item. */
    private static Response page(JSONObject item, String body) throws JSONException {
        if (item == null) {
            return notEnrolled();
        }
        String html = "<html><body><h3>" + item.getString("title") + "</h3>" + body + "</body></html>";
        return Response.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static void registerAssignments(StubServer stub) {
        stub.route("GET", "courses/([^/]+)/assignments/([^/]+)/get", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return notEnrolled();
            }
            JSONObject answer = new JSONObject().put("galridex:resource", assignmentResource(item));
            JSONObject report = submissions(stub, request.user().getString("_id")).optJSONObject(item.getString("_id"));
            if (report != null) {
                answer.put("report", report);
            }
            return Response.json(answer);
        });
        stub.route("GET", "preview/courses/([^/]+)/assignments/([^/]+)/get", request -> {
            JSONObject item = previewItem(stub, request);
            return item == null ? notPreview()
                    : Response.json(new JSONObject().put("galridex:resource", assignmentResource(item)));
        });
        stub.route("GET", "preview/courses/([^/]+)/assignments/([^/]+)/template/download", request -> {
            JSONObject item = previewItem(stub, request);
            return item == null ? notPreview() : Response.bytes(templateBytes(item), "application/octet-stream");
        });
        stub.route("GET", "assignments/([^/]+)/template/get", request -> {
            JSONObject user = request.user();
            String path = request.param("url");
            if (fileBytes(stub, path) == null) {
                return Response.text(404, "no such file");
            }
            return Response.text(200, stub.getUrl() + "/readerapi/files/" + path + "?authToken="
                    + request.param("authToken") + "&userId=" + user.getString("_id"));
        });
        stub.route("GET", "files/(.+)", request -> {
            request.user();
            byte[] bytes = fileBytes(stub, request.group(1));
            return bytes == null ? Response.text(404, "no such file") : Response.bytes(bytes, "application/octet-stream");
        });
        stub.route("POST", "courses/([^/]+)/assignments/([^/]+)/file/mobile/upload", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null || request.file == null) {
                return Response.json(400, new JSONObject().put("response", false));
            }
            String userId = request.user().getString("_id");
            JSONObject report = submissionReport(stub, userId, item.getString("_id"));
            JSONArray data = report.getJSONArray("data");
            String path = "assignments/" + item.getString("_id") + "/" + userId + "/" + data.length() + "/" + request.fileName;
            stub.data.getJSONObject("files").put(path, Base64.getEncoder().encodeToString(request.file));
            data.put(submission().put("fileName", request.fileName).put("filePath", path).put("fileSize", request.file.length));
            return Response.json(new JSONObject().put("response", true).put("filePath", path));
        });
        stub.route("POST", "courses/([^/]+)/assignments/([^/]+)/notes/save", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return notEnrolled();
            }
            JSONArray data = submissionReport(stub, request.user().getString("_id"), item.getString("_id")).getJSONArray("data");
            if (request.param("addToLast").equals("true") && data.length() > 0) {
                data.getJSONObject(data.length() - 1).put("notes", request.param("notes"));
            } else {
                data.put(submission().put("notes", request.param("notes")));
            }
            return Response.json(new JSONObject().put("response", true));
        });
    }

    private static void registerLiveClasses(StubServer stub) {
        stub.route("GET", "v1/courses/([^/]+)/liveclasses/([^/]+)/get", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null) {
                return notEnrolled();
            }
            long time = System.currentTimeMillis();
            long start = item.getLong("startTime");
            boolean ended = time >= item.getLong("endTime");
            JSONObject resource = new JSONObject()
                    .put("galridex:preClassMessage", item.optString("preClassMessage"))
                    .put("galridex:postClassMessage", item.optString("postClassMessage"))
                    .put("galridex:isLive", time >= start && !ended)
                    .put("galridex:streamEnded", ended);
            if (item.has("waitingMessage")) {
                resource.put("error", item.getString("waitingMessage"));
            }
            return Response.json(new JSONObject().put("secondsTillLive", Math.max(0, (start - time) / 1000))
                    .put("url", item.optString("url")).put("galridex:resource", resource));
        });
        stub.route("GET", "courses/([^/]+)/liveclasses/([^/]+)/videos/([^/]+)/get", request -> {
            JSONObject recording = ownedRecording(stub, request);
            if (recording == null) {
                return notEnrolled();
            }
            return Response.json(new JSONObject().put("galridex:resource", new JSONObject()
                    .put("galridex:underProcess", recording.optBoolean("underProcess", false))
                    .put("galridex:completed", recording.optBoolean("completed", true))
                    .put("galridex:description", recording.optString("description"))));
        });
        stub.route("GET", "courses/([^/]+)/liveclasses/([^/]+)/videos/([^/]+)/index.m3u8", request -> {
            JSONObject recording = ownedRecording(stub, request);
            if (recording == null) {
                return notEnrolled();
            }
            return playlist(request);
        });
        stub.route("GET", "courses/([^/]+)/liveclasses/([^/]+)/videos/([^/]+)/segment0.ts", request -> {
            JSONObject recording = ownedRecording(stub, request);
            return recording == null ? notEnrolled() : Response.bytes(recordingBytes(recording), "video/mp2t");
        });
        stub.route("GET", "courses/([^/]+)/videos/([^/]+)/download/v1", request -> {
            JSONObject item = ownedItem(stub, request);
            JSONObject recording = item == null ? null
                    : JsonUtil.find(stub.data.getJSONArray("recordings"), "liveClassId", item.getString("_id"));
            return recording == null ? notEnrolled() : Response.bytes(recordingBytes(recording), "video/mp4");
        });
        stub.route("GET", "courses/([^/]+)/videos/([^/]+)/(index\\.m3u8|segment0\\.ts)", request -> {
            JSONObject item = ownedItem(stub, request);
            if (item == null || !item.getString("type").equals("video")) {
                return notEnrolled();
            }
            return request.group(3).startsWith("index") ? playlist(request) : Response.bytes(recordingBytes(item), "video/mp2t");
        });
        stub.route("GET", "videos/([^/]+)/cover", request -> Response.bytes(cover(), "image/png"));
        stub.route("GET", "liveclasses/([^/]+)/chat", request -> {
            JSONObject chat = chat(stub, request);
            if (chat == null) {
                return Response.text(403, "not in this chat");
            }
            JSONArray messages = chat.getJSONArray("messages");
            JSONArray newer = new JSONArray();
            boolean after = request.param("after").isEmpty();
            for (int i = 0; i < messages.length(); i++) {
                if (after) {
                    newer.put(messages.get(i));
                }
                after = after || messages.getJSONObject(i).getString("id").equals(request.param("after"));
            }
            return Response.json(new JSONObject().put("enabled", chat.getBoolean("enabled"))
                    .put("blocked", isBlocked(chat, request)).put("messages", newer));
        });
        stub.route("POST", "liveclasses/([^/]+)/chat", request -> {
            JSONObject chat = chat(stub, request);
            if (chat == null || !chat.getBoolean("enabled") || isBlocked(chat, request)) {
                return Response.json(403, new JSONObject().put("response", false));
            }
            JSONArray messages = chat.getJSONArray("messages");
            messages.put(new JSONObject().put("id", "m" + (messages.length() + 1)).put("fname", request.param("fname"))
                    .put("text", request.param("message")).put("time", System.currentTimeMillis())
                    .put("userId", request.param("userId")));
            return Response.json(new JSONObject().put("response", true));
        });
    }

    /** Turns the seed's times relative to now into startTime and endTime (epoch ms). */
    private static void setTimes(JSONArray items, long now) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("startsInSeconds")) {
                long start = now + item.getLong("startsInSeconds") * 1000;
                item.put("startTime", start).put("endTime", start + item.optLong("durationSeconds", 3600) * 1000);
            }
        }
    }

    /**
     * Gives each item of the tables of contents (courses.json: ids, titles, types and display
     * flags) what its course item here holds: its address, content (a link's is its URL), live
     * times and messages, video id, chat token, recording id and whether it is still processed, and
     * whether its recording is a page (recordingPage).
     */
    private static void linkTocs(StubServer stub) throws JSONException {
        JSONObject tocs = stub.data.getJSONObject("courseTocs");
        for (Iterator<String> courseIds = tocs.keys(); courseIds.hasNext(); ) {
            String courseId = courseIds.next();
            JSONArray sections = tocs.getJSONObject(courseId).getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONArray items = sections.getJSONObject(i).getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject entry = items.getJSONObject(j);
                    JSONObject item = item(stub, courseId, entry.getString("_id"));
                    if (item == null) {
                        continue;
                    }
                    for (String key : new String[] {"url", "content", "startTime", "endTime", "preClassMessage",
                            "postClassMessage", "videoId", "recordingPage"}) {
                        if (item.has(key)) {
                            entry.put(key, item.get(key));
                        }
                    }
                    if (item.getString("type").equals("link")) {
                        entry.put("content", articleContent(item));
                    }
                    if (item.has("chat")) {
                        entry.put("chatToken", item.getJSONObject("chat").getString("chatToken"));
                    }
                    JSONObject recording = JsonUtil.find(stub.data.getJSONArray("recordings"), "liveClassId", item.getString("_id"));
                    if (recording != null) {
                        entry.put("recordingId", recording.getString("_id"))
                                .put("recordingInProgress", recording.optBoolean("underProcess"));
                    }
                }
            }
        }
    }

    /** The item of the path's course (group 1) and item (group 2) if the user owns the course. */
    private static JSONObject ownedItem(StubServer stub, Request request) throws Exception {
        JSONObject user = request.user();
        JSONObject item = item(stub, request.group(1), request.group(2));
        return item != null && owns(stub, user, request.group(1)) ? item : null;
    }

    /** The item of the path if it is one of its course's free previews. */
    private static JSONObject previewItem(StubServer stub, Request request) {
        JSONObject item = item(stub, request.group(1), request.group(2));
        return item != null && item.optBoolean("preview", false) ? item : null;
    }

    /** The recording of the path (group 3) of a live class (group 2) the user may see. */
    private static JSONObject ownedRecording(StubServer stub, Request request) throws Exception {
        JSONObject item = ownedItem(stub, request);
        JSONObject recording = JsonUtil.findById(stub.data.getJSONArray("recordings"), request.group(3));
        return item != null && recording != null && recording.getString("liveClassId").equals(item.getString("_id"))
                ? recording : null;
    }

    private static JSONObject item(StubServer stub, String courseId, String itemId) {
        JSONObject item = JsonUtil.findById(stub.data.optJSONArray("courseItems"), itemId);
        return item != null && item.optString("courseId").equals(courseId) ? item : null;
    }

    /** The course is the user's by the courses area's rule: granted, or in a granted package. */
    private static boolean owns(StubServer stub, JSONObject user, String courseId) throws JSONException {
        return CourseRoutes.owns(stub, user.optString("_id"), courseId);
    }

    /** The chat of a live class item (group 1), for a signed-in user holding its chat token. */
    private static JSONObject chat(StubServer stub, Request request) throws Exception {
        JSONObject user = request.user();
        JSONObject item = JsonUtil.findById(stub.data.getJSONArray("courseItems"), request.group(1));
        if (item == null || !item.has("chat") || !owns(stub, user, item.getString("courseId"))) {
            return null;
        }
        JSONObject chat = item.getJSONObject("chat");
        return chat.getString("chatToken").equals(request.param("chatToken")) ? chat : null;
    }

    private static boolean isBlocked(JSONObject chat, Request request) {
        JSONArray blocked = chat.optJSONArray("blockedUserIds");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            if (blocked.optString(i).equals(request.param("userId"))) {
                return true;
            }
        }
        return false;
    }

    /** An article's HTML, or a link item's URL. */
    private static String articleContent(JSONObject item) throws JSONException {
        return item.getString("type").equals("link") ? item.getString("url") : item.getString("content");
    }

    /**
     * Adds seconds to the item in the user's report of the course (group 1 of the path) and to the
     * course's total; returns the item's entry {itemId, completed, timeSpent}.
     */
    private static JSONObject reportItem(StubServer stub, Request request, String itemId, int seconds) throws Exception {
        JSONObject reports = CoreRoutes.reports(stub, request.user().getString("_id"));
        JSONObject report = reports.optJSONObject(request.group(1));
        if (report == null) {
            report = new JSONObject().put("totalTime", 0).put("progress", 0).put("completed", false)
                    .put("courseItems", new JSONArray());
            reports.put(request.group(1), report);
        }
        report.put("totalTime", report.optLong("totalTime", 0) + seconds);
        JSONArray entries = report.getJSONArray("courseItems");
        JSONObject entry = JsonUtil.find(entries, "itemId", itemId);
        if (entry == null) {
            entry = new JSONObject().put("itemId", itemId).put("completed", false).put("timeSpent", 0);
            entries.put(entry);
        }
        return entry.put("timeSpent", entry.optLong("timeSpent", 0) + seconds);
    }

    private static JSONObject assignmentResource(JSONObject item) throws JSONException {
        JSONObject resource = new JSONObject().put("galridex:title", item.getString("title"))
                .put("galridex:instructions", item.optString("instructions"))
                .put("galridex:confirmation", item.optString("confirmation"));
        if (item.has("templateFile")) {
            resource.put("galridex:fileName", item.getString("templateFile"))
                    .put("galridex:filePath", templatePath(item))
                    .put("galridex:fileSize", templateBytes(item).length);
        }
        return resource;
    }

    private static String templatePath(JSONObject item) throws JSONException {
        return "assignments/" + item.getString("_id") + "/template/" + item.getString("templateFile");
    }

    private static byte[] templateBytes(JSONObject item) throws JSONException {
        return item.optString("templateText").getBytes(StandardCharsets.UTF_8);
    }

    /** A stored file: an assignment's template or a submitted file; null when none. */
    private static byte[] fileBytes(StubServer stub, String path) throws JSONException {
        JSONArray items = stub.data.getJSONArray("courseItems");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("templateFile") && templatePath(item).equals(path)) {
                return templateBytes(item);
            }
        }
        String stored = stub.data.getJSONObject("files").optString(path, null);
        return stored == null ? null : Base64.getDecoder().decode(stored);
    }

    /** The users' assignment reports: userId -> itemId -> {status, data: [submissions]}. */
    private static JSONObject submissions(StubServer stub, String userId) throws JSONException {
        JSONObject all = stub.data.getJSONObject("assignmentReports");
        if (!all.has(userId)) {
            all.put(userId, new JSONObject());
        }
        return all.getJSONObject(userId);
    }

    /** The user's report of the assignment, created on the first submission; a new one is under review. */
    private static JSONObject submissionReport(StubServer stub, String userId, String itemId) throws JSONException {
        JSONObject mine = submissions(stub, userId);
        if (!mine.has(itemId)) {
            mine.put(itemId, new JSONObject().put("data", new JSONArray()));
        }
        return mine.getJSONObject(itemId).put("status", "under review");
    }

    private static JSONObject submission() throws JSONException {
        return new JSONObject().put("date", new JSONObject().put("time", System.currentTimeMillis()))
                .put("status", "under review").put("message", "").put("notes", "")
                .put("fileName", "").put("filePath", "").put("fileSize", 0);
    }

    /** An HLS playlist of one segment, segment0.ts, whose URL keeps the request's auth query. */
    private static Response playlist(Request request) {
        String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n"
                + "segment0.ts?authToken=" + request.param("authToken") + "&userId=" + request.param("userId")
                + "\n#EXT-X-ENDLIST\n";
        return Response.bytes(playlist.getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
    }

    private static byte[] recordingBytes(JSONObject recording) throws JSONException {
        byte[] unit = ("recording " + recording.getString("_id") + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[recording.optInt("sizeBytes", 65536)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = unit[i % unit.length];
        }
        return bytes;
    }

    /** A plain 16:9 image: a video's cover or an article's picture. */
    static byte[] cover() throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xC2410C));
        graphics.fillRect(0, 0, 320, 180);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Response notEnrolled() {
        return Response.text(403, "You are not enrolled in this course");
    }

    private static Response notPreview() {
        return Response.text(403, "This item has no preview");
    }
}
