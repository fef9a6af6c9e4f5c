package com.cyrozo.app.api2;

import android.content.Context;

import com.cyrozo.app.api2.model.ApiError;
import com.cyrozo.app.api2.response.SessionResponse;
import com.cyrozo.app.pref.Preferences;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import retrofit.client.Response;

public class ApiUtils {

    /**
     * Shared with the server, which computes the sign the same way.
     */
    private static final String SIGN_SALT = "cyrozo-sign-salt";

    public interface SessionRenewListener {
        void onSessionRenewed();

        void onSessionRenewFailed();
    }

    /**
     * A random id made once per install and kept in the preferences.
     */
    public static String getDeviceId(Context context) {
        Preferences preferences = Preferences.getInstance();
        if (preferences.getDeviceId().isEmpty()) {
            preferences.setDeviceId(UUID.randomUUID().toString());
        }
        return preferences.getDeviceId();
    }

    /**
     * Returns a new map with the params, the session and the MD5 sign of all of them, in key order,
     * with the salt.
     */
    public static Map<String, String> addSign(Map<String, String> params) {
        Map<String, String> signed = new TreeMap<String, String>(params);
        signed.put("session", Preferences.getInstance().getSession());

        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append(SIGN_SALT);

        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")));
            signed.put("sign", String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return signed;
    }

    /**
     * Asks the server for a new session of this device and keeps it.
     */
    public static void renewSession(Context context, Api api, final SessionRenewListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("udidLight", getDeviceId(context));

        api.getSession(addSign(params), new ApiCallback<SessionResponse>() {
            @Override
            public void onSuccess(SessionResponse data, Response response) {
                Preferences.getInstance().setSession(data.getData().getSession());
                listener.onSessionRenewed();
            }

            @Override
            public void onFailure(ApiError error) {
                listener.onSessionRenewFailed();
            }

            @Override
            public void onSessionExpired() {
                listener.onSessionRenewFailed();
            }

            @Override
            public void onNetworkError() {
                listener.onSessionRenewFailed();
            }
        });
    }
}
