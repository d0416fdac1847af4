/*
 * Each instance shows one category level of the "videos" list through
 * LibraryFragment.ItemListAdapter, which loads items under the QUERY_DATA filter. openItem reads
 * the item's stored JSON and decides between drilling down and playing. Drilling down starts a new
 * instance of this activity with the item as the filter, one level deeper, and the breadcrumb
 * extended by this screen's title. The adapter's loading is cancelled when the screen is
 * destroyed.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import fragments.LibraryFragment;
import network.ApiClient;

/**
 * My Videos, one category level per screen. Extras: ITEM_TITLE (the title bar), QUERY_DATA (the
 * category filter, "" at the top), ITEM_LEVEL (the level shown is ITEM_LEVEL + 1) and BREAD_CRUM
 * (the titles of the levels above, shown over the list). A category opens the next level here
 * again; a video opens ExoPlayerActivity on its stream.
 */
public class LibraryVideoCategoryActivity extends AppCompatActivity {

    private String title;
    private int level;
    private ArrayList<String> breadCrumb;
    private LibraryFragment.ItemListAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_video_category);
        title = getIntent().getStringExtra("ITEM_TITLE");
        // With no extra, the level is 0 and the adapter is asked for level 1.
        level = getIntent().getIntExtra("ITEM_LEVEL", 0);
        // BREAD_CRUM must be present: it is joined for the header below and copied in openItem.
        breadCrumb = (ArrayList<String>) getIntent().getSerializableExtra("BREAD_CRUM");
        String queryData = getIntent().getStringExtra("QUERY_DATA");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.video_bread_crumb)).setText(TextUtils.join(" > ", breadCrumb));
        // An empty or missing filter becomes "{}". The adapter gets level + 1 and the no-data
        // text, and calls openItem when an item is tapped.
        adapter = new LibraryFragment.ItemListAdapter(this, findViewById(android.R.id.content), "videos",
                TextUtils.isEmpty(queryData) ? "{}" : queryData, level + 1,
                ApplicationLevel.getInstance().getLocalizedString(R.string.no_data_found, "no_data_found"),
                this::openItem);
        adapter.loadNextPage();
    }

    private void openItem(BookEntity item) {
        try {
            // If the item's JSON lacks "galridex:resource", a JSONException is thrown and the user
            // sees the generic error toast below.
            JSONObject resource = new JSONObject(item.getBookJsonObject()).getJSONObject("galridex:resource");
            if (resource.optBoolean("galridex:isCategory", false)) {
                // A copy, so that this screen's own breadcrumb list is not changed. With
                // breadCrumb [A] and title B, the child screen shows "A > B".
                ArrayList<String> crumbs = new ArrayList<>(breadCrumb);
                crumbs.add(title);
                // The child's filter matches resources whose category list holds this item's id.
                JSONObject filter = new JSONObject().put("galridex:resource.galridex:category",
                        new JSONArray().put(item.getBookIdExist()));
                startActivity(new Intent(this, LibraryVideoCategoryActivity.class)
                        .putExtra("ITEM_TITLE", item.getTitle())
                        .putExtra("QUERY_DATA", filter.toString())
                        .putExtra("ITEM_LEVEL", level + 1)
                        .putExtra("BREAD_CRUM", crumbs));
            } else {
                Intent player = new Intent(this, ExoPlayerActivity.class);
                // The stream address is built from the video id through ApiClient.getAuthUrl, not
                // taken from the item's JSON.
                player.setData(Uri.parse(ApiClient.getAuthUrl("videos/" + item.getBookIdExist() + "/index.m3u8")));
                player.putExtra("ITEM_ID", item.getBookIdExist());
                player.putExtra("ITEM_TITLE", item.getTitle());
                // An empty course id and IS_SAMPLE false are passed because these videos are
                // opened outside any course.
                player.putExtra("COURSE_ID", "");
                player.putExtra("IS_SAMPLE", false);
                startActivity(player);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, ApplicationLevel.getInstance().getLocalizedString(
                    R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's loading so it does not keep working for a destroyed screen.
        adapter.cancel();
        super.onDestroy();
    }
}
