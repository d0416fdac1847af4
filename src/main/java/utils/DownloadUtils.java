/*
 * Manages downloaded files in app-private storage and the per-item download status map. Each
 * status change reads the whole JSON map from PreferenceHelper through readStatus, changes one
 * entry and writes the whole map back; hasActiveDownloads only reads it. deleteItemFiles works on
 * the folder {root}/{userId}/{courseId} and leaves the status map untouched.
 */
package utils;

import android.content.Context;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Download folders and the download status of course items, kept in PreferenceHelper as
 * {"courseId-itemId": {status, progress}}; status is QUEUED, DOWNLOADING, DOWNLOADED, FAILED or
 * CANCELLED.
 */
public final class DownloadUtils {

    private DownloadUtils() {
    }

    /** The app's own download folder. */
    public static String getDownloadRootPath(Context context) {
        // getFilesDir is the app's private storage, so no storage permission is needed.
        return new File(context.getFilesDir(), "downloads").getAbsolutePath();
    }

    /** Deletes the item's files in the course folder. */
    public static void deleteItemFiles(String courseId, String itemId, Context context) {
        String userId = ApplicationLevel.getInstance().getUserId();
        // The user id is part of the path, so each user's downloads are kept apart.
        File courseDir = new File(getDownloadRootPath(context), userId + File.separator + courseId);
        File[] files = courseDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, and then there is
        // nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteMatching(file, itemId);
        }
    }

    /**
     * Walks subfolders recursively and deletes files whose names start with itemId, for example
     * "42.mp4" and "42_notes.pdf" for item 42; the folders themselves are kept.
     */
    private static void deleteMatching(File file, String itemId) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                deleteMatching(children[i], itemId);
            }
        } else if (file.getName().startsWith(itemId)) {
            file.delete();
        }
    }

    public static void removeItemStatus(PreferenceHelper prefs, String courseId, String itemId) {
        JSONObject status = readStatus(prefs);
        status.remove(courseId + "-" + itemId);
        prefs.setDownloadStatusJson(status.toString());
    }

    public static void updateItemStatus(PreferenceHelper prefs, String courseId, String itemId, String state, int progress) {
        JSONObject status = readStatus(prefs);
        try {
            // The key is "{courseId}-{itemId}". put replaces any earlier entry, so only the latest
            // state and progress are kept.
            status.put(courseId + "-" + itemId, new JSONObject().put("status", state).put("progress", progress));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.setDownloadStatusJson(status.toString());
    }

    /** True while any item is queued or downloading. */
    public static boolean hasActiveDownloads(PreferenceHelper prefs) {
        JSONObject status = readStatus(prefs);
        Iterator<String> keys = status.keys();
        while (keys.hasNext()) {
            // Entries that are not objects count as inactive.
            JSONObject item = status.optJSONObject(keys.next());
            String state = item == null ? "" : item.optString("status");
            if (state.equals("QUEUED") || state.equals("DOWNLOADING")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject readStatus(PreferenceHelper prefs) {
        try {
            String json = prefs.getDownloadStatusJson();
            // An empty or unparsable stored value reads as an empty map, and the next write
            // replaces it.
            return json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
