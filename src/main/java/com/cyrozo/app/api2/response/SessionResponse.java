/*
 * Answer to the session call; its data holds the new session string.
 */
package com.cyrozo.app.api2.response;

public class SessionResponse extends ApiResponse<SessionResponse.Data> {

    public static class Data {

        private String session;

        public String getSession() {
            return session;
        }
    }
}
