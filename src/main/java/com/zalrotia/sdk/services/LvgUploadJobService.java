/*
 * Uploads queued work through Android's JobScheduler whenever a network is available. Two job ids
 * exist: a periodic one and a one-off immediate one. Each run starts a worker thread that calls
 * upload(), then the audit uploader, and finally reports the job finished. upload() is
 * synchronized, so passes never overlap. Each pass sends the sync tasks, then the UploadFiles rows
 * (current user plus ownerless), then the user's PhotoFiles. It updates a progress notification
 * throughout and brackets the pass with CommonSingleton's uploading flag.
 */
package com.zalrotia.sdk.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.SynchronizedFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.model.ServerObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import restmodule.net.RestManager;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/**
 * Background upload job: run periodically once planned, and at once on request, whenever the
 * device is online. A pass posts the queued notes, uploads the queued files of the logged-in user
 * (and those of nobody) to their claims, then the audit files.
 */
public class LvgUploadJobService extends JobService {

    private static final String TAG = "LvgUploadJobService";
    /**
     * The two ids differ, so scheduling an immediate run never replaces the periodic job, and the
     * periodic job never replaces a pending immediate one.
     */
    private static final int PERIODIC_JOB_ID = 5001;
    private static final int IMMEDIATE_JOB_ID = 5002;
    /**
     * Indexed by the clamped file type: 0 video, 1 photo, 2 attachment. MIME_TYPES below uses the
     * same order, so both arrays must stay aligned.
     */
    private static final String[] KINDS = {"videos", "photos", "attachments"};
    private static final String[] MIME_TYPES = {"video/mp4", "image/jpeg", "application/octet-stream"};

    /**
     * Counts passes so each one gets its own notification batch number. It is only changed inside
     * the synchronized upload().
     */
    private static int batchId;

    /**
     * Plans the periodic job; planning it again replaces the earlier one.
     */
    public static void planJob() {
        // Fifteen minutes is the smallest period JobScheduler accepts. Because the job is not
        // persisted, it has to be planned again after a reboot.
        schedule(new JobInfo.Builder(PERIODIC_JOB_ID, component())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setPersisted(false)
                .build());
    }

