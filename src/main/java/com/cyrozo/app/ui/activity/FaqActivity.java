/*
 * Shows a FAQ screen: onCreate binds views, sets up the toolbar with an up arrow and a list, then
 * requests the FAQ from the API and attaches an adapter that receives the returned entries. The
 * create-application button replaces this screen with CreateApplicationActivity, and the toolbar's
 * home item closes it. An expired session is renewed and the same request is repeated.
 */
package com.cyrozo.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.ApiCallback;
import com.cyrozo.app.api2.ApiUtils;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.api2.response.FaqResponse;
import com.cyrozo.app.ui.adapter.FaqAdapter;
import com.cyrozo.app.util.WrapContentLinearLayoutManager;

import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

public class FaqActivity extends ApiActivity {

    @Bind(R.id.popular_questions_rv)
    RecyclerView popularQuestionsRv;
    @Bind(R.id.create_application_btn)
    Button createApplicationBtn;

    FaqAdapter faqAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // Must run after setContentView so the bound fields find their views; popularQuestionsRv
        // is used below.
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        popularQuestionsRv.setLayoutManager(layoutManager);

        // api is set here and loadFaq depends on it, so this call has to come first.
        initApi();

        loadFaq();

        faqAdapter = new FaqAdapter();
        popularQuestionsRv.setAdapter(faqAdapter);

    }

    @OnClick(R.id.create_application_btn)
    protected void onCreateApplicationClick() {

        openCreateApplicationActivity();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void openCreateApplicationActivity() {

        Intent intent = new Intent(this, CreateApplicationActivity.class);
        startActivity(intent);
        // Finishing means Back from the new screen does not return to the FAQ.
        finish();

    }

    private void loadFaq() {


        onStartLoading(false);

        // Double-brace initialisation: an anonymous HashMap subclass filled with the device id;
        // the result of addSign replaces it, so the signed map is what gets sent.
        Map<String, String> params = new HashMap<String, String>() {{
            put("udidLight", ApiUtils.getDeviceId(FaqActivity.this));
        }};

        params = ApiUtils.addSign(params);

        api.faqList(params, new ApiCallback<FaqResponse>() {
            @Override
            public void onSuccess(FaqResponse response, Response r) {

                // Hands the FAQ entries from the response data to the adapter shown in the list.
                faqAdapter.setFaq(response.getData().getFaq());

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
                // After a successful renewal the whole load, including a freshly signed parameter
                // map, runs again; if renewal fails the generic error path is used.
                ApiUtils.renewSession(getBaseContext(), api, new ApiUtils.SessionRenewListener() {
                    @Override
                    public void onSessionRenewed() {
                        loadFaq();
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
