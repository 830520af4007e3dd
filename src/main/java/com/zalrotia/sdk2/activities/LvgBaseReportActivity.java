/*
 * Hosts the report wizard. ReportPresenter is attached in onCreate and detached in onDestroy, and
 * EventReportUpdate events refresh the screen through the abstract updateUI. The steps and the
 * presenter use the spinner, error and step helpers to show progress, report failures and move
 * between steps.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.helpers.ReportDownloadHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Host of the report wizard's steps (fragments in report_container, each later step on the back
 * stack) with the in-layout alert (customAlertView) they share. The steps may add menu items.
 */
public abstract class LvgBaseReportActivity extends LvgToolbarActivity {

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_report_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        ReportPresenter.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        // Detached before super.onDestroy, pairing the attach in onCreate.
        ReportPresenter.getInstance().detach(this);
        super.onDestroy();
    }

    /**
     * Refreshes the toolbar and buttons for the step shown.
     */
    public abstract void updateUI();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReportUpdate(EventReportUpdate event) {
        updateUI();
    }

    public void showSpinner(boolean show) {
        // Showing only when no spinner is up, so repeated calls never stack dialogs; hiding always
        // calls dismiss.
        if (!show) {
            dismissSpinnerDialog();
        } else if (!isSpinnerShowing()) {
            showSpinnerDialog();
        }
    }

    /**
     * After an alert: closes the wizard, or goes back to the previous step to try again.
     */
    public void onServerError(boolean finish) {
        if (finish) {
            finish();
        } else {
            // Pops only the newest step; the first step is never on the back stack, so it stays.
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * A failure of the report's own request, shown by the step that waits for it.
     */
    public void onReportError(String status) {
        Fragment step = getCurrentStep();
        // A step that doesn't implement ReportCallback ignores the failure.
        if (step instanceof ReportDownloadHelper.ReportCallback) {
            ((ReportDownloadHelper.ReportCallback) step).showAlert(status);
        }
    }

    protected Fragment getCurrentStep() {
        return getSupportFragmentManager().findFragmentById(R.id.report_container);
    }

    /**
     * Shows the step, on the back stack unless it is the first.
     */
    protected void showStep(Fragment step, boolean first) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.report_container, step);
        // Keeping the first step off the back stack means Back from it leaves the activity instead
        // of showing an empty container.
        if (!first) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
