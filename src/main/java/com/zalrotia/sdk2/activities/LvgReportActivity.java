/*
 * Drives the steps of LvgBaseReportActivity. On a fresh start it sends two requests: report
 * settings (1), kept in the ReportPresenter singleton, and claim details (2), sent only when none
 * are stored locally and saved once they arrive. When the details exist, showPhotos fills the
 * presenter's photo list and shows the ordering step. The generate button posts the report and
 * moves to the share step. updateUI shows that button only while the ordering step is current.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.fragments.ReportDragDropScreen;
import com.zalrotia.sdk2.fragments.ReportShareScreen;
import com.zalrotia.sdk2.net.NetEvent;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.photos.Photo;

/**
 * Report wizard of a claim: the user puts the photos in order, then the server generates the PDF,
 * which is shown and can be shared. An online report takes the claim's photos that the server
 * has; an offline one also the photos still on the device.
 */
public class LvgReportActivity extends LvgBaseReportActivity {

    private static final int REQUEST_REPORT_SETTINGS = 1;
    private static final int REQUEST_CLAIM_DETAILS = 2;

    private int claimId;
    private boolean isOfflineReport;
    private View generateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing; it is sent to the server unchanged.
        claimId = getIntent().getIntExtra("CLAIM_ID_BUNDLE", -1);
        isOfflineReport = getIntent().getBooleanExtra("FLAG_IS_OFFLINE_REPORT", false);
        generateButton = findViewById(R.id.report_generate_btn);
        generateButton.setOnClickListener(v -> generateReport());

        // A recreated screen sends no requests and does not rebuild the photo list.
        if (savedInstanceState == null) {
            getNet().getReportSettings(new NetMetaData(REQUEST_REPORT_SETTINGS, hashCode), claimId);
            // The claim screen has just stored the claim's details; they are asked for only when
            // missing.
            if (ClaimDetails.fromLocal(claimId) == null) {
                // The spinner stays until request 2 answers, and the photos are shown only then.
                showSpinner(true);
                getNet().getTicketDetails(new NetMetaData(REQUEST_CLAIM_DETAILS, hashCode), claimId);
            } else {
                showPhotos();
            }
        }
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        switch (event.getMetaData().getRequestId()) {
            case REQUEST_REPORT_SETTINGS:
                ReportPresenter.getInstance().setSettings((JsonObject) event.getPayload());
                break;
            case REQUEST_CLAIM_DETAILS:
                // Stored before showPhotos, so later reports for this claim find the details
                // locally and skip request 2.
                ClaimDetails.toLocal((TicketDetailed) event.getPayload());
                showSpinner(false);
                showPhotos();
                break;
        }
    }

    /**
     * Selects the claim's photos for the report and shows them in order.
     */
    private void showPhotos() {
        ReportPresenter presenter = ReportPresenter.getInstance();
        // The presenter is a singleton, so entries left from an earlier report are cleared first.
        presenter.selectedPhotos.clear();
        presenter.sortedPhotos = null;
        for (Photo photo : Photo.getCurrentClaimDetailsPhotoCollection(claimId, isOfflineReport)) {
            // Example: online, a photo that is not local and has a uuid hash gets true, while a
            // local photo or one without a hash gets false. Offline, every photo gets true.
            boolean onServer = !photo.isLocal() && !TextUtils.isEmpty(photo.getUuidHash());
            presenter.selectedPhotos.add(new Pair<>(photo, isOfflineReport || onServer));
        }
        showStep(new ReportDragDropScreen(), true);
    }

    /**
     * Posts the report in the chosen order and goes on to the PDF, which waits for the answer.
     */
    private void generateReport() {
        ReportPresenter presenter = ReportPresenter.getInstance();
        // Cleared before posting, so the share step does not show the previous report's result or
        // file.
        presenter.reportResult = null;
        presenter.pdfFilePath = null;
        // A null user id is passed on as null.
        Users user = Users.getCurrentUserLogin(); // none when sign-in is off
        presenter.postReport(getNet(), user == null ? null : user.getUserId(), claimId);
        // Shown at once; the answer to the post arrives later.
        showStep(new ReportShareScreen(), false);
    }

    @Override
    public void updateUI() {
        // Decided by the current step's type, so every other step hides the generate button; the
        // title is set only for the ordering step.
        boolean isOrderStep = getCurrentStep() instanceof ReportDragDropScreen;
        generateButton.setVisibility(isOrderStep ? View.VISIBLE : View.GONE);
        if (isOrderStep) {
            setTitle(R.string.report_order_title);
        }
    }
}
