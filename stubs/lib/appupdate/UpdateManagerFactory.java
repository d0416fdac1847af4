package appupdate;

import android.content.Context;

/**
 * Stand-in for the app store's in-app update service (not served here). It always answers that
 * no update is available; only a test's own call to {@link #setAvailableUpdate} makes it offer
 * one.
 */
public final class UpdateManagerFactory {

    private static UpdateInfo offered = new UpdateInfo(1, false);

    private UpdateManagerFactory() {
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(offered);
    }

    /** For tests: offer an update (availability 2) whose immediate type is allowed or not. */
    public static void setAvailableUpdate(boolean available, boolean immediateAllowed) {
        offered = new UpdateInfo(available ? 2 : 1, immediateAllowed);
    }
}
