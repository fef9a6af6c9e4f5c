/*
 * Answer to the phone confirm call: its data holds one flag, whether the phone is confirmed.
 */
package com.cyrozo.app.api2.response;

public class ConfirmPhoneResponse extends ApiResponse<ConfirmPhoneResponse.Data> {

    public static class Data {

        private boolean phoneConfirm;

        public boolean isPhoneConfirm() {
            return phoneConfirm;
        }
    }
}
