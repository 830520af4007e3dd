/*
 * Turns a failed Retrofit call into a title, message and requirements: byError converts the error
 * body with Retrofit's converter and, when that gives nothing, builds a fallback that holds only a
 * message.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

import retrofit.RetrofitError;

/**
 * Body of the "password expired" login error: a title, a message and the password requirements to
 * show on the change-password screen.
 */
public class ChangePasswordResponse extends BaseModel {

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("requirements")
    private String requirements;

    public ChangePasswordResponse() {
    }

    /**
     * Used only by the fallbacks in byError; title and requirements stay null there, so callers
     * must allow for them.
     */
    private ChangePasswordResponse(String message) {
        this.message = message;
    }

    /**
     * Reads the response from the error's body. When the error is null, has no body or the body
     * does not parse, returns a response whose message is the error's message.
     */
    public static ChangePasswordResponse byError(RetrofitError error) {
        if (error == null) {
            // With no error there is no message either, so all three getters return null.
            return new ChangePasswordResponse(null);
        }
        ChangePasswordResponse response = null;
        try {
            response = (ChangePasswordResponse) error.getBodyAs(ChangePasswordResponse.class);
        } catch (RuntimeException e) {
            // An unreadable body falls back to the error message below.
        }
        // A body that converts to null falls through to the same fallback as a failed conversion.
        return response != null ? response : new ChangePasswordResponse(error.getMessage());
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getRequirements() {
        return requirements;
    }
}
