/*
 * Success passes straight through. Failure is sorted by HTTP status first, then by whether the
 * error body converts to ApiError, so each request ends in exactly one of the four calls.
 */
package com.cyrozo.app.api2;

import com.cyrozo.app.api2.model.ApiError;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sorts the server's answers: data, a refusal with its text, an expired session (HTTP 401), or no
 * answer at all.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    private static final int HTTP_SESSION_EXPIRED = 401;

    public abstract void onSuccess(T data, Response response);

    public abstract void onFailure(ApiError error);

    public abstract void onSessionExpired();

    public abstract void onNetworkError();

    @Override
    public void success(T data, Response response) {
        onSuccess(data, response);
    }

    @Override
    public void failure(RetrofitError error) {
        Response response = error.getResponse();
        ApiError apiError = response == null ? null : (ApiError) error.getBodyAs(ApiError.class);

        // A 401 wins over any body, so a refusal text sent with it is never shown.
        if (response != null && response.getStatus() == HTTP_SESSION_EXPIRED) {
            onSessionExpired();
        } else if (apiError == null) {
            onNetworkError();
        } else {
            onFailure(apiError);
        }
    }
}
