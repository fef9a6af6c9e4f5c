/*
 * The gifts answer: its data holds a list of gifts, of which GiftsFragment shows only each name.
 */
package com.cyrozo.app.api2.response;

import java.util.List;

public class GiftsResponse extends ApiResponse<GiftsResponse.Data> {

    public static class Data {

        private List<Gift> gifts;

        public List<Gift> getGifts() {
            return gifts;
        }
    }

    public static class Gift {

        private String name;

        public String getName() {
            return name;
        }
    }
}
