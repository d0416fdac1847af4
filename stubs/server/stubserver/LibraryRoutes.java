/*
 * Registers route handlers on the StubServer that answer from its in-memory JSON data, deciding
 * ownership by searching the grants array for a matching userId and itemId pair. The circleData
 * route picks a catalog by type (courses also takes in the packages). It keeps items the user
 * owns, or categories with a visible descendant, at the requested level that match the queryData
 * paths and the lowercased title search. It adds report progress to copies of the kept items and
 * pages the result with a default limit of 12. Book downloads are built on request: a
 * hand-assembled PDF for the pdf or fixed formats, else the same HTML the content route returns.
 * The video playlist lists ten-second segments covering galridex:duration, with a shorter last one
 * (95 seconds gives nine of 10 and one of 5). The segment route answers only for indices below the
 * duration, serving the same null-packet bytes rather than footage.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * Stand-in server routes of the library (seed: stubs/data/library.json, the catalog arrays
 * books and videos). v1/users/circleData/get lists the items of every type (books, courses,
 * assessments, videos, packages) that the user's grants give, filtered and paged; the book
 * routes give the subjects, covers, downloads (a PDF made from the book's chapters, or its HTML
 * for a reflowable book) and contents; a video's stream is an HLS playlist.
 */
final class LibraryRoutes {

    /** Length of one HLS segment, seconds. */
    private static final int SEGMENT_SECONDS = 10;

    private LibraryRoutes() {
    }

