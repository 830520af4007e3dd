/*
 * Waits for a generated report, then shows its PDF inline and offers sharing or closing. On resume
 * it polls the shared ReportPresenter every 500 ms until reportResult appears. It then either
 * shows the PDF path already stored on the presenter or asks ReportDownloadHelper for the report,
 * with this fragment as the callback that receives pdfReady or showAlert. A waiting status
 * restarts polling on a slower two-second timer, and errors are shown through the activity's
 * CustomAlertView. One Handler field holds the pending retry, and onPause cancels it along with
 * any dialog.
 */
package com.zalrotia.sdk2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.view.CustomAlertView;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.helpers.ReportDownloadHelper;

import java.io.File;

/**
 * @see ReportPresenter
 */
public class ReportShareScreen extends Fragment  implements ReportDownloadHelper.ReportCallback {

    private static final String TAG = ReportShareScreen.class.getSimpleName();

    /**
     * Limit for STATUS_WAITING retries; the check is awaitingAttempts <= 5, so six retries run
     * before the waiting message is shown.
     */
    private static final int MAX_REPEAT_ATTEMPTS = 5;
    /**
     * Delay in milliseconds before polling again after a waiting status.
     */
    private static final int REPEAT_DELAY = 2000;

    private ReportPresenter mPresenter;
    private Handler repeatHandler;
    /**
     * The close-confirmation dialog; removeDialogsIfExists dismisses it and clears the field.
     */
    private DialogFragment alertDialog;

    private PDFView pdfView;

    /**
     * Counts 500 ms polls while reportResult is null; it is reset each time the view is created.
     */
    int reportResultAttempt = 0;

    /**
     * Counts STATUS_WAITING retries; unlike reportResultAttempt, it is not reset in onCreateView.
     */
    int awaitingAttempts = 0;

    /**
     * Passed to onServerError when the alert's OK button is pressed; only download and waiting
     * failures set it.
     */
    boolean isFinish = false;


    private ReportPresenter getPresenter() {
        if (mPresenter == null) {
            mPresenter = ReportPresenter.getInstance();
        }
        return mPresenter;
    }

