/*
 * Fetches the filter list off the main thread and delivers the outcome to one of the two callback
 * methods. fetch starts a new FetchTask with the caller's callback. Its doInBackground returns
 * either a parsed LibraryFilterModel or a LibraryError as a plain Object. onPostExecute, which
 * AsyncTask runs on the main thread, dispatches on that object's type. No state is shared between
 * calls: each fetch gets its own task and callback.
 */
package utils;

import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.models.LibraryFilterModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import errors.LibraryError;
import network.ApiClient;
import network.HttpResponse;

/**
 * Loads the organisation's course filters (GET library/filters) for the My Courses filter sheet
 * and hands them back on the main thread.
 */
public class FilterLoader {

    public static final FilterLoader instance = new FilterLoader();

    /** Gets the filters, or the reason there are none. */
    public interface FilterCallback {
        void onSuccess(LibraryFilterModel model);

        void onError(LibraryError error);
    }

    private FilterLoader() {
    }

    public void fetch(FilterCallback callback) {
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        new FetchTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Returns a LibraryFilterModel or a LibraryError. */
    private static class FetchTask extends AsyncTask<Void, Void, Object> {

        private final FilterCallback callback;

        FetchTask(FilterCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Offline is reported before any request is made, with the error text "no_internet".
            if (!AppUtils.isNetworkAvailable(ApplicationLevel.getInstance())) {
                return new LibraryError("no_internet");
            }
            try {
                HttpResponse response = ApiClient.get("library/filters", new HashMap<>(), true);
                // Any status other than 200 turns the raw response body into the error text,
                // without parsing it.
                if (response.getStatusCode() != 200) {
                    return new LibraryError(response.getBody());
                }
                return new LibraryFilterModel(new JSONObject(response.getBody()));
            } catch (IOException | JSONException e) {
                // String.valueOf keeps the error text non-null: an exception with no message gives
                // the text "null".
                return new LibraryError(String.valueOf(e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns only these two types, so anything that is not a model is
            // treated as a LibraryError.
            if (result instanceof LibraryFilterModel) {
                callback.onSuccess((LibraryFilterModel) result);
            } else {
                callback.onError((LibraryError) result);
            }
        }
    }
}
