/*
 * Converts a failed Retrofit call into an error the UI can show. toRestError parses the server's
 * JSON error body. processUIError then takes the HTTP status and message from it, falls back to
 * the error's own message, and hands both to EventAlert.
 */
package restmodule.net;

import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import retrofit.RetrofitError;

/**
 * Turns failed calls into what the screens show.
 */
public class Rest {

    /**
     * Error body of a failed call, e.g. {"error_key":"password_expired","message":"…"}.
     */
    public static class RestError extends BaseModel {
        @SerializedName("error_key")
        private String errorKey;

        @SerializedName("message")
        private String message;

        public String getErrorKey() {
            return errorKey;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The server's error body; an empty one when the call got no readable answer.
     */
    public static RestError toRestError(RetrofitError error) {
        RestError restError = null;
        try {
            // error must not be null here; processUIError calls this only after its own null
            // check.
            if (error.getResponse() != null) {
                // getBodyAs converts with the adapter's converter. A body that is not the expected
                // JSON throws, and the catch below logs the stack trace instead of letting the
                // exception propagate.
                restError = (RestError) error.getBodyAs(RestError.class);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return restError != null ? restError : new RestError();
    }

    /**
     * Hides the spinner and posts the error as an alert with the HTTP status as its code (0
     * without an answer). The screen shows it, and on a 401 (session expired) opens the login; a
     * 426 records the app's version as the wrong one.
     */
    public static void processUIError(RetrofitError error, NetMetaData metaData) {
        // The spinner is hidden first, so it never outlives the failure, whichever branch follows.
        EventAlert.hideSpinner();
        int code = 0;
        String message;
        if (error == null) {
            message = LvgApplication.toString(R.string.error_unknown);
        } else if (error.getKind() == RetrofitError.Kind.NETWORK || error.getResponse() == null) {
            // A network failure or a missing response leaves code at 0, telling the screen there
            // was no HTTP status.
            message = LvgApplication.toString(R.string.error_no_server_connection);
        } else {
            code = error.getResponse().getStatus();
            // 426: the server no longer serves this app's API version; the next screen asks for an update.
            if (code == 426) {
                CommonSingleton.getInstance().setWrongAppVersionName(LvgCommonUtils.getVersionName(LvgApplication.getContext()));
            }
            // A 401 whose body is {"message":"Session expired"} posts code 401 with that text. A
            // 500 with an HTML body yields no message, so Retrofit's own error message is used
            // instead.
            message = toRestError(error).getMessage();
            if (message == null) {
                message = error.getMessage();
            }
        }
        EventAlert.postError(code, message);
    }
}
