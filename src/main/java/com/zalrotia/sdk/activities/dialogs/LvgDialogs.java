/*
 * Every public method builds an Alert by filling its package-private fields and adds it under a
 * tag through the activity's fragment manager. OnOk callers are adapted by okOnly into
 * OnOkAndCancel, so the fragment handles a single callback type. A dialog already shown under the
 * same tag is dismissed first, and an Alert restored after recreation dismisses itself because its
 * fields and callbacks are not saved.
 */
package com.zalrotia.sdk.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalrotia.sdk2.R;

import java.util.List;

/**
 * The SDK's dialogs, all shown as {@link Alert} fragments. The positive button calls ok(), the
 * negative one cancel(). Only the list dialog can be cancelled with back or outside taps.
 */
public final class LvgDialogs {

    /**
     * Single-action callback, adapted to OnOkAndCancel with a no-op cancel.
     */
    public interface OnOk {
        void ok();
    }

    /**
     * Two-button callback: ok() for the positive button, cancel() for the negative one.
     */
    public interface OnOkAndCancel {
        void ok();

        void cancel();
    }

    /**
     * Static helpers only; never instantiated.
     */
    private LvgDialogs() {
    }

    /**
     * One-button alert; the OK button calls onOk when given. A null or blank title shows none.
     */
    public static DialogFragment showErrorAlert(AppCompatActivity activity, String tag, String title, String message, OnOk onOk) {
        // A null negative text means only the OK button appears, and a null onOk leaves the button
        // only closing the dialog.
        return show(activity, tag, title, message, activity.getString(R.string.dialog_ok), null, okOnly(onOk), null, null);
    }

    /**
     * Two-button form; button texts are string resources resolved here.
     */
    public static DialogFragment showErrorAlert(AppCompatActivity activity, String tag, String title, String message,
                                                int positiveText, int negativeText, OnOkAndCancel callback) {
        return show(activity, tag, title, message, activity.getString(positiveText), activity.getString(negativeText),
                callback, null, null);
    }

    public static DialogFragment showErrorAlert(AppCompatActivity activity, String tag, int titleRes, int messageRes,
                                                int positiveTextRes, int negativeTextRes, OnOkAndCancel callback) {
        // Resolves title and message resources, then delegates to the string overload.
        return showErrorAlert(activity, tag, activity.getString(titleRes), activity.getString(messageRes),
                positiveTextRes, negativeTextRes, callback);
    }

    /**
     * Answer calls ok(), decline calls cancel(). The caller dismisses the returned fragment when
     * the call ends first.
     */
    public static DialogFragment showIncomingCall(AppCompatActivity activity, OnOkAndCancel callback) {
        // The fixed tag means a second incoming call replaces the first dialog instead of
        // stacking.
        return show(activity, "incoming_call", activity.getString(R.string.dialog_incoming_call_title),
                activity.getString(R.string.dialog_incoming_call_message), activity.getString(R.string.dialog_answer),
                activity.getString(R.string.dialog_decline), callback, null, null);
    }

    public static void showWrongVersionProblemDialog(AppCompatActivity activity) {
        // No callback: OK only closes.
        showErrorAlert(activity, "wrong_version", activity.getString(R.string.dialog_wrong_version_title),
                activity.getString(R.string.dialog_wrong_version_message), null);
    }

    /**
     * "Change password" calls onChange; "Cancel" only closes.
     */
    public static void showChangePasswordRequiredDialog(AppCompatActivity activity, String title, String message, OnOk onChange) {
        // The negative button closes without a call, because okOnly's cancel() does nothing.
        show(activity, "change_password_required", title, message, activity.getString(R.string.dialog_change_password),
                activity.getString(R.string.dialog_cancel), okOnly(onChange), null, null);
    }

    /**
     * Tells that files or offline claims of another account are kept on the device; OK continues.
     */
    public static void showSyncedFilesAlert(AppCompatActivity activity, String tag, OnOk onOk) {
        // Tag comes from the caller, so different callers can keep separate instances.
        showErrorAlert(activity, tag, activity.getString(R.string.dialog_synced_files_title),
                activity.getString(R.string.dialog_synced_files_message), onOk);
    }

    public static void showSuccessfulDialog(AppCompatActivity activity, String title, String message, OnOk onOk) {
        // All success dialogs share one tag, so a newer one replaces an older one still open.
        showErrorAlert(activity, "successful", title, message, onOk);
    }

    /**
     * Warns that the offline report leaves out the photos stored on the server only; "Continue"
     * calls onContinue.
     */
    public static void showMixedContentReportDialog(AppCompatActivity activity, OnOk onContinue) {
        // Same okOnly wrapping: Cancel just closes.
        show(activity, "mixed_content_report", activity.getString(R.string.dialog_mixed_content_title),
                activity.getString(R.string.dialog_mixed_content_message), activity.getString(R.string.dialog_continue),
                activity.getString(R.string.dialog_cancel), okOnly(onContinue), null, null);
    }

