package com.cyrozo.app.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.cyrozo.app.R;

/**
 * The landing screen after login; its drawer leads to the other screens.
 */
public class MainActivity extends ApiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initDrawer();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onRetry() {

    }
}
