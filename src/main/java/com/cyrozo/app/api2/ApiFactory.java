/*
 * Builds a new Retrofit Api client on each call, aimed at the api_base_url resource; App.onCreate
 * must have run first.
 */
package com.cyrozo.app.api2;

import com.cyrozo.app.App;
import com.cyrozo.app.R;

import retrofit.RestAdapter;

public class ApiFactory {

    public static Api newInstance() {
        return new RestAdapter.Builder()
                .setEndpoint(App.getInstance().getString(R.string.api_base_url))
                .build()
                .create(Api.class);
    }
}
