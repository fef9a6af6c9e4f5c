/*
 * Hosts ProfileFragment in the container under a toolbar titled with the account string, sets up
 * the drawer, and passes Utils.trackScreen a label made of a fixed prefix plus that title.
 */
package com.cyrozo.app.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.cyrozo.app.R;
import com.cyrozo.app.ui.fragment.ProfileFragment;
import com.cyrozo.app.util.Utils;

public class ProfileActivity extends ApiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(getString(R.string.title_activity_account));

        // replace rather than add keeps a single ProfileFragment in the container on each
        // onCreate.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, ProfileFragment.newInstance())
                .commit();

        initDrawer();

        Utils.trackScreen(this, "Экран: " + getString(R.string.title_activity_account));
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onRetry() {

    }
}
