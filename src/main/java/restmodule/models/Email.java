/*
 * Collects the details text and the stack trace into one string and posts it, with the level and
 * message, through the public REST client. The callback ignores success and only logs failure, so
 * callers never learn the outcome.
 */
package restmodule.models;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Error reports sent to the server, for failures no screen can show.
 */
public class Email {

    /**
     * Sends the report in the background; a failure to send is only logged.
     */
    public static void sendError(String level, String message, String details, Throwable throwable) {
        StringWriter trace = new StringWriter();
        // Details come first on their own line, then the trace; with both null an empty string is
        // sent.
        if (details != null) {
            trace.append(details).append('\n');
        }
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(trace));
        }
        RestManager.getPublic().sendError(level, message, trace.toString(), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Email", "error report not sent: " + error.getMessage());
            }
        });
    }
}
