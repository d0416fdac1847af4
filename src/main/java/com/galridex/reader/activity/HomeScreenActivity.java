/*
 * Runs the app's home screen: a navigation drawer, a collapsing app bar with an auto-sliding offer
 * pager and tabs, an options menu, and a content frame whose fragment is swapped by tab title.
 * Drawer taps, menu items, intent extras and resume flags all funnel into navigateTo, which turns
 * a title into an internal code and then replaces the content fragment, opens another activity or
 * URL, or asks the user to log in; selectDrawerItem then checks the matching drawer entry. The
 * currentTab string is the shared state: it decides which menu items onPrepareOptionsMenu shows,
 * which app bar layout onResume applies, and whether navigateTo skips reloading a tab that is
 * already shown. Public static flags let other screens request a return home, a jump to the
 * library, a logout or a profile picture refresh, which run on the next resume or restart. In
 * onCreate, blogEnabled must be read from the app settings before updateNavigationMenu runs,
 * because that method removes the Blog item when the flag is false.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.swadcooking.android.R;

import adapters.OfferPagerAdapter;

import appupdate.UpdateInfo;
import appupdate.UpdateManager;
import appupdate.UpdateManagerFactory;

import browser.CustomTabOpener;

import utils.DownloadUtils;
import utils.LocaleHelper;
import utils.AppUtils;
import utils.PreferenceHelper;



import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import fragments.AffiliateFragment;
import fragments.CartDialog;
import app.discussion.DiscussionFragment;
import fragments.LibraryFragment;
import fragments.TabsFragment;
import fragments.SalesFragment;
import fragments.StoreFragment;
import fragments.TabContentFragment;
import fragments.TermsOfUseDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiClient;
import network.HttpResponse;

/**
 * Registers itself as the drawer's item listener in onCreate, so every NavigationView tap arrives
 * in onNavigationItemSelected.
 */
