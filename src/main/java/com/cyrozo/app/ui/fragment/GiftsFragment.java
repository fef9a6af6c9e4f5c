/*
 * Loads the gift list for the fragment's arguments when its view is made, and again on swipe or
 * retry, and fills a plain list of names. Each load is signed and sends the device id, the method
 * id and a country when one is set. On a 401 it renews the session and loads again. The
 * setArguments override keeps the country from newInstance when a later bundle lacks it.
 */
package com.cyrozo.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.ApiCallback;
import com.cyrozo.app.api2.ApiUtils;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.api2.response.GiftsResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

/**
 * Lists the gifts of one payout method ("m_id" argument), for a country when one is given.
 */
public class GiftsFragment extends Api2Fragment {

    /**
     * Key for the country code in the arguments; loadGifts sends its value as countryCode.
     */
    private static final String ARG_COUNTRY_CODE = "countryCode";

    private ArrayAdapter<String> giftsAdapter;

    public static GiftsFragment newInstance(String countryCode) {
        GiftsFragment fragment = new GiftsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_COUNTRY_CODE, countryCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * PayoutGiftsActivity replaces the arguments after newInstance; the country is carried over.
     */
    @Override
    public void setArguments(Bundle args) {
        // Example: newInstance("DE") followed by setArguments with only m_id gives a bundle with
        // both m_id and countryCode DE. A bundle that already has the key keeps its own value,
        // even a null one.
        if (getArguments() != null && args != null && !args.containsKey(ARG_COUNTRY_CODE)) {
            args.putString(ARG_COUNTRY_CODE, getArguments().getString(ARG_COUNTRY_CODE));
        }
        super.setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made here, before loadGifts needs it, each time the view is created.
        initApi();

        View rootView = inflater.inflate(R.layout.fragment_gifts, container, false);
        ListView giftsLv = (ListView) rootView.findViewById(R.id.gifts_lv);
        giftsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        giftsLv.setAdapter(giftsAdapter);

        // Must come before loadGifts, whose onStartLoading uses the views set here.
        setupBaseViews(rootView, giftsLv);
        loadGifts();

        return rootView;
    }

    private void loadGifts() {
        onStartLoading();

        Map<String, String> params = new HashMap<String, String>() {{
            put("udidLight", ApiUtils.getDeviceId(getActivity()));
            put("methodId", getArguments().getString("m_id"));
            // Without a country the key is left out rather than sent empty.
            if (getArguments().getString(ARG_COUNTRY_CODE) != null) {
                put("countryCode", getArguments().getString(ARG_COUNTRY_CODE));
            }
        }};

        // The signed copy also carries the session and the sign.
        params = ApiUtils.addSign(params);

        api.giftsList(params, new ApiCallback<GiftsResponse>() {
            @Override
            public void onSuccess(GiftsResponse response, Response r) {
                onOk();
                // Clearing first makes a refresh replace the list instead of adding to it.
                giftsAdapter.clear();
                for (GiftsResponse.Gift gift : response.getData().getGifts()) {
                    giftsAdapter.add(gift.getName());
                }
            }

            @Override
            public void onFailure(ApiError error) {
                onError(error);
            }

            @Override
            public void onNetworkError() {
                onError();
            }

            @Override
            public void onSessionExpired() {
                ApiUtils.renewSession(getActivity(), api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        loadGifts();
                    }

                    @Override
                    public void onSessionRenewFailed() {
                        onError();
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {
        loadGifts();
    }

    @Override
    public void onRetry() {
        loadGifts();
    }
}
