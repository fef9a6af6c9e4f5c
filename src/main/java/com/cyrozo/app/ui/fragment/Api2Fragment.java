/*
 * Subclasses call setupBaseViews after inflating, passing the view that holds their data. Until
 * then the view fields are null and every state method would throw. A load calls onStartLoading,
 * then onOk or onError: onOk shows the content, while onError hides it and shows the text with a
 * retry button. Swipe and retry both go to the subclass's abstract handlers.
 */
package com.cyrozo.app.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.cyrozo.app.R;
import com.cyrozo.app.api2.Api;
import com.cyrozo.app.api2.ApiFactory;
import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.util.SharedToast;

/**
 * Base of the fragments that load from the server: a progress, an error view whose button retries,
 * and pull to refresh around the content.
 */
public abstract class Api2Fragment extends Fragment {

    protected Api api;

    private View contentView;
    private View progress;
    private View errorView;
    private TextView errorTv;
    private SwipeRefreshLayout swipeRefresh;

    protected void initApi() {
        api = ApiFactory.newInstance();
    }

    /**
     * The root must contain progress, error_view, error_tv, swipe_refresh and retry_btn, or
     * findViewById returns null and setup fails.
     */
    protected void setupBaseViews(View rootView, View contentView) {
        this.contentView = contentView;
        progress = rootView.findViewById(R.id.progress);
        errorView = rootView.findViewById(R.id.error_view);
        errorTv = (TextView) rootView.findViewById(R.id.error_tv);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Api2Fragment.this.onRefresh();
            }
        });
        rootView.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });
    }

    public abstract void onRefresh();

    public abstract void onRetry();

    protected void onStartLoading() {
        onStartLoading(true);
    }

    protected void onStartLoading(boolean showProgress) {
        // Hides any earlier error but leaves the content's visibility alone, so old data stays on
        // screen during a reload.
        errorView.setVisibility(View.GONE);
        progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    protected void onOk() {
        progress.setVisibility(View.GONE);
        // Stops the pull-to-refresh spinner, which SwipeRefreshLayout starts by itself when the
        // user swipes.
        swipeRefresh.setRefreshing(false);
        errorView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    protected void onError(ApiError error) {
        showError(error.getErrorTextLocalized());
    }

    protected void onError() {
        showError(getString(R.string.network_error_message));
    }

    private void showError(String text) {
        progress.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        // The content stays hidden while the error shows; onOk brings it back.
        contentView.setVisibility(View.GONE);
        errorTv.setText(text);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike onError, a toast leaves the views as they are.
     */
    protected void showErrorToast(String text) {
        SharedToast.show(text);
    }

    protected void showErrorToast(int textResId) {
        showErrorToast(getString(textResId));
    }

    protected void showNetworkErrorToast() {
        showErrorToast(R.string.network_error_message);
    }
}
