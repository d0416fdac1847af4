package utils;

import android.os.Handler;
import android.os.Looper;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONObject;

import models.ErrorResponse;

/**
 * Stand-in for the outside IP-information service (where the device's address is, sent with a
 * completed sign-up). That service cannot be reached here: the stand-in answers on the main
 * thread with an empty result, or with a failure when the device has no network.
 */
public final class IpInfoProvider {

    public static final IpInfoProvider INSTANCE = new IpInfoProvider();

    private IpInfoProvider() {
    }

    public void fetchIpInfo(IpInfoCallback callback) {
        boolean online = AppUtils.isNetworkAvailable(ApplicationLevel.getInstance());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) {
                callback.onSuccess(new JSONObject());
            } else {
                callback.onFailure(new ErrorResponse("No network", 0));
            }
        });
    }

    /** The answer of one lookup. */
    public interface IpInfoCallback {
        void onFailure(ErrorResponse error);

        void onSuccess(JSONObject ipInfo);
    }
}
