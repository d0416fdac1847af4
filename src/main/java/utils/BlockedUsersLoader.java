/*
 * Fetches the blocked user ids in the background and delivers them on the main thread.
 * doInBackground checks connectivity, calls the server and collects the ids from the body's data
 * array into a set; onPostExecute then hands the result to the callback. Every failure path
 * returns null rather than an empty list, so null means unknown.
 */
package utils;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.galridex.reader.models.BlockedUsersList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import network.ApiClient;
import network.HttpResponse;

/**
 * Loads the ids of the users the current user has blocked (GET users/blocked) and hands them to
 * the callback on the main thread. Offline, or when the request fails, the callback gets null,
 * so the caller keeps the list it had.
 */
public class BlockedUsersLoader extends AsyncTask<Void, Void, BlockedUsersList> {

    /** Receives the loaded list, or null. */
    public interface Callback {
        void onLoaded(BlockedUsersList users);
    }

    /**
     * Used only as the Context for the connectivity check.
     */
    private final FragmentActivity activity;
    private final Callback callback;

    public BlockedUsersLoader(FragmentActivity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected BlockedUsersList doInBackground(Void... params) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            return null;
        }
        try {
            HttpResponse response = ApiClient.get("users/blocked", new HashMap<>());
            if (response.getStatusCode() != 200) {
                return null;
            }
            // The body is expected as {data:[id, …]}. A missing data array or a body that is not
            // an object throws JSONException, which is caught below as a failure.
            JSONArray ids = new JSONObject(response.getBody()).getJSONArray("data");
            // The set drops duplicate ids.
            Set<String> userIds = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                userIds.add(ids.getString(i));
            }
            return new BlockedUsersList(userIds);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BlockedUsersList users) {
        callback.onLoaded(users);
    }
}
