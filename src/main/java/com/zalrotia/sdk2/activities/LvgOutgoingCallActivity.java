/*
 * Reuses the incoming screen's onCreate, then changes the title and phone number and dials. The
 * number travels in the inherited static phoneToCall and the claim id in an intent extra.
 * callClaim reads that extra during super.onCreate to prepare the stream.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk2.R;

/**
 * A VoIP call to a claim contact's phone: dials through WebRTCBaseCall (which shows its own dialog
 * when calls are unavailable or there is no network), then works as the accepted-call screen.
 */
public class LvgOutgoingCallActivity extends LvgIncomingCallActivity {

    private static final String EXTRA_CLAIM_ID = "CALL_CLAIM_ID";

    /**
     * @param claimId the ticket id of the claim the call is about
     */
    public static void starter(AppCompatActivity activity, String phone, int claimId) {
        // Static, so the number is still there when the screen is recreated within the same
        // process.
        phoneToCall = phone;
        activity.startActivity(new Intent(activity, LvgOutgoingCallActivity.class).putExtra(EXTRA_CLAIM_ID, claimId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle.setText(R.string.call_title_outgoing);
        tvPhone.setText(phoneToCall);
        // Dialled once (the call reports to this screen, see super.onCreate); a recreated screen, or
        // one opened again while the call runs, shows the running call.
        if (savedInstanceState == null && !WebRTCBaseCall.getInstance().isCallActive()) {
            WebRTCBaseCall.getInstance().startCall(phoneToCall, getClaimId());
        }
        showCallStatus();
    }

    @Override
    protected Claims callClaim() {
        // Looked up from the extra instead of the selected claim, so the stream button follows the
        // claim being dialled.
        return Claims.getClaimById(getClaimId());
    }

    private int getClaimId() {
        // 0 when the extra is missing.
        return getIntent().getIntExtra(EXTRA_CLAIM_ID, 0);
    }
}