    /**
     * Runs the job as soon as the device is online. The tag names the caller in the log.
     */
    public static void startImmediately(String tag) {
        Log.d(TAG, "start immediately: " + tag);
        // Reusing one id means a second request before the job runs replaces the first, so bursts
        // of requests collapse into one run.
        schedule(new JobInfo.Builder(IMMEDIATE_JOB_ID, component())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    private static ComponentName component() {
        return new ComponentName(LvgApplication.getContext(), LvgUploadJobService.class);
    }

    private static void schedule(JobInfo jobInfo) {
        JobScheduler scheduler = (JobScheduler) LvgApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If the scheduler service is unavailable, nothing is scheduled and no error reaches the
        // caller.
        if (scheduler != null) {
            scheduler.schedule(jobInfo);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob is called on the main thread, so the network work is moved to a worker
        // thread.
        new Thread(() -> {
            upload();
            LvgAuditUploader.getInstance().upload();
            // false tells the system not to reschedule this run; anything still queued waits for
            // the next periodic or immediate run.
            jobFinished(params, false);
        }, TAG).start();
        // true means the work goes on after this method returns, so the job stays active until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the job when it is stopped before jobFinished.
        return true;
    }

    /**
     * One pass over the queues; passes never overlap. A failed call ends the pass: what is left
     * stays queued for the next one.
     */
    private static synchronized void upload() {
        Users user = Users.getCurrentUserLogin();
        // With no logged-in user, this call already fetches the ownerless rows, so they are added
        // again only when there is a user; this keeps them from being listed twice.
        List<UploadFiles> files = new ArrayList<>(UploadFiles.getUploadingFilesByUser(user));
        if (user != null) {
            files.addAll(UploadFiles.getUploadingFilesByUser(null));
        }
        // Snapshots are taken for the current user only; ownerless snapshot rows are not part of
        // the pass.
        List<PhotoFiles> snapshots = PhotoFiles.getUploadingFilesByUser(user);
        // Fixed at the start of the pass, so the notification shows the same total even when rows
        // are skipped or the pass stops early.
        int total = files.size() + snapshots.size();
        int batch = ++batchId;
        int done = 0;
        CommonSingleton.getInstance().setUploading(true);
        try {
            SyncTasks.sendAll();
            for (UploadFiles file : files) {
                // The count is posted before each file, so with 3 files the notification reads 0,
                // 1, 2 of 3, then the finish notice replaces it.
                NotificationByCmd.notifyProgressUpload(batch, total, done++);
                // Clamps stray types into the arrays' range: -1 becomes 0 (videos), 5 becomes 2
                // (attachments).
                int type = Math.max(0, Math.min(2, file.getType()));
                String uuid = type == 0 ? file.getVideoUUID() : type == 1 ? file.getPhotoUUID() : file.getAttachmentUUID();
                // The row's own MIME type wins; the table default applies only when it is null.
                String mimeType = file.getMimeType() != null ? file.getMimeType() : MIME_TYPES[type];
                JsonObject record = send(file.getId(), file.getClaimId(), KINDS[type], file.getFilePath(), mimeType, uuid,
                        file.getPosition(), file.getCreateDateTime());
                // A null record means the row was not sendable; it is left in the queue and tried
                // again on every later pass.
                if (record != null) {
                    // The server's record and its "id" are stored against the local row before the
                    // row is copied to SynchronizedFiles and deleted, so the link to the server
                    // object is in place first.
                    ServerObject.setObjectToUploadFile(record.toString(), record.get("id").getAsLong(), file.getId());
                    SynchronizedFiles.storeUploadFile(file);
                    file.delete();
                }
            }
            for (PhotoFiles snapshot : snapshots) {
                NotificationByCmd.notifyProgressUpload(batch, total, done++);
                // Snapshots always go as "photos" with the JPEG type and no UUID; their tags are
                // sent in the tag slot that file rows use for position.
                if (send(snapshot.getId(), snapshot.getTicketId(), "photos", snapshot.getPath(), MIME_TYPES[1], null,
                        snapshot.getTags(), snapshot.getCreateDateTime()) != null) {
                    snapshot.delete();
                }
            }
            // With an empty queue, no finish notice is shown, so a pass with nothing to do stays
            // silent.
            if (total > 0) {
                NotificationByCmd.notifyFinishUpload();
            }
        } catch (RetrofitError e) {
            Log.e(TAG, "upload stopped: " + e.getMessage());
            NotificationByCmd.notifyFailureUpload();
        } finally {
            // The flag is cleared on every way out of the pass, including other exceptions that
            // leave the method.
            CommonSingleton.getInstance().setUploading(false);
        }
    }

    /**
     * Uploads one file to its claim and returns the server's record; null when the row can't be
     * sent (no claim, or the file is gone). Progress and the result are posted for the screens.
     */
    private static JsonObject send(long id, Integer ticketId, String kind, String path, String mimeType, String uuid,
                                   String tag, long createdAt) {
        File file = path == null ? null : new File(path);
        // A row with no claim, no path or a missing file is skipped without any events, so screens
        // get no progress or result for it.
        if (ticketId == null || file == null || !file.exists()) {
            Log.e(TAG, "not uploadable: " + path);
            return null;
        }
        // The progress bar for the file starts at zero before the request blocks.
        EventUploadInfo.post(id, 0, file.length());
        try {
            JsonObject record = RestManager.getTicket().uploadFile(ticketId, kind, new TypedFile(mimeType, file), uuid, tag, createdAt);
            EventUploadInfo.post(id, file.length(), file.length());
            EventUploadComplete.postSuccess(id);
            return record;
        } catch (RetrofitError e) {
            EventUploadComplete.postFailure(id);
            // The failure event is posted first, then the error is rethrown so upload() ends the
            // whole pass rather than moving to the next file.
            throw e;
        }
    }
}
