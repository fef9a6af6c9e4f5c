/*
 * Fills three text views from the User passed in the Intent. Each level line is filled only when
 * that level is present, and otherwise keeps the layout's own text.
 */
package com.cyrozo.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.model.User;

/**
 * Explains the user's status and levels. The "user" extra is null before the profile has loaded.
 */
public class ProfileActivityDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);

        User user = (User) getIntent().getSerializableExtra("user");
        if (user == null) {
            // All three views keep the layout's text.
            return;
        }

        ((TextView) findViewById(R.id.status_tv)).setText(getString(R.string.detail_status, user.getStatus()));

        // The current level shows its name, install count and bonus percent; the next level shows
        // its name and installs left.
        User.Level level = user.getCurrentLevel();
        if (level != null) {
            ((TextView) findViewById(R.id.level_tv)).setText(getString(R.string.detail_level,
                    level.getName(), level.getInstallCount(), level.getBonusPercent()));
        }

        User.Level nextLevel = user.getNextLevel();
        if (nextLevel != null) {
            ((TextView) findViewById(R.id.next_level_tv)).setText(getString(R.string.detail_next_level,
                    nextLevel.getName(), nextLevel.getInstallLeftCount()));
        }
    }
}
