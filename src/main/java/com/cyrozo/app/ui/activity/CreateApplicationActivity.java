/*
 * Checks the typed text, then POSTs it with the device id through the signed createApplication
 * call; success shows a toast and closes the screen. On a 401 it renews the session and resends
 * the same text, and it does so again for each further 401. Other failures hide the progress and
 * show a toast.
 */
package com.cyrozo.app.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.ApiCallback;
import com.cyrozo.app.api2.ApiUtils;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.api2.response.EmptyResponse;
import com.cyrozo.app.util.SharedToast;

import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

/**
 * Sends the user's application to the server.
 */
public class CreateApplicationActivity extends ApiActivity {

    private EditText applicationEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which search this layout.
        setContentView(R.layout.activity_create_application);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Has to come before setToolbarTitle, which reads getSupportActionBar.
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.create_application));

        // The api must exist before the first tap reaches sendApplication.
        initApi();

        applicationEt = (EditText) findViewById(R.id.application_et);
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, text made only of spaces counts as empty.
                String text = applicationEt.getText().toString().trim();

                if (TextUtils.isEmpty(text)) {
                    applicationEt.setError(getString(R.string.error_application_empty));
                } else {
                    sendApplication(text);
                }
            }
        });
    }

    private void sendApplication(final String text) {
        // The progress stays up until onError hides it; on success the screen finishes instead.
        onStartLoading(true);

        // Double-brace init makes an anonymous HashMap subclass, and addSign copies it into a
        // sorted map.
        Map<String, String> params = new HashMap<String, String>() {{
            put("udidLight", ApiUtils.getDeviceId(CreateApplicationActivity.this));
            put("text", text);
        }};

        // Adds the stored session and the sign; the returned map replaces the unsigned one.
        params = ApiUtils.addSign(params);

        api.createApplication(params, new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse response, Response r) {
                SharedToast.show(getString(R.string.message_application_sent));
                finish();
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
                // The text is captured as final, so the retry can send it unchanged after renewal.
                ApiUtils.renewSession(CreateApplicationActivity.this, api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        sendApplication(text);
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

    }

    @Override
    public void onRetry() {

    }
}
