package appupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app update manager: reports the offered update; a started flow installs
 * nothing.
 */
public class UpdateManager {

    private final UpdateInfo info;

    UpdateManager(UpdateInfo info) {
        this.info = info;
    }

    public UpdateTask getUpdateInfo() {
        return new UpdateTask(info);
    }

    public void startUpdateFlow(UpdateInfo updateInfo, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }

    /** A pending answer; its listener is called on the main thread. */
    public static class UpdateTask {
        private final UpdateInfo info;

        UpdateTask(UpdateInfo info) {
            this.info = info;
        }

        public UpdateTask addSuccessListener(SuccessListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(info));
            return this;
        }
    }

    /** Called with the update state once it is known. */
    public interface SuccessListener {
        void onSuccess(UpdateInfo info);
    }
}
