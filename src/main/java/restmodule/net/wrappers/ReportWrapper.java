/*
 * Holds the two element types of RestTicket.postReport. Neither is sent as a body: each overrides
 * toString to return its Gson JSON, and that string becomes the form field value. For example,
 * ReportAnswers(5, "yes") gives {"question_id":5,"answer":"yes"}.
 */
package restmodule.net.wrappers;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Parts of a report request. Each part travels as one form field holding its JSON.
 */
public class ReportWrapper {

    /**
     * A photo of the report, at its place in the chosen order.
     */
    public static class ReportPhotos extends BaseModel {
        @SerializedName("photo_id")
        private Integer photoId;

        @SerializedName("uuid_hash")
        private String uuidHash;

        @SerializedName("position")
        private int position;

        @SerializedName("url")
        private String url;

        /**
         * Values are stored as given, without checks.
         */
        public ReportPhotos(Integer photoId, String uuidHash, int position, String url) {
            this.photoId = photoId;
            this.uuidHash = uuidHash;
            this.position = position;
            this.url = url;
        }

        @Override
        public String toString() {
            // Uses the gson inherited from BaseModel, so its settings decide the exact JSON text
            // sent in the form field.
            return gson.toJson(this);
        }
    }

    /**
     * The answer to one of the report settings' questions.
     */
    public static class ReportAnswers extends BaseModel {
        @SerializedName("question_id")
        private int questionId;

        @SerializedName("answer")
        private String answer;

        public ReportAnswers(int questionId, String answer) {
            this.questionId = questionId;
            this.answer = answer;
        }

        @Override
        public String toString() {
            return gson.toJson(this);
        }
    }
}