    private CustomAlertView customAlertView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_screen, container, false);
        setHasOptionsMenu(true);
        pdfView = view.findViewById(R.id.pdf_view);
        // The alert view belongs to the activity's layout and is found through the presenter.
        customAlertView = getPresenter().findActivityViewById(R.id.customAlertView);
        reportResultAttempt = 0;
        return view;
    }


    /**
     * The host must be an LvgBaseReportActivity or the cast throws; null is returned once the
     * fragment has no activity.
     */
    private LvgBaseReportActivity getReportActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return (LvgBaseReportActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        LvgBaseReportActivity activity = getReportActivity();
        if (activity == null) return;

        activity.updateUI();
        activity.setTitle(getPresenter().getShareScreenTitle());
        // The spinner stays up until a PDF is shown, an alert appears or the fragment pauses.
        activity.showSpinner(true);

        pollReportResult();
    }

    private void pollReportResult() {
        // Gives up after 61 scheduled retries. The counter starts at 0 and rises before each 500
        // ms delay, so the error appears on the 62nd call, about 30.5 seconds after the first.
        if (reportResultAttempt > 60) {
            showAlert(ERROR_SERVER);
            return;
        }
        if ( getPresenter().reportResult == null) {
            ++reportResultAttempt;
            // Clearing any pending retry first keeps at most one poll scheduled.
            removeHandlerIfExists();
            repeatHandler = new Handler(Looper.getMainLooper());
            repeatHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollReportResult();
                        }
                    }, 500
            );
        } else {
            LvgBaseReportActivity activity = getReportActivity();
            if (activity == null) {
                return;
            }
            // A stored path is shown directly. Only when there is none is the helper asked for the
            // report by its resultId; it answers through pdfReady or showAlert.
            if(getPresenter().pdfFilePath != null) {
                showPdf(getPresenter().pdfFilePath);
            } else {
                ReportDownloadHelper.getInstance(this).getCurrentReport(getPresenter().reportResult.resultId);
            }
        }
    }

    /**
     * showAlert is also the ReportCallback entry point, so these strings must match the status
     * values its callers pass.
     */
    private static final String ERROR_CONNECTION = "ERROR_CONNECTION";
    private static final String ERROR_DOWNLOAD = "ERROR_DOWNLOAD";
    private static final String ERROR_SERVER = "ERROR_SERVER";
    private static final String ERROR_WAITING = "ERROR_WAITING";
    private static final String STATUS_WAITING = "STATUS_WAITING";

    public void showPdf(String pdfPath) {
        // Dismissing the alert and the dialogs first keeps an old error from covering the PDF.
        customAlertView.dismiss();
        removeDialogsIfExists();

        LvgBaseReportActivity activity = getReportActivity();
        if (activity == null) {
            return;
        }

        activity.showSpinner(false);
        // The load runs on the UI thread because PDFView is a view.
        activity.runOnUiThread(() -> {
            if (pdfPath != null) {
                pdfView.fromFile(new File(pdfPath))
                        .defaultPage(0)
                        .enableAnnotationRendering(true)
                        .scrollHandle(new DefaultScrollHandle(getContext()))
                        .onError(new OnErrorListener() {
                            // If inline rendering fails, the file is handed to an external PDF app
                            // instead, but only while the activity is resumed.
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "catch error! " +  t.getMessage());
                                LvgBaseReportActivity activity = getReportActivity();
                                if (activity == null) {
                                    return;
                                }
                                if(activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                    openFile(activity);
                                }
                            }
                        }).load();
            }
        });
    }

    @Override
    public void showAlert(String status) {
        removeDialogsIfExists();

        if (getReportActivity() == null || getReportActivity().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        String message = null;
        String title = null;
        switch (status) {
            case ERROR_SERVER:
                message = getString(R.string.server_con_unavailable);
                break;
            case ERROR_DOWNLOAD:
            case ERROR_WAITING:
                message = mPresenter.getSettingsMessage();
                if(TextUtils.isEmpty(message)) {
                    message = mPresenter.getDefaultGenerationMessage();
                }
                isFinish = true;
                break;
            case STATUS_WAITING:
                // A waiting status schedules another poll after REPEAT_DELAY and shows nothing;
                // pollReportResult then asks for the report again if no path is stored.
                if(awaitingAttempts <= MAX_REPEAT_ATTEMPTS) {
                    ++awaitingAttempts;
                    removeHandlerIfExists();
                    repeatHandler = new Handler(Looper.getMainLooper());
                    repeatHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollReportResult();
                                }
                            }, REPEAT_DELAY
                    );
                    return;
                } else {
                    message = mPresenter.getSettingsMessage();
                    if(TextUtils.isEmpty(message)) {
                        message = mPresenter.getDefaultGenerationMessage();
                    }
                    // After the last retry the helper is told to treat this result as
                    // ERROR_WAITING, and the generation message is shown just as for a download
                    // failure.
                    ReportDownloadHelper.getInstance(null).setForceError(getPresenter().reportResult.resultId, ERROR_WAITING);
                    isFinish = true;
                }
                break;
            case ERROR_CONNECTION:
                message = getString(R.string.report_internet_alert);
                title = getString(R.string.internet_connection_required);
                break;
            // Any unrecognised status falls back to the generic server error text.
            default:
                message = getString(R.string.server_internal_error);
                break;
        }

        getReportActivity().showSpinner(false);
        customAlertView
                .setTitle(title)
                .setMessage(message)
                .setButtonPositive(getString(R.string.OK), v -> {
                    customAlertView.dismiss();
                    // OK closes the alert and lets the activity decide how to end, based on
                    // isFinish.
                    getReportActivity().onServerError(isFinish);
                }).setButtonsColor(getResources().getColor(R.color.black))
                .show();
    }

    /**
     * Cancels any pending retry so that a poll from a paused or replaced chain cannot fire later.
     */
    private void removeHandlerIfExists() {
        if (repeatHandler != null) {
            // removeCallbacks(null) matches nothing; drop every pending retry instead
            repeatHandler.removeCallbacksAndMessages(null);
            repeatHandler = null;
        }
    }

    @Override
    public void pdfReady(String path) {
        // A ready PDF is ignored when the activity is not resumed or the path is empty; in that
        // case the spinner stays as it was.
        if (getReportActivity() != null && getReportActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            if (!TextUtils.isEmpty(path)) {
                getReportActivity().showSpinner(false);
                showPdf(path);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.report_share_menu_xml, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        LvgBaseReportActivity activity = getReportActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }

        int itemId = item.getItemId();

        // Share is handled only once a PDF path exists. The URI comes from FileProvider with the
        // configured authority and is sent through a plain ACTION_SEND intent.
        if (itemId == R.id.menuShare && getPresenter().pdfFilePath != null) {
            Uri uri = FileProvider.getUriForFile(activity,
                    CommonSingleton.getInstance().getLvgConf().getAuthority(),
                    new File(getPresenter().pdfFilePath));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(shareIntent);
            return true;
        } else if (itemId == R.id.menuClose) {
            menuClose();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the presenter's stored path before launching, so a later poll asks the helper again
     * instead of reusing the path. The FileProvider authority here is the package name, not the
     * configured authority used for sharing. On success the report activity finishes; if no app
     * can open a PDF, a toast appears and the screen stays.
     */
    private void openFile(LvgBaseReportActivity activity) {
        if (activity == null) return;
        if(activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {

            String path = getPresenter().pdfFilePath;
            getPresenter().pdfFilePath =null;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);

            Uri fileURI = FileProvider.getUriForFile(LvgApplication.getContext(),
                    LvgApplication.getContext().getPackageName(), file);
            intent.setDataAndType(fileURI, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
                activity.finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(
                        getContext(),
                        LvgApplication.getContext().getString(R.string.no_handler_type),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    public void menuClose() {
        removeDialogsIfExists();
        LvgBaseReportActivity activity  = getReportActivity();
        if (activity == null) {
            return;
        }
        // Only the cancel callback finishes the activity; ok leaves the screen as it is.
        alertDialog = LvgDialogs.showErrorAlert(
                activity,
                "want_to_close",
                " ",
                getString(R.string.verify_successfully_delivered),
                R.string.no,
                R.string.yes,
                new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                    }

                    @Override
                    public void cancel() {
                        if (getReportActivity() != null) {
                            getReportActivity().finish();
                        }
                    }
                }
        );

    }


    @Override
    public void onPause() {
        // Pending polls and dialogs are cleared so nothing fires into a paused screen; onResume
        // starts polling again.
        removeHandlerIfExists();
        removeDialogsIfExists();
        if (getReportActivity() != null) {
            getReportActivity().showSpinner(false);
        }
        // getInstance is called here with null in place of this fragment, which the poll path
        // passes.
        ReportDownloadHelper.getInstance(null);
        super.onPause();
    }

    /**
     * A failure to dismiss is logged and swallowed, and the reference is cleared in every case.
     */
    private void removeDialogsIfExists() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            alertDialog = null;
        }
    }

}
