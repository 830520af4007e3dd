/*
 * Reads the claim and attachment from static fields in onCreate and closes at once when either is
 * missing. LoadDocumentDialog.fetch runs on a plain background thread. Its result, or null after
 * an IOException, goes back to the UI thread. There the progress view is hidden, and either the
 * file loads into PDFView or the error alert appears, and dismissing it closes the screen.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.dialog.LoadDocumentDialog;

import java.io.File;
import java.io.IOException;

import restmodule.models.ticket.attachment.Attachment;

/**
 * Shows a claim's PDF attachment in the app, fetched first when it is on the server. The claim and
 * attachment are handed over in static fields; a failure is shown and closes the screen.
 */
public class LvgPdfViewActivity extends LvgToolbarActivity {

    private static Claims claim;
    private static Attachment attachment;

    public static void starter(AppCompatActivity activity, Claims claim, Attachment attachment) {
        LvgPdfViewActivity.claim = claim;
        LvgPdfViewActivity.attachment = attachment;
        activity.startActivity(new Intent(activity, LvgPdfViewActivity.class));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_pdf_view_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        // Also covers a screen recreated after the process died, when the static fields are null
        // again.
        if (claim == null || attachment == null) {
            finish();
            return;
        }
        setTitle(TextFormatterUtils.makeSpecialNameForClaim(claim));

        PDFView pdfView = findViewById(R.id.pdf_view);
        View progress = findViewById(R.id.pdf_progress);
        // Copied into locals, so the thread keeps these values even if starter replaces the static
        // fields in the meantime.
        Claims pdfClaim = claim;
        Attachment pdf = attachment;
        new Thread(() -> {
            File file;
            try {
                file = LoadDocumentDialog.fetch(getApplicationContext(), pdfClaim, pdf);
            } catch (IOException e) {
                file = null;
            }
            File fetched = file;
            runOnUiThread(() -> {
                // The fetch can end after the user has left; a finishing screen gets no view
                // changes and no dialog.
                if (isFinishing()) {
                    return;
                }
                progress.setVisibility(View.GONE);
                if (fetched == null) {
                    showError();
                } else {
                    // Starts on the first page with annotations drawn; a render error takes the
                    // same error path as a failed fetch.
                    pdfView.fromFile(fetched)
                            .defaultPage(0)
                            .enableAnnotationRendering(true)
                            .scrollHandle(new DefaultScrollHandle(this))
                            .onError(t -> showError())
                            .load();
                }
            });
        }).start();
    }

    private void showError() {
        // this::finish is passed as the alert's callback, so answering it closes the screen.
        LvgDialogs.showErrorAlert(this, "pdf_error", null, getString(R.string.document_failed), this::finish);
    }
}
