package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lookups over the stand-in server's JSON store.
 */
final class JsonUtil {

    private JsonUtil() {
    }

    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    /** The object of the array whose _id is id; null when none. */
    static JSONObject findById(JSONArray array, String id) {
        return find(array, "_id", id);
    }

    static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    /** The objects of the array whose key has the value. */
    static JSONArray filter(JSONArray array, String key, String value) {
        JSONArray result = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                result.put(item);
            }
        }
        return result;
    }
}
