/*
 * Describes the server's endpoints for Retrofit. Every call POSTs its map as form fields and
 * returns at once, then hands the parsed JSON or the failure to its callback.
 */
package com.cyrozo.app.api2;

import com.cyrozo.app.api2.response.ConfirmPhoneResponse;
import com.cyrozo.app.api2.response.EmptyResponse;
import com.cyrozo.app.api2.response.FaqResponse;
import com.cyrozo.app.api2.response.GiftsResponse;
import com.cyrozo.app.api2.response.SessionResponse;
import com.cyrozo.app.api2.response.UserResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The server's methods. Each takes the params signed by ApiUtils.addSign.
 */
public interface Api {

    /**
     * Answers with a fresh session string, which ApiUtils.renewSession keeps in the preferences.
     */
    @FormUrlEncoded
    @POST("/session")
    void getSession(@FieldMap Map<String, String> params, Callback<SessionResponse> callback);

    @FormUrlEncoded
    @POST("/profile")
    void getProfile(@FieldMap Map<String, String> params, Callback<UserResponse> callback);

    @FormUrlEncoded
    @POST("/profile/update")
    void updateProfile(@FieldMap Map<String, String> params, Callback<EmptyResponse> callback);

    @FormUrlEncoded
    @POST("/merge")
    void mergeRequest(@FieldMap Map<String, String> params, Callback<EmptyResponse> callback);

    /**
     * The answer's data tells whether the phone is now confirmed.
     */
    @FormUrlEncoded
    @POST("/phone/confirm")
    void confirmPhone(@FieldMap Map<String, String> params, Callback<ConfirmPhoneResponse> callback);

    @FormUrlEncoded
    @POST("/faq")
    void faqList(@FieldMap Map<String, String> params, Callback<FaqResponse> callback);

    /**
     * GiftsFragment sends methodId, and countryCode when one is set.
     */
    @FormUrlEncoded
    @POST("/gifts")
    void giftsList(@FieldMap Map<String, String> params, Callback<GiftsResponse> callback);

    /**
     * CreateApplicationActivity sends the trimmed text together with the device id.
     */
    @FormUrlEncoded
    @POST("/application")
    void createApplication(@FieldMap Map<String, String> params, Callback<EmptyResponse> callback);
}