    /**
     * A list of choices; the listener gets the chosen position.
     */
    public static void showChooseMediaSourceDialog(AppCompatActivity activity, String title, List<CharSequence> items,
                                                   DialogInterface.OnClickListener onItem) {
        // Message, buttons and callback are null; the non-null items switch Alert to list mode and
        // make it cancelable. An empty list still gives list mode, with no rows.
        show(activity, "choose_media_source", title, null, null, null, null,
                items.toArray(new CharSequence[0]), onItem);
    }

    /**
     * With showRetry, "Retry" calls onRetry and "Close" only closes; otherwise OK only closes.
     */
    public static void showVideoError(AppCompatActivity activity, String message, boolean showRetry, OnOk onRetry) {
        // Both branches use the tag "video_error", so a retry dialog and a plain one replace each
        // other.
        String title = activity.getString(R.string.dialog_video_error_title);
        if (showRetry) {
            show(activity, "video_error", title, message, activity.getString(R.string.dialog_retry),
                    activity.getString(R.string.dialog_close), okOnly(onRetry), null, null);
        } else {
            showErrorAlert(activity, "video_error", title, message, null);
        }
    }

    public static void showInternetProblemDialog(AppCompatActivity activity, OnOk onOk) {
        // Standard single-button alert with fixed texts.
        showErrorAlert(activity, "internet_problem", activity.getString(R.string.dialog_internet_problem_title),
                activity.getString(R.string.dialog_internet_problem_message), onOk);
    }

    /**
     * "Resume" calls ok(), "Stop" calls cancel().
     */
    public static void showResumeRecordingDialog(AppCompatActivity activity, String tag, OnOkAndCancel callback) {
        // The callback is passed through unchanged, so both buttons reach the caller.
        show(activity, tag, activity.getString(R.string.dialog_resume_recording_title),
                activity.getString(R.string.dialog_resume_recording_message), activity.getString(R.string.dialog_resume),
                activity.getString(R.string.dialog_stop), callback, null, null);
    }

    /**
     * Null in, null out, so Alert skips the callback; the no-op cancel lets a negative button just
     * close.
     */
    private static OnOkAndCancel okOnly(OnOk onOk) {
        return onOk == null ? null : new OnOkAndCancel() {
            @Override
            public void ok() {
                onOk.ok();
            }

            @Override
            public void cancel() {
            }
        };
    }

    /**
     * Replaces a dialog shown under the same tag, so repeated alerts do not pile up. Committed
     * allowing state loss: results may arrive after the activity saved its state.
     */
    private static DialogFragment show(AppCompatActivity activity, String tag, String title, String message,
                                       String positive, String negative, OnOkAndCancel callback,
                                       CharSequence[] items, DialogInterface.OnClickListener onItem) {
        // Values go into plain fields rather than fragment arguments, so they exist only in this
        // instance.
        Alert alert = new Alert();
        alert.title = title;
        alert.message = message;
        alert.positive = positive;
        alert.negative = negative;
        alert.callback = callback;
        alert.items = items;
        alert.onItem = onItem;
        // Only list dialogs can be dismissed with back or an outside tap; the others must be
        // closed with a button.
        alert.setCancelable(items != null);
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment old = fm.findFragmentByTag(tag);
        // A fragment under the tag that is not a DialogFragment is left in place, and the new
        // alert is added under the same tag anyway.
        if (old instanceof DialogFragment) {
            ((DialogFragment) old).dismissAllowingStateLoss();
        }
        // Added with a tag instead of show(), so the lookup above can find it next time.
        fm.beginTransaction().add(alert, tag).commitAllowingStateLoss();
        // The instance just added; callers can keep it to dismiss the dialog later.
        return alert;
    }

    /**
     * The one dialog fragment behind every LvgDialogs dialog. Its callbacks cannot survive a
     * recreation, so a restored instance closes itself.
     */
    public static class Alert extends DialogFragment {
        /**
         * Set by LvgDialogs.show() before the fragment is committed.
         */
        String title;
        String message;
        String positive;
        String negative;
        OnOkAndCancel callback;
        CharSequence[] items;
        DialogInterface.OnClickListener onItem;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A non-null bundle means restoration after recreation, when all fields above are
            // empty.
            if (savedInstanceState != null) {
                // Stops the framework from building a dialog from the empty fields before the
                // dismissal takes effect.
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            // A whitespace-only title counts as none.
            if (title != null && !title.trim().isEmpty()) {
                builder.setTitle(title);
            }
            // Items and message are exclusive: list mode ignores message.
            if (items != null) {
                builder.setItems(items, onItem);
            } else {
                builder.setMessage(message);
            }
            // A button appears only when its text is given.
            if (positive != null) {
                // AlertDialog closes itself after a button click, so the callback needs no
                // dismiss.
                builder.setPositiveButton(positive, (d, w) -> {
                    if (callback != null) callback.ok();
                });
            }
            if (negative != null) {
                builder.setNegativeButton(negative, (d, w) -> {
                    if (callback != null) callback.cancel();
                });
            }
            return builder.create();
        }
    }
}
