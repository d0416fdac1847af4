/*
 * Gives other screens two fixed entry points into the inherited home screen, passing the names
 * "Store" and "Public Forum" to navigateAndRefresh.
 */
package com.galridex.reader.home.activities;

import com.galridex.reader.activity.HomeScreenActivity;

/**
 * The launcher: the home screen under the name other screens start and cast to. The courses
 * screen's empty state uses it to open the store or the forum.
 */
public class HomeActivity extends HomeScreenActivity {

    public void openStore() {
        navigateAndRefresh("Store");
    }

    public void openDiscussions() {
        navigateAndRefresh("Public Forum");
    }
}
