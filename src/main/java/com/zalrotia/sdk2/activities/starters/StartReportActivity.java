/*
 * Clears ReportPresenter state and then opens the report screen for a claim, passing along an
 * offline flag.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgReportActivity;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

public class StartReportActivity {
    public static void start(AppCompatActivity activity, Integer claimID, boolean isOfflineMode) {
        ReportPresenter.clear();

        Intent intent = new Intent(activity, LvgReportActivity.class);
        // A null claim id is sent as -1.
        intent.putExtra("CLAIM_ID_BUNDLE", claimID != null ? claimID : -1);
        intent.putExtra("FLAG_IS_OFFLINE_REPORT", isOfflineMode);
        activity.startActivity(intent);
    }
}