public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so any screen can set it before this activity comes back. onRestart reads it to
     * finish this screen and relaunch HomeActivity in a new task. logoutUser and the organization
     * switch clear it.
     */
    public static boolean returnToHome = false;
    /**
     * Static request to open the library. onResume navigates to My Courses while it is true, and
     * onRestart uses it to choose a library start tab. onLoginConfirmed sets it only for the My
     * eBooks and My Courses prompts, and most library navigations in navigateTo clear it.
     */
    public static boolean goToLibraryOnResume = false;
    /**
     * Lets navigateTo open My Courses once even when isProfileComplete reports missing fields. The
     * My Courses branch resets it as soon as it has been used.
     */
    public static boolean profileCompletePending = false;
    /**
     * When another screen sets this, the next onResume calls logoutUser and then clears the flag.
     */
    public static boolean logoutPending = false;
    /**
     * refreshProfilePic makes onRestart reload the header avatar when the user is logged in.
     * forceReload makes navigateTo rebuild a tab's fragment even when the title is unchanged; the
     * end of every navigateTo call resets it, so it covers one navigation only.
     */
    public static boolean refreshProfilePic = false, forceReload = false;
    /**
     * Static, so the after-login message is shown at most once per process rather than once per
     * activity instance; only showLoginMessage sets it.
     */
    private static boolean loginMessageShown = false;

    private Toolbar toolbar;
    private TextView nameView;
    private TextView emailView;
    private NavigationView navigationView;
    private Button becomeAffiliateButton;
    private Button switchOrgButton;
    private ImageView profilePicView;
    /**
     * Pixel height of the app bar when offers are shown. onCreate computes it from the screen size
     * and the action bar height, and the offer layouts read it.
     */
    private int expandedHeight = 0;
    private int actionBarHeight = 0;

    /**
     * Title of the tab whose content is on screen. It is saved under mCurrentIndex and compared by
     * navigateTo, onPrepareOptionsMenu and onResume, and it stays empty until the first navigation
     * sets it.
     */
    public String currentTab = "";
    /**
     * Tab opened on first creation, also used as the fallback when the drawer reports an unknown
     * item. Intent extras and drawer taps overwrite it.
     */
    private String initialTab = "Store";
    /**
     * Forwarded to LibraryFragment as SUB_TAB_TITLE. It is only set from the GO_TO_SUB_TAB intent
     * extra.
     */
    private String subTab = "";
    /**
     * Set when the user leaves the Store tab to log in. The next onPrepareOptionsMenu applies the
     * Store menu set once and then clears the flag.
     */
    private boolean returnToStore = false;

    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private FrameLayout offerContainer;
    private AppBarLayout appBar;

    /**
     * One indicator image per offer page, created in setupOfferDots and indexed by pager position.
     */
    private ImageView[] dotViews;

    private PreferenceHelper session = null;
    private String searchQuery = "";
    private ProgressBar progressBar;

    ApplicationLevel appLevel;

    /**
     * True only when androidOptions turn the blog on and set its location to sidebar. It controls
     * whether the Blog drawer item stays, and it redirects Blog to Store in onCreate and
     * selectDrawerItem.
     */
    boolean blogEnabled = false;

    /**
     * Spinner position last chosen in the Sales date range menu, or -1 before any choice. It is
     * restored when the menu is rebuilt, and the listener uses it to ignore a repeated selection.
     */
    private int dateRangeSelection = -1;

    private ViewPager offerPager;
    private OfferPagerAdapter offerAdapter;
    private LinearLayout dotsLayout;
    private int offerCount;
    /**
     * Static, so the slide position carries over to later instances of this activity. Only
     * offerSlider advances it.
     */
    private static int currentOfferPage;
    /**
     * Posts offerSlider on the main thread. onPause removes pending posts and onResume posts the
     * slider again.
     */
    private Handler offerHandler = new Handler();
    CollapsingToolbarLayout collapsingToolbar;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Localizes the drawer titles, then removes the items the session does not allow. Removal is
     * permanent for this menu instance, which is why selectDrawerItem null-checks every findItem.
     * For course apps, Store stays only with store courses; otherwise it needs the store to be
     * enabled. Each library sub-item needs its own feature flag.
     */
    private void updateNavigationMenu() {
        navigationView.getMenu().findItem(R.id.nav_store).setTitle(appLevel.getLocalizedString(R.string.store, "store"));
        navigationView.getMenu().findItem(R.id.nav_library).setTitle(appLevel.getLocalizedString(R.string.mylibrary, "mylibrary"));
        navigationView.getMenu().findItem(R.id.nav_affiliate).setTitle(appLevel.getLocalizedString(R.string.affiliate, "affiliate"));
        navigationView.getMenu().findItem(R.id.nav_news).setTitle(appLevel.getLocalizedString(R.string.BLOGS_TAB, "BLOGS_TAB"));
        navigationView.getMenu().findItem(R.id.nav_discussion).setTitle(appLevel.getLocalizedString(R.string.publicforum, "publicforum"));
        navigationView.getMenu().findItem(R.id.nav_reffer_n_earn).setTitle(appLevel.getLocalizedString(R.string.referearn, "referearn"));
        navigationView.getMenu().findItem(R.id.nav_help).setTitle(appLevel.getLocalizedString(R.string.HELP_TAB, "HELP_TAB"));
        navigationView.getMenu().findItem(R.id.nav_about).setTitle(appLevel.getLocalizedString(R.string.aboutus, "aboutus"));
        navigationView.getMenu().findItem(R.id.nav_fb).setTitle(appLevel.getLocalizedString(R.string.facebook, "facebook"));
        navigationView.getMenu().findItem(R.id.nav_insta).setTitle(appLevel.getLocalizedString(R.string.instagram, "instagram"));
        navigationView.getMenu().findItem(R.id.nav_twitter).setTitle(appLevel.getLocalizedString(R.string.twitter, "twitter"));
        if (session.isCourseApp()) {
            if (!canAccessStoreCourses()) {
                navigationView.getMenu().removeItem(R.id.nav_store);
            }
        } else {
            if (!session.isStoreEnabled()) {
                navigationView.getMenu().removeItem(R.id.nav_store);
            }
        }
        // The library submenu is fetched after the Store check. Removing its children below never
        // removes the parent Library item itself.
        SubMenu subMenu = navigationView.getMenu().findItem(R.id.nav_library).getSubMenu();
        subMenu.findItem(R.id.nav_my_bookmarks).setTitle(appLevel.getLocalizedString(R.string.mybookmarks, "mybookmarks"));
        subMenu.findItem(R.id.nav_my_courses).setTitle(appLevel.getLocalizedString(R.string.mycourses, "mycourses"));
        subMenu.findItem(R.id.nav_my_books).setTitle(appLevel.getLocalizedString(R.string.MY_EBOOKS_TAB, "MY_EBOOKS_TAB"));
        subMenu.findItem(R.id.nav_my_assessments).setTitle(appLevel.getLocalizedString(R.string.MY_ASSESSMENTS_TAB, "MY_ASSESSMENTS_TAB"));
        subMenu.findItem(R.id.nav_my_videos).setTitle(appLevel.getLocalizedString(R.string.MY_VIDEOS_TAB, "MY_VIDEOS_TAB"));

        if (!session.isFeatureEnabled("library-books")) {
            subMenu.removeItem(R.id.nav_my_books);
        }

        if (!session.isFeatureEnabled("library-assessments")) {
            subMenu.removeItem(R.id.nav_my_assessments);
        }

        if (!session.isFeatureEnabled("library-videos")) {
            subMenu.removeItem(R.id.nav_my_videos);
        }

        if (!session.isFeatureEnabled("library-courses")) {
            subMenu.removeItem(R.id.nav_my_courses);
        }

        if (!session.isFeatureEnabled("bookmarkSupport")) {
            subMenu.removeItem(R.id.nav_my_bookmarks);
        }

        SubMenu affiliateSubMenu = navigationView.getMenu().findItem(R.id.nav_affiliate).getSubMenu();
        affiliateSubMenu.findItem(R.id.nav_affiliate_sales).setTitle(appLevel.getLocalizedString(R.string.sales, "sales"));
        affiliateSubMenu.findItem(R.id.nav_affiliate_links).setTitle(appLevel.getLocalizedString(R.string.affiliatelinks, "affiliatelinks"));
        affiliateSubMenu.findItem(R.id.nav_affiliate_codes).setTitle(appLevel.getLocalizedString(R.string.affiliatecodes, "affiliatecodes"));
        // Affiliate rules. A logged-in student, when learner affiliates are allowed, keeps the
        // menu only once flagged isAffiliate; before that the student sees the become-affiliate
        // button instead. Users whose role is affiliate keep the menu without the button. Every
        // other user, logged out or not, loses the menu, and the button stays hidden.
        if (session.isLoggedIn()) {
            if (session.isLearnerAffiliateAllowed() && session.getUserValue("role").equals("student")) {
                if (session.getUserFlag("isAffiliate")) {
                    becomeAffiliateButton.setVisibility(View.GONE);
                } else {
                    navigationView.getMenu().removeItem(R.id.nav_affiliate);
                    becomeAffiliateButton.setVisibility(View.VISIBLE);
                    String buttonText = session.getSettingValue("affiliateSettings", "allowLearnerAsAffiliateButtonText");
                    // An empty label from affiliateSettings falls back to the localized
                    // become-affiliate text.
                    if (buttonText.isEmpty()) {
                        buttonText = appLevel.getLocalizedString(R.string.become_affiliate, "become_affiliate");
                    }
                    becomeAffiliateButton.setText(buttonText);
                }
            } else if (!session.getUserValue("role").equals("affiliate")) {
                navigationView.getMenu().removeItem(R.id.nav_affiliate);
                becomeAffiliateButton.setVisibility(View.GONE);
            } else {
                becomeAffiliateButton.setVisibility(View.GONE);
            }
        } else {
            navigationView.getMenu().removeItem(R.id.nav_affiliate);
            becomeAffiliateButton.setVisibility(View.GONE);
        }

        // The switch-organization button shows only in builds whose is_galridex_app boolean
        // resource is true.
        if (getResources().getBoolean(R.bool.is_galridex_app)) {
            switchOrgButton.setVisibility(View.VISIBLE);
        } else {
            switchOrgButton.setVisibility(View.GONE);
        }

        if (!blogEnabled) {
            navigationView.getMenu().removeItem(R.id.nav_news);
        }

        // Refer & Earn needs both the setting and a logged-in user, so navigateTo can assume a
        // session when it is tapped from the drawer.
        if (!session.isReferAndEarnEnabled() || !session.isLoggedIn()) {
            navigationView.getMenu().removeItem(R.id.nav_reffer_n_earn);
        }

        // One item serves as both login and logout. onNavigationItemSelected always maps it to
        // Login, and navigateTo then logs out or opens LoginActivity depending on the session.
        if (session.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(appLevel.getLocalizedString(R.string.logout, "logout"));
        } else {
            navigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(appLevel.getLocalizedString(R.string.login, "login"));
        }
        // The custom item and the discussion item depend on substrings of the build's packageName
        // resource as well as on session state.
        String packageName = getResources().getString(R.string.packageName);
        if (packageName.contains("analytics5paisa") && session.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.nav_custom_one).setVisible(true);
        } else {
            navigationView.getMenu().removeItem(R.id.nav_custom_one);
        }

        if ((session.isLoggedIn() && session.isFeatureEnabled("discussion")) || packageName.contains("suraasa")) {
            navigationView.getMenu().findItem(R.id.nav_discussion).setVisible(true);
        } else {
            navigationView.getMenu().removeItem(R.id.nav_discussion);
        }
        if (!session.getSettingBoolean("aboutUs", true)) {
            navigationView.getMenu().removeItem(R.id.nav_about);
        }
        // Each social item is dropped when the footer option for its page is empty, so the drawer
        // only offers pages that have been configured.
        if(session.isFooterOptionEmpty("fbPage")){
            navigationView.getMenu().removeItem(R.id.nav_fb);
        }
        if(session.isFooterOptionEmpty("instaPage")){
            navigationView.getMenu().removeItem(R.id.nav_insta);
        }
        if(session.isFooterOptionEmpty("twitterPage")){
            navigationView.getMenu().removeItem(R.id.nav_twitter);
        }
        // Keeps the login/logout entry from ever being drawn as the checked item.
        navigationView.getMenu().findItem(R.id.nav_login_logout).setCheckable(false);
    }

    /**
     * Course apps show Store when the storeCourses feature is on or when the session reports store
     * courses.
     */
    private boolean canAccessStoreCourses() {
        return (session.isFeatureEnabled("storeCourses") || session.hasStoreCourses());
    }

    /**
     * When this is false, onCreate hides the offer area straight away.
     */
    private boolean canAccessStorePackages() {
        return session.isFeatureEnabled("storePackages");
    }

    /**
     * Advances the offer pager every 4000 ms while there is more than one page. Each tick shows
     * currentOfferPage, posts itself again and then increments the counter. Once the counter is
     * larger than the page count, it stops posting. With 3 pages and a counter of 0, ticks request
     * pages 0 to 3 and the tick at 4 ends the loop. The counter is never reset here, so a later
     * onResume continues from its current value.
     */
    private Runnable offerSlider = new Runnable() {
        @Override
        public void run() {
            if (offerAdapter.getCount() > 1) {
                if (currentOfferPage > offerAdapter.getCount()) {
                    offerHandler.removeCallbacks(offerSlider);
                } else {
                    offerPager.setCurrentItem(currentOfferPage, true);
                    offerHandler.postDelayed(offerSlider, 4000);
                    currentOfferPage++;
                }
            }
        }
    };

    /**
     * Returns false as soon as one entry in userProfileFields is flagged isPartOfMyCourses and
     * names a key that the stored profile JSON lacks. It returns true when there is no
     * userProfileFields setting, when the list is empty, and when a parse error happens before any
     * missing key is found.
     */
    private boolean isProfileComplete() {
        JSONObject appSettings = session.getAppSettings();
        if (appSettings.has("userProfileFields")) {
            try {
                JSONObject userProfileJson = new JSONObject(session.getUserProfile());
                JSONArray userProfileFields = appSettings.getJSONArray("userProfileFields");
                for (int i = 0; i < userProfileFields.length(); i++) {
                    JSONObject field = userProfileFields.getJSONObject(i);
                    if (field.optBoolean("isPartOfMyCourses", false)) {
                        String key = field.getString("key");
                        if (!userProfileJson.has(key)) {
                            return false;
                        }
                    }
                }
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Set by the first back press at the root. A second press within 2000 ms lets the activity
     * exit, and resetBackPressed clears it afterwards.
     */
    boolean backPressedOnce = false;

    /**
     * Passes configuration changes to the drawer toggle so its icon stays in step with the
     * activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen in a fixed order: screenshot policy, content view, offer pager, intent
     * extras, drawer and header, menu filtering, first navigation, then the update, login-message
     * and terms checks. When a saved state exists, the first navigation is skipped and currentTab
     * comes from the bundle instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the tab title that onSaveInstanceState wrote. Bundle.getString returns null if
        // the key is absent.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString("mCurrentIndex");
        }

        session = PreferenceHelper.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        appLevel.setScreenshotBlocked(session.getSettingBoolean("blockScreenshotsCompApp", false));
        // Content screens are blocked when the whole app is blocked, or when the content-specific
        // setting is on; that setting defaults to true.
        appLevel.setContentScreenshotBlocked(session.getSettingBoolean("blockScreenshotsCompApp", false) || session.getSettingBoolean("blockScreenshotsContentScreen", true));
        // FLAG_SECURE is applied before setContentView and keeps the window's contents out of
        // screenshots.
        if (appLevel.isScreenshotBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_home_screen);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progress_bar);
        offerContainer = findViewById(R.id.offer_container);
        appBar = findViewById(R.id.app_bar);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        offerPager = findViewById(R.id.store_offers_pager);
        dotsLayout = findViewById(R.id.viewPagerCountDots);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // actionBarHeight stays 0 when the theme does not resolve actionBarSize, and every app bar
        // height below then loses that term.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // The expanded height is two thirds of the width in portrait, or of the height in
        // landscape, plus two action bar heights. For example, a 1080x1920 portrait screen with a
        // 168 px action bar gives 720 + 336 = 1056 px. In landscape the adapter gets height/width
        // as its ratio, for example 1080/1920 = 0.5625.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            expandedHeight = (2 * width / 3) + (2 * actionBarHeight);
            offerAdapter = new OfferPagerAdapter(getSupportFragmentManager(), this, 1.0f);
        } else {
            expandedHeight = (2 * height / 3) + (2 * actionBarHeight);
            offerAdapter = new OfferPagerAdapter(getSupportFragmentManager(), this, (float) height / width);
        }

        offerPager.setAdapter(offerAdapter);

        // With at least one offer, all pages are kept alive, the dots are built and sliding
        // starts. setupOfferDots indexes dotViews[0], so it relies on this check.
        if (offerAdapter.getCount() > 0) {
            offerPager.setOffscreenPageLimit(offerAdapter.getCount());
            setupOfferDots();
            offerHandler.postDelayed(offerSlider, 4000);
        }

        searchQuery = "";

        Intent intent = getIntent();
        // Extras override the default "Store" start tab.
        if (intent.hasExtra("GO_TO_TAB")) {
            initialTab = intent.getStringExtra("GO_TO_TAB");
            // Other screens send the HomeTab names (STORE, LIBRARY) or a null tab.
            if (initialTab == null || "STORE".equals(initialTab)) initialTab = "Store";
            else if ("LIBRARY".equals(initialTab)) initialTab = AppUtils.getDefaultLibraryTab(this);
        }
        // The sub tab is passed on to LibraryFragment whenever a library tab is built.
        if (intent.hasExtra("GO_TO_SUB_TAB")) {
            subTab = intent.getStringExtra("GO_TO_SUB_TAB");
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        // Draws a shadow along the start edge where the drawer slides in.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        tabLayout = findViewById(R.id.tabs);
        becomeAffiliateButton = findViewById(R.id.become_affiliate);
        switchOrgButton = findViewById(R.id.switch_org);
        // The profile header is inflated on its own, wired up here, and added to the
        // NavigationView further down.
        View navigationHeaderView = View.inflate(this, R.layout.profile, null);
        profilePicView = navigationHeaderView.findViewById(R.id.profile_pic);
        emailView = navigationHeaderView.findViewById(R.id.profile_email);
        nameView = navigationHeaderView.findViewById(R.id.profile_name);
        becomeAffiliateButton.setOnClickListener(this::onBecomeAffiliateClicked);
        switchOrgButton.setOnClickListener(this::onSwitchOrgClicked);
        emailView.setOnClickListener(this::onProfileEmailClicked);
        nameView.setOnClickListener(this::onProfileNameClicked);
        profilePicView.setOnClickListener(this::onProfilePicClicked);
        // The avatar URL carries profilePicVersion as a query value, so a new version gives Glide
        // a different URL to load and cache. onRestart repeats the same load when
        // refreshProfilePic is set.
        if (session.isLoggedIn()) {
            nameView.setText(session.getUserValue("fname"));
            emailView.setText(session.getUserEmail());
            emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop_down, 0);
            String profileUrl = ApiClient.getBaseUrl() + "profile/" + appLevel.getUserId() + "/thumb?&v=" + session.getUserValue("profilePicVersion");
            Glide.with(this).load(profileUrl).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.avatar).into(profilePicView);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The toggle rebuilds the options menu when the drawer opens or closes, and fades the
        // toolbar while it slides. Alpha is 1 - offset/2, so a fully open drawer leaves the
        // toolbar at 0.5.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                float moveFactor = (slideOffset / 2);
                toolbar.setAlpha(1 - moveFactor);
            }

        };

        drawerLayout.setDrawerListener(drawerToggle);

        // syncState is posted so it runs after the drawer has been laid out; onPostCreate also
        // syncs it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.addHeaderView(navigationHeaderView);
        navigationView.setNavigationItemSelectedListener(this);

        // A missing androidOptions object throws here, which leaves blogEnabled false.
        try {
            JSONObject appSettings = session.getAppSettings();

            JSONObject androidOptions = appSettings.getJSONObject("androidOptions");
            if (androidOptions.optBoolean("blog", false) &&
                    androidOptions.optString("blogLocation", "").equalsIgnoreCase("sidebar")) {
                blogEnabled = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a Blog start tab is checked here. selectDrawerItem repeats the same redirect when
        // it sets the checked item.
        if (initialTab != null && initialTab.equalsIgnoreCase("Blog") && !blogEnabled) {
            // Blogs are not enabled, go to Store tab
            initialTab = "Store";
        }
        // Has to come after the blogEnabled read above, because it removes the Blog item when that
        // flag is false.
        updateNavigationMenu();

        // Without store packages the offer area is hidden before any tab is shown.
        if (!canAccessStorePackages()) {
            hideOfferLayout();
        }
        if (!session.isDeviceTimeValid()) {
            // Device Time is not correct
            AppUtils.showAlertDialog(this,
                    appLevel.getLocalizedString(R.string.time_error_label, "time_error_label"),
                    appLevel.getLocalizedString(R.string.time_error_message, "time_error_message"));
        }

        // Skipped on recreation so the restored currentTab is kept. The drawer check is set right
        // after the navigation so both agree on the tab.
        if (savedInstanceState == null && initialTab != null) {
            navigateTo(initialTab);
            selectDrawerItem(initialTab);
        }

        // Check for App Updates
        final UpdateManager appUpdateManager = UpdateManagerFactory.create(this);

        // The update check runs asynchronously, and onAppUpdateInfo only sees results that
        // succeed.
        appUpdateManager.getUpdateInfo().addSuccessListener(appUpdateInfo -> onAppUpdateInfo(appUpdateManager, appUpdateInfo));

        // Posted 1500 ms after creation. The static loginMessageShown keeps it to once per
        // process.
        if (session.isLoggedIn() && session.isFeatureEnabled("showMsgAfterLogin") && !loginMessageShown) {
            // Show Login Message
            new Handler().postDelayed(this::showLoginMessage, 1500);
        }

        // Check Terms of Use
        checkTermsOfUse();
    }

    /**
     * Shows the terms dialog when the app requires a newer terms version than the one the user
     * accepted. Logged-out users and course-admin users are never asked. For example, an app value
     * of 3 against a user value of 2 shows the dialog, and 0 for both means terms do not apply.
     */
    private void checkTermsOfUse() {
        if (!session.isLoggedIn()) {
            // User not logged in
            return;
        }
        String userRole = session.getUserValue("role");
        if (!userRole.equals("course-admin")) {
            int minVersion = session.getAppSettingInt("termsOfUseVersion", 0);
            int currVersion = session.getUserSettingInt("termsOfUseVersion", 0);
            if (minVersion == 0 && currVersion == 0) {
                // Terms of Use not Applicable
                return;
            }
            if (minVersion > currVersion) {
                // Terms of Use has changed
                TermsOfUseDialog termsDialog = new TermsOfUseDialog();
                termsDialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Marks the message as shown before opening it, so a later onCreate in the same process does
     * not open it again.
     */
    private void showLoginMessage() {
        loginMessageShown = true;
        String url = session.getOrgSetting("msgAfterLogin");
        openLoginWebView(url);
    }

    /**
     * Acts only when the reported availability and allowed type match the constants checked here.
     * If the org setting is forceUpdate, a non-cancelable dialog whose only button opens the store
     * listing replaces the platform flow. Any other setting starts the update flow with request
     * code 200.
     */
    private void onAppUpdateInfo(UpdateManager appUpdateManager, UpdateInfo appUpdateInfo) {
        if ((appUpdateInfo.availability() == 2)
                && appUpdateInfo.isTypeAllowed(1)) {
            String appUpdateType = session.getOrgSetting("androidAppUpdateType");
            if (appUpdateType.equals("forceUpdate")) {
                AppUtils.isForceUpdate = true;
                String updateMsg = session.getOrgSetting("androidAppUpdateMsg");
                showUpdateDialog(updateMsg);
            } else {
                try {
                    appUpdateManager.startUpdateFlow(appUpdateInfo, 1, this, 200);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Html.fromHtml renders the org's HTML update message. The isFinishing check avoids opening a
     * dialog window for an activity that is going away.
     */
    private void showUpdateDialog(String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(appLevel.getLocalizedString(R.string.update_app, "update_app"))
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.update, "update"),
                        (HomeScreenActivity.this::openAppStore)).show();
    }

    /**
     * Clears the force-update flag and opens the store app through a market URI. If no activity
     * can handle that, it opens the store's web listing instead.
     */
    private void openAppStore(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        AppUtils.isForceUpdate = false;
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // No store app installed, open the store page in a browser
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Unlike taps on the name and the email, a tap on the picture opens the profile only when the
     * user is logged in.
     */
    private void onProfilePicClicked(View view) {
        if (session.isLoggedIn()) {
            openProfile();
        }
    }

    private void onProfileNameClicked(View view) {
        openProfile();
    }

    private void onProfileEmailClicked(View view) {
        openProfile();
    }

    /**
     * Leaves the current organization. It refuses without a network and blocks while downloads are
     * active. Otherwise it resets the locale to the device language and clears the stored org
     * name. Logged in, it syncs reports on a background thread and finishes. Logged out, it clears
     * the org data and opens SwitchOrgActivity directly.
     */
    private void onSwitchOrgClicked(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (!AppUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (DownloadUtils.hasActiveDownloads(session)) {
            AppUtils.showAlertDialog(this, "", getString(R.string.active_dowload_alert_on_switch_org));
        } else {
            // Resources.getSystem reads the device configuration, not the app's overridden locale.
            String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
            LocaleHelper.setLocale(this, deviceLanguage);
            session.setOrgName("");
            if (session.isLoggedIn()) {
                // syncReports makes network calls, so it runs on its own thread. The activity
                // finishes without waiting for it; the session the reports are sent with is
                // cleared, and the picker opened, once they are sent.
                new Thread(() -> { syncReports(); runOnUiThread(() -> { session.clearUserData(); session.onOrgSwitched(); }); }).start();
                // These resets and finish() run right away, while the background thread may still
                // be sending reports.
                goToLibraryOnResume = false;
                returnToHome = false;
                emailView.setText("");
                nameView.setText("");
                emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The cart is a shared instance, so it is emptied here so that items from the old
                // organization do not carry over.
                CartDialog cart = CartDialog.getInstance();
                cart.clear();
                finish();
            } else {
                session.putString("organisation_json", "");
                session.setOrgId("");
                CartDialog cart = CartDialog.getInstance();
                cart.clear();
                Intent intent = new Intent(this, SwitchOrgActivity.class);
                intent.putExtra("IS_FROM_HOME", true);
                // CLEAR_TOP together with NEW_TASK starts the organization picker with the
                // activities above it removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Runs on a background thread. When no auth token is held it first fetches a session token,
     * and a failure there is only logged. It then uploads every offline report flagged
     * IS_REPORT_UPDATED together with its course_id. The catch sits outside the loop, so a
     * JSONException on one entry stops the remaining entries.
     */
    private void syncReports() {
        if (appLevel.getAuthToken().isEmpty()) {
            try {
                ApiClient.fetchSessionToken();
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
        }
        JSONArray offlineReports = session.getOfflineReports();
        if (offlineReports != null && offlineReports.length() > 0) {
            try {
                for (int i = 0; i < offlineReports.length(); i++) {
                    JSONObject offlineReport = offlineReports.getJSONObject(i);
                    boolean isUpdated = offlineReport.optBoolean("IS_REPORT_UPDATED", false);
                    if (isUpdated) {
                        JSONObject reportData = offlineReport.getJSONObject("report");
                        String courseId = offlineReport.getString("course_id");
                        AppUtils.syncCourseReport(reportData, courseId, session);
                    }
                }
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            }
        }
    }

    /**
     * Logged-in users must accept the org's affiliate terms first. Others get a login prompt with
     * an empty tab, which onLoginConfirmed handles like any non-library tab.
     */
    private void onBecomeAffiliateClicked(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (session.isLoggedIn()) {
            String termsHtml = session.getSettingValue("affiliateSettings", "termsConditions");
            showTermsDialog(termsHtml);
        } else {
            showLoginPrompt(appLevel.getLocalizedString(R.string.become_affiliate_alert, "become_affiliate_alert"), "");
        }
    }

    /**
     * Shows the terms in a non-cancelable dialog. Accept records acceptance and sends the request,
     * while Cancel only dismisses.
     */
    private void showTermsDialog(String termsHtml) {
        if (isFinishing()) {
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        View webViewLayout = inflater.inflate(R.layout.webview_dialog_fragment, null);
        WebView webView = webViewLayout.findViewById(R.id.dialog_webview);
        loadHtmlContent(webView, termsHtml);
        new AlertDialog.Builder(this).setView(webViewLayout).setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.accept, "accept"), (HomeScreenActivity.this::onAffiliateConfirmed))
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), HomeScreenActivity::dismissDialog)
                .show();
    }

    /**
     * Loads HTML into a restricted WebView: JavaScript, file and content access, zoom and mixed
     * content are off, and nothing is cached. The course_activity_css raw resource is wrapped in a
     * style tag and placed in the head ahead of the body content.
     */
    private void loadHtmlContent(WebView webView, String content) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setLoadsImagesAutomatically(true);

        webView.setLongClickable(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        String css = null;
        // course_activity css is used here; the stream is closed on success and on error.
        try (InputStream ins = this.getResources().openRawResource(R.raw.course_activity_css)) {
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            // Decodes the stylesheet bytes with the platform default charset.
            css = new String(buffer);
            css = "<style type=\"text/css\">\n\n" + css + "\n\n</style>";
            // Replaces every backslash-quote pair with &quot;. For example, content:\"x\" becomes
            // content:&quot;x&quot;.
            String regex = "\\\\\"";
            // In the Java string the regex is backslash-backslash-quote, which matches one literal
            // backslash followed by a quote.
            css = css.replaceAll(regex, "&quot;");

        } catch (Exception e) {
            e.printStackTrace();
        }
        String html = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + css + "\n</head><body>" + content + "</body></html>";

        // The base URL uses the org domain, so relative links and images in the content resolve
        // against it.
        webView.loadDataWithBaseURL("https://" + appLevel.getDomain(), html, "text/html", "UTF-8", null);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
    }

    /**
     * Acceptance is recorded before the request is sent, so it stays recorded even if the request
     * then fails.
     */
    private void onAffiliateConfirmed(DialogInterface dialog, int whichButton) {
        session.setAffiliateTermsAccepted();
        dialog.dismiss();
        new AffiliateRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static because it needs no activity state; used as a plain close button for several dialogs.
     */
    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Posts an empty form to /users/becomeAffiliate on the thread pool while the progress bar is
     * shown. doInBackground reduces the outcome to the string true only for HTTP 200; any other
     * status, a null response, or an I/O or state error gives false, and onPostExecute then shows
     * a generic error toast.
     */
    private class AffiliateRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String apiPath = "/users/becomeAffiliate";
            // Kept as the response when post throws, and its status is then checked like any
            // other.
            HttpResponse resp = new HttpResponse("", AppUtils.DEFAULT_STATUS);
            HashMap<String, String> postParams = new HashMap<String, String>();
            try {
                resp = ApiClient.post(apiPath, postParams);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (resp != null && resp.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                // The progress bar is hidden first. The success dialog is not built once the
                // activity is finishing.
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(HomeScreenActivity.this)
                        .setMessage(appLevel.getLocalizedString(R.string.affiliate_success_message, "affiliate_success_message")).setCancelable(false)
                        .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), HomeScreenActivity::dismissDialog)
                        .show();
            } else {
                Toast.makeText(HomeScreenActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An empty cart only shows a toast; otherwise the shared cart dialog opens.
     */
    private void onCartClicked(View cartItem) {
        CartDialog cart = CartDialog.getInstance();
        if (cart.isEmpty()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else {
            cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Hides the unread badge as the notifications screen opens. Logged-out users get a login
     * prompt that leads back to Store.
     */
    private void onNotificationClicked(TextView notificationItemCount, View notificationItem) {
        if (session.isLoggedIn()) {
            notificationItemCount.setVisibility(View.GONE);
            Intent i = new Intent(this, NotificationActivity.class);
            startActivity(i);
        } else {
            showLoginPrompt(appLevel.getLocalizedString(R.string.login_notification_alert, "login_notification_alert"), "Store");
        }
    }

    /**
     * Replaces the content with a SalesFragment for the given range key. It does not touch the app
     * bar or the drawer check.
     */
    private void showSalesTab(String dateRange) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentTab = "Sales";
        Fragment fragment = new SalesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DAYS", dateRange);
        fragment.setArguments(bundle);
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Builds one dot per offer and marks the first as selected. The page listener resets every dot
     * and then highlights the one at the selected position. It requires offerCount > 0, which
     * onCreate checks before calling it.
     */
    private void setupOfferDots() {
        offerCount = offerAdapter.getCount();
        dotViews = new ImageView[offerCount];

        for (int i = 0; i < offerCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, not dp.
            params.setMargins(4, 0, 4, 0);

            dotsLayout.addView(dotViews[i], params);
        }

        dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        offerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < offerCount; i++) {
                    dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
                }

                dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_actionbar_menu, menu);
        // Wires three action views: the Sales date range spinner, the notification badge and the
        // cart badge. The counts are read only when the menu is created, so they update when the
        // menu is rebuilt, as invalidateOptionsMenu in onResume does.
        MenuItem item = menu.findItem(R.id.transaction_date_spinner);
        Spinner dateRangeSpinner = (Spinner) item.getActionView();
        ArrayList<String> dateRanges = new ArrayList<String>();
        dateRanges.add(appLevel.getLocalizedString(R.string.last_7_days, "last_7_days"));
        dateRanges.add(appLevel.getLocalizedString(R.string.last_30_days, "last_30_days"));
        dateRanges.add(appLevel.getLocalizedString(R.string.date_range, "date_range"));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(HomeScreenActivity.this,
                R.layout.spinner_item_white, dateRanges);
        dateRangeSpinner.setAdapter(adapter);
        // Restores the last choice, so a rebuilt menu shows it and the listener's equality check
        // below ignores it.
        if (dateRangeSelection != -1) {
            dateRangeSpinner.setSelection(dateRangeSelection);
        }
        dateRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A callback for the position already chosen does nothing, so the Sales fragment
                // is not rebuilt again.
                if (dateRangeSelection == position) {
                    return; // Do Nothing
                }
                dateRangeSelection = position;
                // Positions map to the range keys 7days, 30days and date_range, in the order the
                // labels were added; 7days is the default.
                String dateRange = "7days";
                switch (position) {
                    case 0:
                        dateRange = "7days";
                        break;
                    case 1:
                        dateRange = "30days";
                        break;
                    case 2:
                        dateRange = "date_range";
                        break;
                }
                showSalesTab(dateRange);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        View notificationItem = menu.findItem(R.id.app_notification).getActionView();
        TextView notificationItemCount = notificationItem.findViewById(R.id.txtCount);
        int unreadNotificationCount = session.getUnreadNotificationCount();
        notificationItemCount.setVisibility(View.GONE);
        // The badge shows the unread count, for example 5 shows 5; zero or less keeps it hidden.
        if (unreadNotificationCount > 0) {
            notificationItemCount.setVisibility(View.VISIBLE);
            notificationItemCount.setText(String.format("%d", unreadNotificationCount));
        } else {
            notificationItemCount.setVisibility(View.GONE);
        }
        notificationItem.setOnClickListener((View view) -> onNotificationClicked(notificationItemCount, view));

        View cartItem = menu.findItem(R.id.store_cart_item).getActionView();
        TextView cartItemCount = cartItem.findViewById(R.id.txtCount);
        CartDialog cart = CartDialog.getInstance();
        // The cart badge shows the item count, for example 3 items show 3; an empty cart hides it.
        if (cart.getItems().size() > 0) {
            cartItemCount.setVisibility(View.VISIBLE);
            cartItemCount.setText(String.format("%d", cart.getItems().size()));
        } else {
            cartItemCount.setVisibility(View.GONE);
        }
        cartItem.setOnClickListener((View view) -> onCartClicked(view));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears user data and the cart, resets the home flags and the header text, and finishes this
     * activity. It then clears the auth token through an instance obtained from the application
     * context.
     */
    private void logoutUser() {
        session.clearUserData();
        goToLibraryOnResume = false;
        returnToHome = false;
        emailView.setText("");
        nameView.setText("");
        emailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        CartDialog cart = CartDialog.getInstance();
        cart.clear();
        finish();
        PreferenceHelper session = PreferenceHelper.getInstance(getApplicationContext());
        session.setAuthToken("");
    }

    /**
     * Back first closes an open drawer, then pops the fragment back stack. Only at the root does
     * it ask for two presses within 2000 ms before exiting.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                this.backPressedOnce = true;
                Toast.makeText(this, appLevel.getLocalizedString(R.string.press_back_to_exit_msg, "press_back_to_exit_msg"), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(this::resetBackPressed, 2000);
            }
        }
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Maps each drawer item id to the title that navigateTo understands. selectDrawerItem and
     * onPrepareOptionsMenu match on the same strings, so a new item needs identical titles in all
     * three places. Returning true lets the drawer show the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        String tabTitle = "";
        if (itemId == R.id.nav_store) {
            tabTitle = "Store";
        } else if (itemId == R.id.nav_my_courses) {
            tabTitle = "My Courses";
        } else if (itemId == R.id.nav_my_bookmarks) {
            tabTitle = "My Bookmarks";
        }else if (itemId == R.id.nav_my_books) {
            tabTitle = "My eBooks";
        } else if (itemId == R.id.nav_my_videos) {
            tabTitle = "My Videos";
        } else if (itemId == R.id.nav_my_assessments) {
            tabTitle = "My Assessments";
        } else if (itemId == R.id.nav_news) {
            tabTitle = "Blog";
        } else if (itemId == R.id.nav_reffer_n_earn) {
            tabTitle = "Refer & Earn";
        } else if (itemId == R.id.nav_help) {
            tabTitle = "Help & Support";
        } else if (itemId == R.id.nav_login_logout) {
            tabTitle = "Login";
        } else if (itemId == R.id.nav_about) {
            tabTitle = "About";
        } else if (itemId == R.id.nav_discussion) {
            tabTitle = "Public Forum";
        } else if (itemId == R.id.nav_affiliate_links) {
            tabTitle = "Affiliate Links";
        } else if (itemId == R.id.nav_affiliate_sales) {
            tabTitle = "Sales";
        } else if (itemId == R.id.nav_affiliate_codes) {
            tabTitle = "Affiliate Codes";
        } else if (itemId == R.id.nav_custom_one) {
            tabTitle = "Open Demat Account";
        } else if (itemId == R.id.nav_fb) {
            tabTitle = "Facebook";
        } else if (itemId == R.id.nav_insta) {
            tabTitle = "Instagram";
        } else if (itemId == R.id.nav_twitter) {
            tabTitle = "twitter";
        } else {
            // Unknown menu item, stay on the last selected tab
            tabTitle = initialTab;
        }
        // initialTab also records the last drawer choice, which the unknown-item branch above
        // falls back to.
        initialTab = tabTitle;
        navigateTo(initialTab);
        selectDrawerItem(initialTab);
        return true;
    }

    /**
     * Unchecks the checkable drawer entries, then checks the one for tabTitle. Every findItem is
     * null-checked because updateNavigationMenu may have removed that item. My Videos, Open Demat
     * Account and any unmatched title leave nothing checked.
     */
    public void selectDrawerItem(String tabTitle) {
        if (navigationView == null) {
            // Navigation View is not initialized
            return;
        }

        if (tabTitle.equalsIgnoreCase("Blog") && !blogEnabled) {
            // Blogs are not enabled, go to Store tab
            tabTitle = "Store";
        }
        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return; // Menu is not initialized
        }
        if (menu.findItem(R.id.nav_my_books) != null) {
            menu.findItem(R.id.nav_my_books).setChecked(false);
        }
        if (menu.findItem(R.id.nav_my_videos) != null) {
            menu.findItem(R.id.nav_my_videos).setChecked(false);
        }
        if (menu.findItem(R.id.nav_my_courses) != null) {
            menu.findItem(R.id.nav_my_courses).setChecked(false);
        }
        if (menu.findItem(R.id.nav_my_bookmarks) != null) {
            menu.findItem(R.id.nav_my_bookmarks).setChecked(false);
        }
        if (menu.findItem(R.id.nav_store) != null) {
            menu.findItem(R.id.nav_store).setChecked(false);
        }
        if (menu.findItem(R.id.nav_my_assessments) != null) {
            menu.findItem(R.id.nav_my_assessments).setChecked(false);
        }
        if (menu.findItem(R.id.nav_news) != null) {
            menu.findItem(R.id.nav_news).setChecked(false);
        }
        if (menu.findItem(R.id.nav_about) != null) {
            menu.findItem(R.id.nav_about).setChecked(false);
        }
        if (menu.findItem(R.id.nav_discussion) != null) {
            menu.findItem(R.id.nav_discussion).setChecked(false);
        }
        if (menu.findItem(R.id.nav_help) != null) {
            menu.findItem(R.id.nav_help).setChecked(false);
        }
        if (menu.findItem(R.id.nav_affiliate_sales) != null) {
            menu.findItem(R.id.nav_affiliate_sales).setChecked(false);
        }
        if (menu.findItem(R.id.nav_affiliate_links) != null) {
            menu.findItem(R.id.nav_affiliate_links).setChecked(false);
        }
        if (menu.findItem(R.id.nav_affiliate_codes) != null) {
            menu.findItem(R.id.nav_affiliate_codes).setChecked(false);
        }
        if (menu.findItem(R.id.nav_fb) != null) {
            menu.findItem(R.id.nav_fb).setChecked(false);
        }
        if (menu.findItem(R.id.nav_insta) != null) {
            menu.findItem(R.id.nav_insta).setChecked(false);
        }
        if (menu.findItem(R.id.nav_twitter) != null) {
            menu.findItem(R.id.nav_twitter).setChecked(false);
        }
        // A switch on a String compares with equals, so titles must match exactly in case, even
        // though the Blog check above ignores case.
        switch (tabTitle) {
            case "My Courses":
                if (menu.findItem(R.id.nav_my_courses) != null) {
                    menu.findItem(R.id.nav_my_courses).setChecked(true);
                }
                break;
            case "My Bookmarks":
                if (menu.findItem(R.id.nav_my_bookmarks) != null) {
                    menu.findItem(R.id.nav_my_bookmarks).setChecked(true);
                }
                break;
            case "My eBooks":
                if (menu.findItem(R.id.nav_my_books) != null) {
                    menu.findItem(R.id.nav_my_books).setChecked(true);
                }
                break;
            case "My Videos":
                break;
            case "Blog":
                if (menu.findItem(R.id.nav_news) != null) {
                    menu.findItem(R.id.nav_news).setChecked(true);
                }
                break;
            case "My Assessments":
                if (menu.findItem(R.id.nav_my_assessments) != null) {
                    menu.findItem(R.id.nav_my_assessments).setChecked(true);
                }
                break;
            case "Store":
                if (menu.findItem(R.id.nav_store) != null) {
                    menu.findItem(R.id.nav_store).setChecked(true);
                }
                break;
            case "Refer & Earn":
                if (menu.findItem(R.id.nav_reffer_n_earn) != null) {
                    menu.findItem(R.id.nav_reffer_n_earn).setChecked(true);
                }
                break;
            case "Help & Support":
                if (menu.findItem(R.id.nav_help) != null) {
                    menu.findItem(R.id.nav_help).setChecked(true);
                }
                break;
            case "About":
                if (menu.findItem(R.id.nav_about) != null) {
                    menu.findItem(R.id.nav_about).setChecked(true);
                }
                break;
            case "Public Forum":
                if (menu.findItem(R.id.nav_discussion) != null) {
                    menu.findItem(R.id.nav_discussion).setChecked(true);
                }
                break;
            case "Affiliate Codes":
                if (menu.findItem(R.id.nav_affiliate_codes) != null) {
                    menu.findItem(R.id.nav_affiliate_codes).setChecked(true);
                }
                break;
            case "Affiliate Links":
                if (menu.findItem(R.id.nav_affiliate_links) != null) {
                    menu.findItem(R.id.nav_affiliate_links).setChecked(true);
                }
                break;
            case "Sales":
                if (menu.findItem(R.id.nav_affiliate_sales) != null) {
                    menu.findItem(R.id.nav_affiliate_sales).setChecked(true);
                }
                break;
            case "Open Demat Account":
                // No menu item to check for Account Opening
                break;
            case "Facebook":
                if (menu.findItem(R.id.nav_fb) != null) {
                    menu.findItem(R.id.nav_fb).setChecked(true);
                }
                break;
            case "Instagram":
                if (menu.findItem(R.id.nav_insta) != null) {
                    menu.findItem(R.id.nav_insta).setChecked(true);
                }
                break;
            case "twitter":
                if (menu.findItem(R.id.nav_twitter) != null) {
                    menu.findItem(R.id.nav_twitter).setChecked(true);
                }
                break;
        }
    }

    /**
     * The drawer toggle gets the first chance at each item. Search opens a dialog on My eBooks and
     * SearchActivity everywhere else, and passes FROM_TAB for the forum, affiliate links and
     * bookmarks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The home button reaches this point only if the toggle did not consume it, and is then
        // treated as a back press.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        // Redeeming an access code needs a login. Logged-out users get a prompt that leads to My
        // eBooks.
        if (item.getItemId() == R.id.library_coupon_item) {
            if (session.isLoggedIn()) {
                Intent intent = new Intent(this, RedeemCouponActivity.class);
                startActivity(intent);
            } else {
                showLoginPrompt(appLevel.getLocalizedString(R.string.login_access_code_alert, "login_access_code_alert"), "My eBooks");
            }
            return true;
        }
        if (item.getItemId() == R.id.go_to_library) {
            // Go to library prefers My Courses when that feature is on, and otherwise uses the
            // app's default library tab.
            String tabTitle = session.isFeatureEnabled("library-courses") ? "My Courses" : AppUtils.getDefaultLibraryTab(this);
            navigateAndRefresh(tabTitle);
            return true;
        }
        if (item.getItemId() == R.id.go_to_archive_courses) {
            Intent intent = new Intent(this, ArchiveCoursesActivity.class);
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.store_search) {
            // On My eBooks the search runs in place: the dialog's OK rebuilds My eBooks with the
            // entered query.
            if (currentTab.equals("My eBooks")) {
                showSearchDialog();
            } else {
                Intent intent = new Intent(this, SearchActivity.class);
                if (currentTab.equals("Public Forum")) {
                    intent.putExtra("FROM_TAB", "Public Forum");
                    intent.putExtra("FEED_TYPE", "All");
                } else if (currentTab.equals("Affiliate Links")) {
                    intent.putExtra("FROM_TAB", "Affiliate Links");
                } else if (currentTab.equals("My Bookmarks")) {
                    intent.putExtra("FROM_TAB", "My Bookmarks");
                }
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the localized titles, then applies a fixed visibility set for currentTab. returnToStore
     * forces the Store set once after the user left Store to log in. For example, on My Courses
     * the coupon and archive items are shown while search and cart are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.store_cart_item) == null) {
            // App Main Menu may not have been initialized
            return super.onPrepareOptionsMenu(menu);
        }
        // Titles are set on every prepare, so a language change shows up the next time the menu is
        // invalidated.
        menu.findItem(R.id.go_to_archive_courses).setTitle(appLevel.getLocalizedString(R.string.archived, "archived"));
        menu.findItem(R.id.go_to_library).setTitle(appLevel.getLocalizedString(R.string.library, "library"));
        menu.findItem(R.id.app_notification).setTitle(appLevel.getLocalizedString(R.string.notifications, "notifications"));
        menu.findItem(R.id.store_cart_item).setTitle(appLevel.getLocalizedString(R.string.view_cart, "view_cart"));
        menu.findItem(R.id.library_coupon_item).setTitle(appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"));
        menu.findItem(R.id.transaction_date_spinner).setTitle(appLevel.getLocalizedString(R.string.select_date, "select_date"));

        if (currentTab.equals("Store") || returnToStore) {
            returnToStore = false;
            menu.findItem(R.id.store_cart_item).setVisible(true);
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(true);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My eBooks")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("Public Forum")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
        } else if (currentTab.equals("My Courses")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(true);
        } else if (currentTab.equals("My Assessments") || currentTab.equals("My Videos")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("Sales")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
        } else if (currentTab.equals("Affiliate Links") || currentTab.equals("My Bookmarks")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
        } else {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
        }

        // Hide Access Code when access codes are not supported
        if (!session.getFeatureBoolean("accessCodeSupport", true)) {
            // This runs after the tab branches, so it overrides any branch that showed the coupon
            // item.
            menu.findItem(R.id.library_coupon_item).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * With store offers, it shows the offer area under the toolbar without tabs, in an app bar
     * that collapses on scroll and is expandedHeight minus one action bar tall; with the earlier
     * numbers that is 1056 - 168 = 888 px. Without offers it falls back to hideOfferLayout.
     */
    public void applyOfferLayout() {
        if (AppUtils.hasStoreOffers(session)) {
            tabLayout.setVisibility(View.GONE);
            offerContainer.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) offerContainer.getLayoutParams();
            // A top margin of one action bar places the offers below the toolbar.
            parms.setMargins(0, actionBarHeight, 0, 0);
            offerContainer.setLayoutParams(parms);
            AppBarLayout.LayoutParams collapsingToolbarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            collapsingToolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(collapsingToolbarParams);
            appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, expandedHeight - actionBarHeight));
        } else {
            hideOfferLayout();
        }
    }

    /**
     * Hides both the tabs and the offers and shrinks the app bar to its content. navigateTo uses
     * it for the offline placeholders and for tabs such as Sales and the affiliate pages.
     */
    public void hideOfferLayout() {
        tabLayout.setVisibility(View.GONE);
        offerContainer.setVisibility(View.GONE);
        appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Asks for a library search term in a non-cancelable dialog. OK stores the term in searchQuery
     * and rebuilds My eBooks; Cancel only hides the keyboard. onResume clears searchQuery, so the
     * query lasts until the next resume.
     */
    private void showSearchDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View mView = layoutInflaterAndroid.inflate(R.layout.edit_text, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(mView);
        final EditText userInputDialogEditText = mView.findViewById(R.id.edit_text);
        userInputDialogEditText.setHint(appLevel.getLocalizedString(R.string.search_in_library, "search_in_library"));
        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (DialogInterface dialog, int id) -> onSearchConfirmed(userInputDialogEditText, dialog, id))
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (this::onSearchCancelled));

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    private void onSearchCancelled(DialogInterface dialog, int dialogId) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.cancel();
    }

    private void onSearchConfirmed(EditText searchInput, DialogInterface dialog, int dialogId) {
        // Hides the soft keyboard for the window before the fragment is replaced.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchQuery = searchInput.getText().toString();
        showMyEbooksTab();
        dialog.cancel();
    }

    /**
     * Checks the drawer entry for the tab still on screen again, because onNavigationItemSelected
     * had already checked the entry for the tab that was refused.
     */
    private void onLoginDismissed(DialogInterface dialog, int whichButton) {
        selectDrawerItem(currentTab);
        dialog.dismiss();
    }

    /**
     * Does the same as a drawer tap and also rebuilds the options menu, for callers that change
     * tab from outside the drawer.
     */
    public void navigateAndRefresh(String tabTitle) {
        navigateTo(tabTitle);
        invalidateOptionsMenu();
        selectDrawerItem(tabTitle);
    }

    /**
     * Dispatches in two stages: the first switch turns a title into an internal code, and the
     * second acts on that code. Titles left at -1 (Help & Support, About, Blog and any unknown
     * title) only run the shared tail, which resets forceReload, closes the drawer and hides the
     * keyboard. Several fragment tabs do nothing when currentTab already equals the title, unless
     * forceReload is set.
     */
    public void navigateTo(String tabTitle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int itemIndex = -1;
        switch (tabTitle) {
            case "Store":
                itemIndex = 7;
                break;
            case "My Courses":
                itemIndex = 9;
                break;
            case "My Bookmarks":
                itemIndex = 10;
                break;
            case "My eBooks":
                itemIndex = 4;
                break;
            case "My Videos":
                itemIndex = 3;
                break;
            case "Refer & Earn":
                itemIndex = 11;
                break;
            case "Help & Support":
                break;
            case "Login":
                itemIndex = 5;
                break;
            case "Logout":
                itemIndex = 0;
                break;
            case "About":
                break;
            case "Public Forum":
                itemIndex = 2;
                break;
            case "My Assessments":
                itemIndex = 12;
                break;
            case "Blog":
                break;
            case "Affiliate Links":
                itemIndex = 14;
                break;
            case "Affiliate Codes":
                itemIndex = 13;
                break;
            case "Sales":
                itemIndex = 6;
                break;
            case "Open Demat Account":
                itemIndex = 15;
                break;
            case "twitter":
                itemIndex = 1;
                break;
            case "Facebook":
                itemIndex = 8;
                break;
            case "Instagram":
                itemIndex = 16;
                break;
        }
        switch (itemIndex) {
            // Login and Logout share one path. A logged-in user is logged out, first through a
            // message page when showMsgBeforeLogout is on. A logged-out user goes to LoginActivity
            // with the library set to open afterwards.
            case 0:
            case 5:
                drawerLayout.closeDrawer(GravityCompat.START);
                if (session.isLoggedIn()) {
                    if (session.isFeatureEnabled("showMsgBeforeLogout")) {
                        String url = session.getOrgSetting("msgBeforeLogout");
                        openLogoutWebView(url);
                    } else {
                        logoutUser();
                    }
                } else {
                    if (currentTab.equals("Store")) {
                        returnToStore = true;
                    }
                    AppUtils.openLibraryAfterLogin = true;
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("IS_CART_READY", "false");
                    startActivity(intent);
                }
                break;
            // Codes 1, 8 and 16 open the configured footer page URL and leave currentTab
            // unchanged.
            case 1:
                String twitterPage = session.getSettingValue("footerOptions", "twitterPage");
                openUrl(twitterPage);
                break;
            case 2:
                // currentTab is set before the network and login checks, so a refused logged-out
                // attempt still records the forum as current. onResume has a matching logged-out
                // forum case. Offline, a TabContentFragment placeholder carrying the title
                // replaces the real fragment.
                if (!currentTab.equals(tabTitle) || forceReload) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    currentTab = tabTitle;
                    if (AppUtils.isNetworkAvailable(this)) {
                        if (session.isLoggedIn()) {
                            showDefaultLayout();
                            Fragment fragment = new DiscussionFragment();
                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();
                        } else {
                            drawerLayout.closeDrawer(GravityCompat.START);
                            showLoginPrompt(appLevel.getLocalizedString(R.string.login_discussion_alert, "login_discussion_alert"), "Public Forum");
                        }
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            // My Videos opens a separate activity at category level 0 with an empty breadcrumb
            // instead of a fragment, so currentTab is not changed.
            case 3:
                if (session.isLoggedIn()) {
                    showDefaultLayout();
                    goToLibraryOnResume = false;
                    Intent i = new Intent(this, LibraryVideoCategoryActivity.class);
                    i.putExtra("ITEM_TITLE", tabTitle);
                    i.putExtra("QUERY_DATA", "");
                    i.putExtra("ITEM_LEVEL", 0);
                    i.putExtra("BREAD_CRUM", new ArrayList<>());
                    startActivity(i);
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginPrompt(appLevel.getLocalizedString(R.string.login_my_library_alert, "login_my_library_alert"), "My eBooks");
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            // LibraryFragment receives the title, the sub tab and the current search query.
            // showMyEbooksTab builds the same arguments without the login and same-tab checks.
            case 4:
                if (!currentTab.equals(tabTitle) || forceReload) {
                    if (session.isLoggedIn()) {
                        showDefaultLayout();
                        goToLibraryOnResume = false;
                        currentTab = tabTitle;
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment fragment = new LibraryFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        bundle.putString("SUB_TAB_TITLE", subTab);
                        bundle.putString("SEARCH_QUERY", searchQuery);
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    } else {
                        if (AppUtils.isNetworkAvailable(this)) {
                            drawerLayout.closeDrawer(GravityCompat.START);

                            showLoginPrompt(appLevel.getLocalizedString(R.string.login_my_library_alert, "login_my_library_alert"), "My eBooks");
                        } else {
                            hideOfferLayout();
                            Fragment fragment = new TabContentFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("TAB_TITLE", tabTitle);
                            fragment.setArguments(bundle);
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();
                        }
                    }
                }
                break;
            // Sales is always rebuilt with the 7days range; afterwards the spinner switches ranges
            // through showSalesTab.
            case 6:
                if (session.isLoggedIn()) {
                    hideOfferLayout();
                    goToLibraryOnResume = false;
                    currentTab = tabTitle;
                    Fragment fragment = new SalesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("DAYS", "7days");
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginPrompt(appLevel.getLocalizedString(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            // Online, StoreFragment is committed and then showStoreLayout sizes the app bar for
            // offers. Offline, the placeholder is titled with the localized store name rather than
            // the raw title.
            case 7:
                if (!currentTab.equals(tabTitle) || forceReload) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    currentTab = tabTitle;
                    if (AppUtils.isNetworkAvailable(this)) {
                        Fragment fragment = new StoreFragment();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                        showStoreLayout();
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", appLevel.getLocalizedString(R.string.store, "store"));
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            case 8:
                String facebookPage = session.getSettingValue("footerOptions", "fbPage");
                openUrl(facebookPage);
                break;
            // While required profile fields are missing, My Courses opens
            // CompleteUserDetailsActivity instead, unless profileCompletePending allows one pass.
            case 9:
                if (session.isLoggedIn()) {
                    if (isProfileComplete() || profileCompletePending) {
                        hideOfferLayout();
                        profileCompletePending = false;
                        goToLibraryOnResume = false;
                        currentTab = tabTitle;
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment fragment = new TabsFragment();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    } else {
                        Intent intent = new Intent(this, CompleteUserDetailsActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginPrompt(appLevel.getLocalizedString(R.string.login_my_course_alert, "login_my_course_alert"), "My Courses");
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            // Logged-out users get a prompt whatever the connection state. The same-tab check runs
            // after showDefaultLayout, so the layout is applied again even when nothing else
            // changes.
            case 10:
                if (session.isLoggedIn()) {
                    showDefaultLayout();
                    if (currentTab.equals(tabTitle) && !forceReload) {
                        // Current Tab is same as new tab
                        break;
                    }
                    currentTab = tabTitle;
                    if (!AppUtils.isNetworkAvailable(this)) {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", appLevel.getLocalizedString(R.string.mybookmarks, "mybookmarks"));
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                } else {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    showLoginPrompt(appLevel.getLocalizedString(R.string.login_my_course_alert, "login_my_course_alert"), "My Bookmarks");
                }
                break;
            // There is no login check here; the drawer already removes Refer & Earn for logged-out
            // users.
            case 11:
                hideOfferLayout();
                if (currentTab.equals(tabTitle) && !forceReload) {
                    // Current Tab is same as new tab
                    break;
                }
                currentTab = tabTitle;
                if (!AppUtils.isNetworkAvailable(this)) {
                    hideOfferLayout();
                    Fragment fragment = new TabContentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("TAB_TITLE", tabTitle);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                break;
            case 12:
                if (!currentTab.equals(tabTitle) || forceReload) {
                    if (session.isLoggedIn()) {
                        showDefaultLayout();
                        goToLibraryOnResume = false;
                        currentTab = tabTitle;
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        Fragment fragment = new LibraryFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        bundle.putString("SUB_TAB_TITLE", subTab);
                        bundle.putString("SEARCH_QUERY", searchQuery);
                        fragment.setArguments(bundle);
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    } else {
                        if (AppUtils.isNetworkAvailable(this)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                            showLoginPrompt(appLevel.getLocalizedString(R.string.login_my_library_alert, "login_my_library_alert"), "My eBooks");
                        } else {
                            hideOfferLayout();
                            Fragment fragment = new TabContentFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("TAB_TITLE", tabTitle);
                            fragment.setArguments(bundle);
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();
                        }
                    }
                }
                break;
            // Affiliate codes and links both use AffiliateFragment and are told apart by IS_LINK:
            // false for codes, true for links.
            case 13:
                if (session.isLoggedIn()) {
                    hideOfferLayout();
                    goToLibraryOnResume = false;
                    currentTab = tabTitle;
                    Fragment fragment = new AffiliateFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_LINK", false);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginPrompt(appLevel.getLocalizedString(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            case 14:
                if (session.isLoggedIn()) {
                    hideOfferLayout();
                    goToLibraryOnResume = false;
                    currentTab = tabTitle;
                    Fragment fragment = new AffiliateFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("IS_LINK", true);
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                        showLoginPrompt(appLevel.getLocalizedString(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    } else {
                        hideOfferLayout();
                        Fragment fragment = new TabContentFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAB_TITLE", tabTitle);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
                break;
            // Opens a fixed external registration page in WebviewActivity with an empty title,
            // leaving currentTab unchanged.
            case 15:
                Intent i = new Intent(this, WebviewActivity.class);
                i.putExtra("TITLE", "");
                i.putExtra("URL", "https://eaccount.broker.example/clientregistration");
                startActivity(i);
                break;
            case 16:
                String instagramPage = session.getSettingValue("footerOptions", "instaPage");
                openUrl(instagramPage);
                break;
        }
        // Runs for every code, including branches that left the switch early through break, so
        // forceReload covers exactly one navigation.
        forceReload = false;
        drawerLayout.closeDrawer(GravityCompat.START);
        // Hides the keyboard of whichever view holds focus, for example after a search.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds My eBooks with the current searchQuery, skipping the login and same-tab checks of
     * navigateTo.
     */
    private void showMyEbooksTab() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentTab = "My eBooks";
        Fragment fragment = new LibraryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAB_TITLE", "My eBooks");
        bundle.putString("SUB_TAB_TITLE", subTab);
        bundle.putString("SEARCH_QUERY", searchQuery);
        fragment.setArguments(bundle);
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Differs from openLogoutWebView only in the boolean extra it sets. Both skip an activity that
     * is finishing.
     */
    private void openLoginWebView(String url) {
        if (isFinishing()) {
            return;
        }
        Intent i = new Intent(this, LoginLogoutWebViewActivity.class);
        i.putExtra("URL", url);
        i.putExtra("is_login", true);
        startActivity(i);
    }

    private void openLogoutWebView(String url) {
        if (isFinishing()) {
            return;
        }
        Intent i = new Intent(this, LoginLogoutWebViewActivity.class);
        i.putExtra("URL", url);
        i.putExtra("is_logout", true);
        startActivity(i);
    }

    /**
     * Shows a non-cancelable prompt. Login passes tab on to onLoginConfirmed, and Cancel restores
     * the drawer check for currentTab.
     */
    private void showLoginPrompt(String msg, String tab) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(msg).setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.login, "login"), (dialog, whichButton) -> onLoginConfirmed(tab, dialog, whichButton))
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (HomeScreenActivity.this::onLoginDismissed))
                .show();
    }

    /**
     * The library tabs, My eBooks and My Courses, set both flags so the library opens after login
     * and on the next resume; any other tab clears them. GO_TO_TAB carries the tab to
     * LoginActivity.
     */
    private void onLoginConfirmed(String tab, DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        if (currentTab.equals("Store")) {
            returnToStore = true;
        }
        if (tab.equals("My eBooks") || tab.equals("My Courses")) {
            AppUtils.openLibraryAfterLogin = true;
            goToLibraryOnResume = true;
        } else {
            AppUtils.openLibraryAfterLogin = false;
            goToLibraryOnResume = false;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("IS_CART_READY", "false");
        intent.putExtra("GO_TO_TAB", tab);
        startActivity(intent);
    }

    /**
     * With offers, the app bar gets the full expandedHeight and collapses on scroll. Without
     * offers it is two action bars tall and, through ENTER_ALWAYS, reappears as soon as the
     * content scrolls down.
     */
    private void showStoreLayout() {
        tabLayout.setVisibility(View.VISIBLE);
        if (AppUtils.hasStoreOffers(session)) {
            offerContainer.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams collapsingToolbarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            collapsingToolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(collapsingToolbarParams);
            appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, expandedHeight));
        } else {
            offerContainer.setVisibility(View.GONE);
            AppBarLayout.LayoutParams collapsingToolbarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            collapsingToolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            collapsingToolbar.setLayoutParams(collapsingToolbarParams);
            appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, 2 * actionBarHeight));
        }
    }

    /**
     * Tabs are shown, offers hidden, and the app bar is two action bars tall, for example 336 px
     * with a 168 px action bar.
     */
    private void showDefaultLayout() {
        tabLayout.setVisibility(View.VISIBLE);
        offerContainer.setVisibility(View.GONE);
        AppBarLayout.LayoutParams collapsingToolbarParams = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        collapsingToolbarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        collapsingToolbar.setLayoutParams(collapsingToolbarParams);
        appBar.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, 2 * actionBarHeight));
    }

    private void openProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Uses a custom tab when AppUtils provides an opener, and otherwise an ACTION_VIEW intent for
     * the same URI.
     */
    private void openUrl(String url) {
        CustomTabOpener customTabOpener = AppUtils.getCustomTabOpener(this);
        if (customTabOpener != null) {
            customTabOpener.open(this, Uri.parse(url));
        } else {
            // No in-app browser available, fall back to an external viewer
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Restarts the sliding, clears the search query, rebuilds the menu, and re-syncs the drawer
     * check and the header. It then picks the app bar layout for currentTab. Pending library and
     * logout requests run last, after the layout is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The offer auto-slide stopped in onPause starts again.
        offerHandler.removeCallbacks(offerSlider);
        // Removing first keeps the slider from being posted twice.
        offerHandler.postDelayed(offerSlider, 4000);
        this.searchQuery = "";
        invalidateOptionsMenu();
        selectDrawerItem(currentTab);
        if (session.isLoggedIn()) {
            nameView.setText(session.getUserValue("fname"));
            emailView.setText(session.getUserEmail());
        }
        if (currentTab.equals("Store")) {
            // More than one store tab keeps the tabbed store layout. With one tab or none, the
            // tabs are hidden and applyOfferLayout shows the offers alone.
            if (tabLayout.getTabCount() > 1) {
                showStoreLayout();
            } else {
                applyOfferLayout();
            }
        } else {
            // These tabs, and the forum while logged out, use the compact app bar with neither
            // tabs nor offers.
            if (currentTab.equals("Open Demat Account") ||
                    currentTab.equals("My Courses") || currentTab.equals("Sales") ||
                    currentTab.equals("Affiliate Codes") || currentTab.equals("Affiliate Links") ||
                    currentTab.equals("About") || currentTab.equals("Refer & Earn") ||
                    currentTab.equals("Facebook") || currentTab.equals("Instagram") ||
                    currentTab.equals("twitter") || (currentTab.equals("Public Forum") && !session.isLoggedIn())) {
                hideOfferLayout();
            } else {
                showDefaultLayout();
            }
        }
        // Runs after the layout above, so My Courses replaces whatever the resume showed.
        if (goToLibraryOnResume) {
            navigateTo("My Courses");
        }
        if(logoutPending){
            logoutUser();
            logoutPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the slider while the screen is not visible; onResume posts it again.
        if(null != offerHandler) {
            offerHandler.removeCallbacks(offerSlider);
        }
    }

    /**
     * When returnToHome is set, this screen finishes and HomeActivity opens as a fresh task on
     * Store, or on a library tab if a library jump was pending. Otherwise, a pending profile
     * picture refresh reloads the avatar for a logged-in user.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if(returnToHome) {
            AppUtils.openLibraryAfterLogin = false;
            returnToHome = false;
            finish();
            Intent intent = new Intent(this, HomeActivity.class);
            String goToTab = "Store";
            if(goToLibraryOnResume) {
                goToLibraryOnResume = false;
                // Course apps go to My Courses; other apps use the default library tab.
                goToTab = session.isCourseApp()?"My Courses":AppUtils.getDefaultLibraryTab(this);
            }
            intent.putExtra("GO_TO_TAB", goToTab);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if(refreshProfilePic && session.isLoggedIn()) {
            refreshProfilePic = false;
            String profileUrl = ApiClient.getBaseUrl() + "profile/" + appLevel.getUserId() + "/thumb?&v=" + session.getUserValue("profilePicVersion");
            Glide.with(this).load(profileUrl).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).placeholder(R.drawable.avatar).into(profilePicView);
        }
    }

    /**
     * Stores currentTab under mCurrentIndex, the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("mCurrentIndex", currentTab);
    }
}
