/*
 * Shows the gifts for one payout group: onCreate reads the group name, method id and optional
 * country code from the intent extras, titles the screen with the group name, sets up toolbar, API
 * and drawer, then puts a single GiftsFragment carrying those values into a ViewPager.
 */
package com.cyrozo.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.cyrozo.app.R;
import com.cyrozo.app.ui.fragment.GiftsFragment;

import java.util.ArrayList;
import java.util.List;

public class PayoutGiftsActivity extends ApiActivity {

    String groupName;
    String methodId;
    String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras must not be null; a missing groupName or m_id just yields null, and
        // countryCode defaults to null explicitly.
        groupName = getIntent().getExtras().getString("groupName");
        methodId = getIntent().getExtras().getString("m_id");
        countryCode = getIntent().getExtras().getString("countryCode", null);

        setTitle(groupName);

        setContentView(R.layout.activity_payout_gifts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initApi();
        initDrawer();
        // Comes after the extras are read because the pager adapter's constructor copies
        // groupName, methodId and countryCode into the fragment.
        initUi();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onRetry() {

    }

    private void initUi() {

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds exactly one page, so getItem accepts only position 0 and getCount returns 1.
         */
        private final List<Fragment> fragments = new ArrayList<Fragment>(1);

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            final GiftsFragment giftsFragment = GiftsFragment.newInstance(countryCode);

            Bundle bundle = new Bundle();
            bundle.putString("groupName", groupName);
            bundle.putString("m_id", methodId);
            giftsFragment.setArguments(bundle);

            fragments.add(giftsFragment);

        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
