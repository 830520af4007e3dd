/*
 * Opens the claim detail screen. Before the Intent is sent, the claim id, and in some overloads a
 * deep link, is written into static fields of LvgBaseClaimDetailActivity. The claim-id overloads
 * all pass through the six-argument starter, which clears AssistanceModel and records the claim in
 * the user's history first.
 */
package com.zalrotia.sdk2.activities.starters;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgBaseClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;
import com.zalrotia.sdk2.common.LvgHistory;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.AssistanceModel;

public class StartClaimDetailActivity {

    public static void starter(AppCompatActivity activity, Integer claimId, boolean enableReturnActivity, boolean openNextClaim) {
        starter(activity, claimId, null, null, enableReturnActivity, openNextClaim);
    }

    public static void starter(AppCompatActivity activity, Integer claimId, boolean enableReturnActivity) {
        starter(activity, claimId, null, null, enableReturnActivity, false);
    }

    public static void starter(AppCompatActivity activity, Integer claimId, BaseDeepLink link) {
        starter(activity, claimId, link, null, false, false);
    }

    public static void starter(AppCompatActivity activity, Integer claimId, Long localFileId) {
        starter(activity, claimId, null, localFileId, false, false);
    }

    public static void starter(AppCompatActivity activity, Integer claimId) {
        starter(activity, claimId, null, null, false, false);
    }

    public static void starter(AppCompatActivity activity, Integer claimId, BaseDeepLink link, Long localFileId, boolean enableReturnActivity, boolean openNextClaim) {
        // Shared assistance state is cleared before the new claim's screen is opened.
        AssistanceModel.clearAll();

        // Each call overwrites these static fields, so a null link clears any earlier deep link.
        // The claim id is also passed through the Intent extras.
        LvgBaseClaimDetailActivity.baseDeepLink = link;
        LvgBaseClaimDetailActivity.claimId = claimId;
        LvgHistory.updateHistory(activity.getApplication(), claimId, LvgHistory.Type.USER_CLAIM_HISTORY);

        final Intent intent = new Intent(activity, LvgClaimDetailActivity.class);
        if (link != null) {
            // A deep link starts the screen as the root of a new, cleared task, and the link JSON
            // and claim id go along as extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("deepLinkBundle", link.json);
            intent.putExtra("claimIdBundle", claimId);
        }

        // The claim id extra is set here as well, so it is present even when there is no link.
        if (openNextClaim) {
            intent.putExtra("claimIdBundle", claimId);
            intent.putExtra("OPEN_NEXT_CLAIM", true);
        }

        intent.putExtra("MODE_ENABLE_RETURN_ACTIVITY", enableReturnActivity);
        // A null localFileId is stored as a null extra.
        intent.putExtra("localFileBundle", localFileId);

        activity.startActivity(intent);
    }

    /**
     * A null activity returns without doing anything. This overload always opens a new cleared
     * task, skips the history and AssistanceModel steps, and leaves baseDeepLink unchanged.
     */
    public static void starter(Activity activity, @Nullable Integer fileId, @Nullable Integer claimId) {
        if (activity == null)
            return;

        LvgBaseClaimDetailActivity.claimId = claimId;

        Intent intent = new Intent(activity, LvgClaimDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("claimIdBundle", claimId);
        intent.putExtra("localFileBundle", fileId);
        activity.startActivity(intent);
    }

    public static Class getClaimDetailActivityClass() {
        return LvgClaimDetailActivity.class;
    }
}
