/*
 * Shows a network settings list: onCreate binds the RecyclerView, sets the toolbar title and up
 * arrow, and attaches a MyNetworkAdapter with a wrap-content linear layout; no request is made
 * here, and the toolbar's home item finishes the screen.
 */
package com.cyrozo.app.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrozo.app.R;
import com.cyrozo.app.ui.adapter.MyNetworkAdapter;
import com.cyrozo.app.util.WrapContentLinearLayoutManager;

public class MyNetworkActivity extends ApiActivity {

    @Bind(R.id.network_settings_rv)
    RecyclerView networkSettingsRv;

    private MyNetworkAdapter myNetworkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_network);
        // Must follow setContentView so networkSettingsRv is found before the layout manager is
        // set on it.
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.action_my_network));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        networkSettingsRv.setLayoutManager(layoutManager);

        myNetworkAdapter = new MyNetworkAdapter();
        networkSettingsRv.setAdapter(myNetworkAdapter);
    }

    /**
     * Left empty: nothing here loads data, so refresh and retry have no work.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen instead of navigating to a parent.
                finish();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
