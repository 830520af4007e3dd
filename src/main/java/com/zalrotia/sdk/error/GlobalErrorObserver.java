/*
 * Lifecycle observer that joins the default EventBus when its screen resumes and leaves it on
 * pause, so only the screen in the foreground handles error alerts. Each ERROR EventAlert is
 * handled on the main thread: the callback's before step runs, then a dialog is shown when the
 * message is not empty, and the after step runs when the dialog closes. The callback supplies the
 * activity that hosts the dialog.
 */
package com.zalrotia.sdk.error;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Added to a screen's lifecycle: while the screen is resumed, each error {@link EventAlert} is
 * handed to the screen before and after its message is shown. The spinner alerts are left to the
 * screen itself.
 */
public class GlobalErrorObserver implements LifecycleObserver {

    /** The screen that shows the errors. */
    public interface Callback {
        AppCompatActivity getActivity();

        void processErrorBeforeMessage(EventAlert event);

        /** Runs once the user has closed the message (at once when there is no message). */
        void processErrorAfterMessage(EventAlert event);
    }

    protected final Callback callback;

    public GlobalErrorObserver(Callback callback) {
        this.callback = callback;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void register() {
        // The guard makes repeated resumes harmless, because EventBus throws if the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void unregister() {
        // The guard keeps a pause without an earlier resume from reaching EventBus.unregister,
        // which has nothing to remove in that case.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAlert(EventAlert event) {
        // Alerts of other types return at once and are left to other subscribers.
        if (event.type != EventAlert.Type.ERROR) {
            return;
        }
        callback.processErrorBeforeMessage(event);
        if (TextUtils.isEmpty(event.message)) {
            callback.processErrorAfterMessage(event);
            return;
        }
        AppCompatActivity activity = callback.getActivity();
        // The tag is built from the error code, for example code 12 gives "global_error_12"; the
        // after step is called only from the dialog's close callback.
        LvgDialogs.showErrorAlert(activity, "global_error_" + event.errorCode,
                activity.getString(R.string.lvg_error_title), event.message,
                () -> callback.processErrorAfterMessage(event));
    }
}
