/*
 * The FAQ answer: its data holds a list of question and answer pairs, which FaqAdapter shows as
 * rows with the question above the answer.
 */
package com.cyrozo.app.api2.response;

import java.util.List;

public class FaqResponse extends ApiResponse<FaqResponse.Data> {

    public static class Data {

        private List<Faq> faq;

        public List<Faq> getFaq() {
            return faq;
        }
    }

    public static class Faq {

        private String question;
        private String answer;

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
