/*
 * Static helper whose result comes from AppUtils.getCustomTabOpener(activity) alone; the other
 * five arguments do not change what is returned.
 */
package com.galridex.reader.reciever;

import android.app.Activity;

import browser.CustomTabOpener;
import utils.AppUtils;

/**
 * Gives the opener of a course link item's custom tab, or null when no browser offers custom
 * tabs (the caller then shows the link in its own viewer). The tab is a plain one: the shared
 * CustomTabOpener offers no way to add the "next item" bottom bar the caller labels, so the
 * item's ids, the label and the sample flag are not shown in it.
 */
public final class CustomTabsBottomBarManager {

    /**
     * Private so the class cannot be instantiated; its one method is static.
     */
    private CustomTabsBottomBarManager() {
    }

    public static CustomTabOpener createTabOpener(Activity activity, String courseId, String itemId,
                                                  boolean showBottomBar, String nextLabel, boolean isSample) {
        return AppUtils.getCustomTabOpener(activity);
    }
}
