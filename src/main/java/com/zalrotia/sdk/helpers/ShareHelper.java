/*
 * Shares the selected claim's portal link. actionShare asks the server for the URL with the
 * claim's ticket id and, when the URL arrives, opens a chooser with a plain-text message built
 * from a string resource and that URL. A failed request shows a long toast instead. The activity
 * given to the constructor supplies the strings, the chooser and the toast.
 */
package com.zalrotia.sdk.helpers;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.R;

import restmodule.models.DeepLinkUrlResponse;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shares the customer-portal link of the current claim through the system share sheet.
 */
public class ShareHelper {

    private final AppCompatActivity activity;

    public ShareHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * While streaming the text invites to the live inspection, otherwise to the claim. Nothing
     * happens without a selected claim.
     */
    public void actionShare(boolean isStreaming) {
        Claims claim = Claims.getSelectedCurrentTicket();
        if (claim == null) {
            return;
        }
        RestManager.getTicket().getCustomerPortalUrl(claim.getTicketId(), new Callback<DeepLinkUrlResponse>() {
            @Override
            public void success(DeepLinkUrlResponse deepLinkUrlResponse, Response response) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The URL is the format argument of the chosen text resource; isStreaming is the
                // value captured when actionShare was called, not when the response arrives.
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(isStreaming ? R.string.share_stream_text : R.string.share_claim_text, deepLinkUrlResponse.getUrl()));
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(activity, R.string.share_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
