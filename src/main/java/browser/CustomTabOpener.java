/*
 * Picks the first installed browser that can serve custom tabs and launches URLs through it.
 * create scans the browsers that handle a plain https view intent. It keeps the first one whose
 * package also resolves the custom-tabs connection service. open then pins every launch to that
 * package.
 */
package browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import java.util.List;

/**
 * Opens a URL in a browser's custom tab. {@link #create(Activity)} gives null when no installed
 * browser supports custom tabs, so callers fall back to their own viewer.
 */
public class CustomTabOpener {

    private final String browserPackage;

    private CustomTabOpener(String browserPackage) {
        this.browserPackage = browserPackage;
    }

    public static CustomTabOpener create(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        // Only the scheme matters here: the query lists the activities that can view https links.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        List<ResolveInfo> browsers = manager.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo browser : browsers) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                    .setPackage(browser.activityInfo.packageName);
            if (manager.resolveService(serviceIntent, 0) != null) {
                return new CustomTabOpener(browser.activityInfo.packageName);
            }
        }
        return null;
    }

    public void open(Activity activity, Uri uri) {
        CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
        // Restricts the launch to the browser chosen in create.
        tab.intent.setPackage(browserPackage);
        tab.launchUrl(activity, uri);
    }
}
