/*
 * Reads and writes the app's small text caches and names the files of downloaded books. The public
 * methods only choose a key and a file name; read and write build {filesDir}/cache/{key}/{name},
 * so a caller must pass the same key to read back what it wrote. I/O errors do not reach callers:
 * reads fall back to "" and failed writes are only logged.
 */
package jh;

import android.content.Context;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The library's files on the device. Lists are cached as text under {filesDir}/cache/{key}/, so
 * the library and My Courses can show what was loaded last while offline; downloaded books are
 * kept under {filesDir}/books/{userKey}/{bookId}. A cache that was never written reads as "".
 */
public final class BookCacheUtils {

    private static final String DOWNLOADED = "downloaded_books.json";
    private static final String COURSES = "courses.json";

    private BookCacheUtils() {
    }

    /** The cached books of one subject (the old form of the downloaded list). */
    public static String readSubjectCache(String userKey, Context context, String subject) {
        try {
            // The subject is URL-encoded so spaces or slashes stay inside one file name, for
            // example "Maths & Science" becomes subject_Maths+%26+Science.json.
            return read(context, userKey, "subject_" + URLEncoder.encode(subject, "UTF-8") + ".json");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes the downloaded list ({"data":[book items]}) that readDownloadedCache reads: the
     * library writes the merged subject caches back here in the new form.
     */
    public static void writeDownloadedCache(String userKey, Context context, String json) {
        write(context, userKey, DOWNLOADED, json);
    }

    public static String readDownloadedCache(String userKey, Context context) {
        return read(context, userKey, DOWNLOADED);
    }

    /** The last non-empty My Courses answer of the user. */
    public static void writeCourses(String userId, Context context, String body) {
        // This cache is keyed by the user id that is passed in, not by the user key the downloaded
        // list uses.
        write(context, userId, COURSES, body);
    }

    public static String readCourses(String userId, Context context) {
        return read(context, userId, COURSES);
    }

    /** Where a downloaded book of the signed-in user is kept. */
    public static File getBookFile(Context context, String bookId) {
        // The user key is read from ApplicationLevel, so this always names the signed-in user's
        // copy, and it lives under books rather than cache.
        return new File(context.getFilesDir(), "books" + File.separator
                + ApplicationLevel.getInstance().getUserKey() + File.separator + bookId);
    }

    private static String read(Context context, String key, String name) {
        File file = new File(new File(context.getFilesDir(), "cache" + File.separator + key), name);
        try {
            // A missing file and a read error both give "", so callers cannot tell an empty cache
            // from a failure.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static void write(Context context, String key, String name, String text) {
        File dir = new File(context.getFilesDir(), "cache" + File.separator + key);
        // Creates the key folder on the first write; the file is then replaced whole, not appended
        // to.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
