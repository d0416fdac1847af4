/*
 * Hosts EditProfileFragment in the profile_container view and adds nothing else.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.swadcooking.android.R;

import app.discussion.EditProfileFragment;

/**
 * The user's profile screen: hosts EditProfileFragment, whose close button goes back. Opened
 * from the home drawer's header and from the discussion composer.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // After the activity is recreated, the fragment manager restores the fragment by itself,
        // and adding it again would show two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.profile_container, new EditProfileFragment())
                    .commit();
        }
    }
}
