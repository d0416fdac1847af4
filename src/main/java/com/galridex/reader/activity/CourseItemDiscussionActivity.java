/*
 * Shows the discussion feed for one course item. It titles the toolbar from the ITEM_TITLE extra.
 * On a fresh start only, it places a DiscussionFragment in discussion_container, with arguments
 * built from the ITEM_ID, COURSE_ID and IS_SAMPLE extras plus fixed values for the feed type,
 * source flags, circle and discussion type.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.swadcooking.android.R;

import app.discussion.DiscussionFragment;

/**
 * The discussions about one course item (opened from the item's discussion badge): the
 * organisation's feed filtered to the course and item, under a toolbar with the item's title.
 */
public class CourseItemDiscussionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_item_discussion);

        Intent intent = getIntent();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(intent.getStringExtra("ITEM_TITLE"));

        // The fragment is built only on a first creation. After a recreation the fragment manager
        // restores the fragment it already holds, together with its saved arguments, so nothing is
        // rebuilt here.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("FEED_TYPE", "All");
            args.putBoolean("FROM_COURSE_TAB", true);
            args.putBoolean("IS_DOWNLOADED", false);
            args.putString("CIRCLE_ID", "");
            args.putString("ITEM_ID", intent.getStringExtra("ITEM_ID"));
            args.putString("COURSE_ID", intent.getStringExtra("COURSE_ID"));
            args.putString("DISCUSSION_TYPE", "item");
            args.putBoolean("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE", false));
            DiscussionFragment fragment = new DiscussionFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.discussion_container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, so it returns through the back stack instead of to a parent
        // screen.
        onBackPressed();
        return true;
    }
}
