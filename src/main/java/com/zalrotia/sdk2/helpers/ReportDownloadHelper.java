/*
 * Turns a report result id into a local PDF, answering through whichever callback was set last.
 * getCurrentReport checks a forced status first, then a file from an earlier download that still
 * exists, and only then asks the server. A "ready" status leads to downloading the PDF into the
 * files folder and recording its path; any other status gives STATUS_WAITING. Every outcome
 * reaches the callback as either showAlert or pdfReady, and pdfReady also stores the path in the
 * current ReportPresenter.
 */
package com.zalrotia.sdk2.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches a generated report: asks the server for its status, downloads the PDF into the report
 * folder ("reports" in the app's files, shared through the FileProvider) and keeps the file for
 * later asks. Answers go to the callback of the latest getInstance call.
 */
public class ReportDownloadHelper {

    public interface ReportCallback {
        /**
         * "ERROR_CONNECTION" (no answer), "ERROR_SERVER" (the status failed), "ERROR_DOWNLOAD" (the
         * PDF failed), "STATUS_WAITING" (not generated yet) or a status set with setForceError.
         */
        void showAlert(String status);

        void pdfReady(String path);
    }

    public static final String REPORT_FOLDER = "reports";

    /**
     * One helper per process, so its maps of forced statuses and paths last as long as the
     * process.
     */
    private static final ReportDownloadHelper instance = new ReportDownloadHelper();

    private ReportCallback callback;
    /**
     * Never cleared here. A forced status wins over a downloaded file for the same id.
     */
    private final Map<Integer, String> forcedStatuses = new HashMap<>();
    private final Map<Integer, String> files = new HashMap<>();

    /**
     * The helper, now answering to the given callback (null: to nobody).
     */
    public static ReportDownloadHelper getInstance(ReportCallback callback) {
        // Replaces the earlier callback, so an answer still pending for the old screen goes to the
        // new one.
        instance.callback = callback;
        return instance;
    }

    public void getCurrentReport(int resultId) {
        String forced = forcedStatuses.get(resultId);
        String path = files.get(resultId);
        if (forced != null) {
            showAlert(forced);
        } else if (path != null && new File(path).exists()) {
            pdfReady(path);
        } else {
            RestManager.getTicket().getReport(resultId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject answer, Response response) {
                    JsonElement status = answer.get("status");
                    // Any status other than "ready", including a missing one, counts as not
                    // generated yet.
                    if (status != null && "ready".equals(status.getAsString())) {
                        download(resultId);
                    } else {
                        showAlert("STATUS_WAITING");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    showAlert(error.getKind() == RetrofitError.Kind.NETWORK ? "ERROR_CONNECTION" : "ERROR_SERVER");
                }
            });
        }
    }

    /**
     * Every later ask for this report answers with the given status.
     */
    public void setForceError(int resultId, String status) {
        forcedStatuses.put(resultId, status);
    }

    private void download(int resultId) {
        RestManager.getTicket().getReportPdf(resultId, new Callback<Response>() {
            @Override
            public void success(Response pdf, Response response) {
                File folder = new File(LvgApplication.getContext().getFilesDir(), REPORT_FOLDER);
                File file = new File(folder, "report_" + resultId + ".pdf");
                // The mkdirs result is ignored. A folder that cannot be made shows up as an
                // IOException from the stream and becomes ERROR_DOWNLOAD.
                folder.mkdirs();
                try (InputStream in = pdf.getBody().in(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // Deletes the partly written file so that no incomplete file is left under the
                    // final name.
                    file.delete();
                    showAlert("ERROR_DOWNLOAD");
                    return;
                }
                // Recorded only after a full copy, so getCurrentReport can answer from disk the
                // next time.
                files.put(resultId, file.getPath());
                pdfReady(file.getPath());
            }

            @Override
            public void failure(RetrofitError error) {
                // A non-network failure here is ERROR_DOWNLOAD rather than ERROR_SERVER, because
                // the status request already succeeded.
                showAlert(error.getKind() == RetrofitError.Kind.NETWORK ? "ERROR_CONNECTION" : "ERROR_DOWNLOAD");
            }
        });
    }

    private void showAlert(String status) {
        if (callback != null) {
            callback.showAlert(status);
        }
    }

    /**
     * The path goes into the presenter first, where Share and the outside viewer read it.
     */
    private void pdfReady(String path) {
        ReportPresenter.getInstance().pdfFilePath = path;
        if (callback != null) {
            callback.pdfReady(path);
        }
    }
}
