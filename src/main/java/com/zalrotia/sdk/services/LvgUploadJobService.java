package com.zalrotia.sdk.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.zalrotia.sdk.LvgApplication;

import java.util.concurrent.TimeUnit;

/**
 * Background upload job: run periodically once planned, and at once on request, whenever the
 * device is online.
 */
public class LvgUploadJobService extends JobService {

    private static final int PERIODIC_JOB_ID = 5001;
    private static final int IMMEDIATE_JOB_ID = 5002;

    /**
     * Plans the periodic job; planning it again replaces the earlier one.
     */
    public static void planeJob() {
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
        android.util.Log.d("LvgUploadJobService", "start immediately: " + tag);
        schedule(new JobInfo.Builder(IMMEDIATE_JOB_ID, component())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    private static ComponentName component() {
        return new ComponentName(LvgApplication.getContext(), LvgUploadJobService.class);
    }

    private static void schedule(JobInfo jobInfo) {
        JobScheduler scheduler = (JobScheduler) LvgApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(jobInfo);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
