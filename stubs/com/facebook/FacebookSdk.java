// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt here): the request
// codes of its login activity.
package com.facebook;

public final class FacebookSdk {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= LOGIN_REQUEST_CODE && requestCode < LOGIN_REQUEST_CODE + 100;
    }
}
