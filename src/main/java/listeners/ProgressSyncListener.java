/*
 * Callbacks a progress sync reports to; onItemCompleted carries the server's response and the id
 * of the completed item.
 */
package listeners;

/**
 * Hears how a ProgressSyncTask went: it started, there is no network, the server marked the item
 * completed, or it failed with a message to show.
 */
public interface ProgressSyncListener {

    void onSyncStarted();

    void onNoInternet();

    void onItemCompleted(String response, String completedItemId);

    void onError(String message);
}
