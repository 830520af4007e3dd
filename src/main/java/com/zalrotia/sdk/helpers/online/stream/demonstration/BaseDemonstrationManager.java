/*
 * Decides, each time a stream screen resumes, whether the stored demonstration is offered for
 * resumption, cleared or kept. It reads and writes the demonstration through CommonSingleton and
 * drives the stream through stopStream, onStartStream and onStopStream; subclasses only supply the
 * dialog tag.
 */
package com.zalrotia.sdk.helpers.online.stream.demonstration;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseStream;
import com.zalrotia.sdk.singletons.CommonSingleton;

import restmodule.models.Demonstration;

/**
 * What becomes of the demonstration when its stream screen comes back: the pause stopped it, so a
 * live stream is offered to resume (same demonstration, new session) or stop, and without a live
 * stream the stopped demonstration is reset, so the next start gets a new one. A screen that
 * restarts the stream itself (AR) ignores both.
 */
public abstract class BaseDemonstrationManager {

    private final String dialogTag;
    /**
     * Both flags start false and keep their value until changed, separately for each manager
     * instance.
     */
    private boolean ignoreShowResumeStreamDialog;
    private boolean ignoreReset;

    protected BaseDemonstrationManager(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    public void setIgnoreShowResumeStreamDialog(boolean ignore) {
        ignoreShowResumeStreamDialog = ignore;
    }

    public void setIgnoreReset(boolean ignore) {
        ignoreReset = ignore;
    }

    /** Called by the stream when its screen resumes. */
    public void onResume(AppCompatActivity activity, WebRTCBaseStream stream) {
        CommonSingleton singleton = CommonSingleton.getInstance();
        Demonstration stopped = singleton.getDemonstration();
        // Goes on only when a demonstration is stored but is no longer valid, that is, stopped.
        if (stopped == null || singleton.isValidDemonstration()) {
            return;
        }
        if (stream.isStreaming()) {
            if (!ignoreShowResumeStreamDialog) {
                LvgDialogs.showResumeRecordingDialog(activity, dialogTag, new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        stream.stopStream();
                        // The captured demonstration is put back between the stop and the start,
                        // so the new session starts with that same demonstration.
                        singleton.setDemonstration(stopped);
                        stream.onStartStream();
                    }

                    @Override
                    public void cancel() {
                        stream.onStopStream();
                    }
                });
            }
        } else if (!ignoreReset) {
            // Only the non-streaming case clears it; a suppressed dialog leaves the stopped
            // demonstration in place.
            singleton.setDemonstration(null);
        }
    }
}
