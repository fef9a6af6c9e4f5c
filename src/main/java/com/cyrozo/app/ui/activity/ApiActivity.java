/*
 * Subclasses set their layout, assign toolbar and call setSupportActionBar before initDrawer or
 * setToolbarTitle, because both use them. initApi must run before api is used. Errors from
 * ApiCallback reach onError, which hides the progress and shows a toast. Facebook login results
 * that arrive here are passed on to every attached fragment.
 */
package com.cyrozo.app.ui.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.Api;
import com.cyrozo.app.api2.ApiFactory;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.util.SharedToast;
import com.facebook.FacebookSdk;

/**
 * Base of the screens that talk to the server: the toolbar, the api, the drawer and the loading
 * and error states.
 */
public abstract class ApiActivity extends AppCompatActivity {

    /**
     * The drawer entries, in the order of R.array.drawer_items.
     */
    private static final Class<?>[] DRAWER_SCREENS = {
            MainActivity.class, ProfileActivity.class, MyNetworkActivity.class, FaqActivity.class
    };

    /**
     * Must be set by the subclass before initDrawer, which hands it to the drawer toggle.
     */
    protected Toolbar toolbar;
    protected Api api;

    protected void initApi() {
        api = ApiFactory.newInstance();
    }

    protected void setToolbarTitle(String title) {
        // Throws if setSupportActionBar has not been called yet, because getSupportActionBar is
        // then null.
        getSupportActionBar().setTitle(title);
    }

    protected void initDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        toggle.syncState();

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                // The position indexes DRAWER_SCREENS, so drawer_items and that array must keep
                // the same length and order.
                startActivity(new Intent(ApiActivity.this, DRAWER_SCREENS[position]));
            }
        });
    }

    /**
     * Shows or hides the screen's progress, where its layout has one.
     */
    protected void onStartLoading(boolean showProgress) {
        View progress = findViewById(R.id.progress);
        // Layouts without a progress view return null here and are skipped.
        if (progress != null) {
            progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    protected void onError(ApiError error) {
        onStartLoading(false);
        // The server's own localized text is shown as it came.
        SharedToast.show(error.getErrorTextLocalized());
    }

    protected void onError() {
        onStartLoading(false);
        // Used for network failures and failed session renewals alike.
        SharedToast.show(getString(R.string.network_error_message));
    }

    public abstract void onRefresh();

    public abstract void onRetry();

    /**
     * A Facebook login started from a fragment is started with this activity, so its result is
     * handed on to the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Every attached fragment gets the result, whichever one started the login.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