    static void register(StubServer stub) {
        stub.route("GET", "v1/users/circleData/get", request -> {
            String userId = request.user().getString("_id");
            JSONArray catalog = catalog(stub, request.param("type"));
            if (catalog == null) {
                return Response.text(400, "unknown type");
            }
            JSONObject query = new JSONObject(request.param("queryData").isEmpty() ? "{}" : request.param("queryData"));
            String search = request.param("searchQuery").toLowerCase(Locale.ROOT);
            int level = request.intParam("categoryLevel", 1);
            JSONArray found = new JSONArray();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject item = catalog.getJSONObject(i);
                JSONObject resource = item.getJSONObject("galridex:resource");
                if (visible(stub, userId, catalog, item) && resource.optInt("galridex:level", 1) == level
                        && matches(item, query)
                        && resource.optString("galridex:title").toLowerCase(Locale.ROOT).contains(search)) {
                    found.put(withProgress(stub, userId, item));
                }
            }
            return Response.json(new JSONObject().put("data", page(found, request, 12)));
        });
        stub.route("GET", "v1/users/books/circles", request -> {
            JSONArray books = ownedBooks(stub, request.user().getString("_id"), null);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (int i = 0; i < books.length(); i++) {
                counts.merge(books.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:subject"), 1, Integer::sum);
            }
            JSONArray subjects = new JSONArray();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                subjects.put(new JSONObject().put("_id", new JSONObject().put("subject", entry.getKey()))
                        .put("count", entry.getValue()));
            }
            return Response.json(subjects);
        });
        stub.route("GET", "books/subjects/(.+)", request -> Response.json(
                page(ownedBooks(stub, request.user().getString("_id"), request.group(1)), request, 500)));
        stub.route("GET", "books/([^/]+)/cover", request -> {
            JSONObject book = JsonUtil.findById(stub.data.optJSONArray("books"), request.group(1));
            return book == null ? Response.text(404, "no such book") : Response.bytes(cover(book.getString("_id")), "image/png");
        });
        stub.route("GET", "books/([^/]+)/content", request -> {
            JSONObject book = ownedItem(stub, request, "books");
            return book == null ? Response.text(403, "not in your library")
                    : Response.bytes(html(book).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        stub.route("GET", "books/([^/]+)/download", request -> {
            JSONObject book = ownedItem(stub, request, "books");
            if (book == null) {
                return Response.text(403, "not in your library");
            }
            String format = book.getJSONObject("galridex:resource").optString("galridex:format", "reflow");
            return format.equals("pdf") || format.equals("fixed") ? Response.bytes(pdf(book), "application/pdf")
                    : Response.bytes(html(book).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        stub.route("GET", "videos/([^/]+)/index\\.m3u8", request -> {
            JSONObject video = ownedItem(stub, request, "videos");
            if (video == null) {
                return Response.text(403, "not in your library");
            }
            // Segment URLs carry the request's auth query, which relative URLs would lose.
            String auth = "?authToken=" + request.param("authToken") + "&userId=" + request.param("userId");
            int seconds = video.getJSONObject("galridex:resource").optInt("galridex:duration", SEGMENT_SECONDS);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i * SEGMENT_SECONDS < seconds; i++) {
                playlist.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - i * SEGMENT_SECONDS))
                        .append(".0,\nsegment").append(i).append(".ts").append(auth).append('\n');
            }
            playlist.append("#EXT-X-ENDLIST\n");
            return Response.bytes(playlist.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
        });
        stub.route("GET", "videos/([^/]+)/segment(\\d+)\\.ts", request -> {
            JSONObject video = ownedItem(stub, request, "videos");
            if (video == null) {
                return Response.text(403, "not in your library");
            }
            int seconds = video.getJSONObject("galridex:resource").optInt("galridex:duration", SEGMENT_SECONDS);
            if (Integer.parseInt(request.group(2)) * SEGMENT_SECONDS >= seconds) {
                return Response.text(404, "no such segment");
            }
            return Response.bytes(nullPackets(), "video/mp2t");
        });
    }

    /**
     * The catalog of a circleData type. My Courses lists the user's packages beside the courses
     * (it opens a package's courses from the list).
     */
    private static JSONArray catalog(StubServer stub, String type) {
        switch (type) {
            case "books":
            case "videos":
            case "assessments":
            case "packages":
                return stub.data.optJSONArray(type) == null ? new JSONArray() : stub.data.optJSONArray(type);
            case "courses":
                JSONArray all = new JSONArray();
                for (String name : new String[]{"courses", "packages"}) {
                    JSONArray items = stub.data.optJSONArray(name);
                    for (int i = 0; items != null && i < items.length(); i++) {
                        all.put(items.opt(i));
                    }
                }
                return all;
            default:
                return null;
        }
    }

    private static boolean owns(StubServer stub, String userId, String itemId) {
        JSONArray grants = stub.data.optJSONArray("grants");
        for (int i = 0; grants != null && i < grants.length(); i++) {
            JSONObject grant = grants.optJSONObject(i);
            if (userId.equals(grant.optString("userId")) && itemId.equals(grant.optString("itemId"))) {
                return true;
            }
        }
        return false;
    }

    /** An item the user owns; a category is shown when it holds something the user can see. */
    private static boolean visible(StubServer stub, String userId, JSONArray catalog, JSONObject item) throws JSONException {
        if (!item.getJSONObject("galridex:resource").optBoolean("galridex:isCategory", false)) {
            return owns(stub, userId, item.getString("_id"));
        }
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject child = catalog.getJSONObject(i);
            if (item.getString("_id").equals(child.getJSONObject("galridex:resource").optString("galridex:category"))
                    && visible(stub, userId, catalog, child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the item has, at each dotted path of queryData (e.g.
     * "galridex:resource.galridex:filter1"), one of the values given there.
     */
    private static boolean matches(JSONObject item, JSONObject query) throws JSONException {
        for (String path : JsonUtil.keys(query)) {
            Object value = item;
            for (String key : path.split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            JSONArray wanted = query.optJSONArray(path) == null ? new JSONArray().put(query.get(path)) : query.getJSONArray(path);
            JSONArray have = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            boolean found = false;
            for (int i = 0; i < wanted.length() && !found; i++) {
                for (int j = 0; j < have.length() && !found; j++) {
                    found = String.valueOf(wanted.opt(i)).equals(String.valueOf(have.opt(j)));
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** A copy of a course with the progress of the user's course report. */
    private static JSONObject withProgress(StubServer stub, String userId, JSONObject item) throws JSONException {
        JSONObject report = CoreRoutes.reports(stub, userId).optJSONObject(item.getString("_id"));
        JSONObject copy = new JSONObject(item.toString());
        if (report != null) {
            copy.put("progress", report.optInt("progress", 0));
        }
        return copy;
    }

    /** {data: items[skip, skip+limit), total} by the request's skip and limit. */
    private static JSONObject page(JSONArray items, Request request, int defaultLimit) throws JSONException {
        int skip = request.intParam("skip", 0);
        int limit = request.intParam("limit", defaultLimit);
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.length() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put("data", page).put("total", items.length());
    }

    /** The user's books, of one subject when subject is not null. */
    private static JSONArray ownedBooks(StubServer stub, String userId, String subject) throws JSONException {
        JSONArray books = stub.data.optJSONArray("books");
        JSONArray owned = new JSONArray();
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (owns(stub, userId, book.getString("_id")) && (subject == null
                    || subject.equals(book.getJSONObject("galridex:resource").optString("galridex:subject")))) {
                owned.put(book);
            }
        }
        return owned;
    }

    /** The item of the array named by the path's first group, if the request's user owns it. */
    private static JSONObject ownedItem(StubServer stub, Request request, String array) throws Exception {
        JSONObject item = JsonUtil.findById(stub.data.optJSONArray(array), request.group(1));
        return item != null && owns(stub, request.user().getString("_id"), item.getString("_id")) ? item : null;
    }

    private static String html(JSONObject book) throws JSONException {
        JSONObject resource = book.getJSONObject("galridex:resource");
        StringBuilder html = new StringBuilder("<html><body><h1>").append(resource.getString("galridex:title")).append("</h1>");
        JSONArray chapters = resource.getJSONArray("galridex:chapters");
        for (int i = 0; i < chapters.length(); i++) {
            html.append("<h2>").append(chapters.getJSONObject(i).getString("title")).append("</h2><p>")
                    .append(chapters.getJSONObject(i).getString("text")).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    /**
     * A PDF (A5 pages, Helvetica) with one page per chapter: its title, then its text in lines of
     * at most 60 characters. The xref table holds each object's byte offset.
     */
    private static byte[] pdf(JSONObject book) throws JSONException {
        JSONArray chapters = book.getJSONObject("galridex:resource").getJSONArray("galridex:chapters");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < chapters.length(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + chapters.length() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < chapters.length(); i++) {
            StringBuilder text = new StringBuilder("BT /F1 18 Tf 40 540 Td 16 TL (")
                    .append(pdfText(chapters.getJSONObject(i).getString("title"))).append(") Tj T* /F1 11 Tf");
            for (String line : wrap(chapters.getJSONObject(i).getString("text"))) {
                text.append(" T* (").append(pdfText(line)).append(") Tj");
            }
            String stream = text.append(" ET").toString();
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The words of text in lines of at most 60 characters. */
    private static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() >= 60) {
                lines.add(line.toString().trim());
                line.setLength(0);
            }
            line.append(word).append(' ');
        }
        lines.add(line.toString().trim());
        return lines;
    }

    private static String pdfText(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** A 90x120 PNG in a colour of its own for each id. */
    private static byte[] cover(String id) throws IOException {
        BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        int colour = java.awt.Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < 90; x++) {
            for (int y = 0; y < 120; y++) {
                image.setRGB(x, y, y < 100 ? colour : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * One segment of MPEG-TS null packets (PID 0x1FFF): a well-formed transport stream with no
     * picture, as the stand-in has no footage to serve.
     */
    private static byte[] nullPackets() {
        byte[] segment = new byte[188 * 64];
        java.util.Arrays.fill(segment, (byte) 0xff);
        for (int i = 0; i < segment.length; i += 188) {
            segment[i] = 0x47;
            segment[i + 1] = 0x1f;
            segment[i + 2] = (byte) 0xff;
            segment[i + 3] = 0x10;
        }
        return segment;
    }
}
