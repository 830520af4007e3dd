/*
 * Binds two views from the root, then drives itself with a main-looper Handler: the loop runnable
 * updates the text and posts itself again, so one refresh is always pending until clearLoop
 * removes it. Each update reads the upload queues from the UploadFiles and PhotoFiles models and
 * the shared uploading flag, then writes one status string; nothing carries over between runs. The
 * pending runnable keeps the widget and its views alive, so the owner has to call clearLoop when
 * the screen goes away.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload statistics shown in the views of layout lvg_statistic_widget under a root view: how many
 * files of the logged-in user wait to sync, refreshed every two seconds until clearLoop. In
 * "short_view" mode the count only, in "long_view" mode the count by kind. A disabled widget (the
 * server's statistic_widget_disabled setting) stays hidden and runs no loop.
 */
public class StatisticWidgetView {

    private static final long REFRESH_MS = 2000;

    private final View widget;
    private final TextView text;
    private final boolean longView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    public StatisticWidgetView(View rootView, String mode, boolean disabled) {
        widget = rootView.findViewById(R.id.statistic_widget);
        text = rootView.findViewById(R.id.statistic_text);
        longView = "long_view".equals(mode);
        widget.setVisibility(disabled ? View.GONE : View.VISIBLE);
        if (!disabled) {
            // The first update runs synchronously inside the constructor, so counts show at once;
            // later ones come from the main looper.
            loop.run();
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        widget.setOnClickListener(listener);
    }

    public void clearLoop() {
        handler.removeCallbacks(loop);
    }

    /**
     * Counts the queue the upload job sends: the user's files and those made without login, and
     * the user's online snapshots (counted as photos).
     */
    private void update() {
        Users user = Users.getCurrentUserLogin();
        // Copied into a new list so that files made without login can be appended without changing
        // the list the model returned.
        List<UploadFiles> files = new ArrayList<>(UploadFiles.getUploadingFilesByUser(user));
        // Skipped when nobody is logged in, because the first query already asked for user null
        // and those files would be counted twice.
        if (user != null) {
            files.addAll(UploadFiles.getUploadingFilesByUser(null));
        }
        int snapshots = PhotoFiles.getUploadingFilesByUser(user).size();
        int[] byType = new int[3];
        for (UploadFiles file : files) {
            // Types outside 0..2 are clamped into the nearest bucket, so 5 counts as 2 and -1 as
            // 0, and an unknown kind can't overflow the array.
            byType[Math.max(0, Math.min(2, file.getType()))]++;
        }
        int total = files.size() + snapshots;
        Context context = text.getContext();
        String status;
        if (total == 0) {
            status = context.getString(R.string.statistic_synced);
        } else if (longView) {
            // Snapshots join the middle bucket, so the parts of the long text still add up to
            // total.
            status = context.getString(R.string.statistic_waiting_long, total, byType[0], byType[1] + snapshots, byType[2]);
        } else {
            status = context.getString(R.string.statistic_waiting, total);
        }
        // The uploading note is appended in both modes, even to the synced text.
        if (CommonSingleton.getInstance().isUploading()) {
            status += " · " + context.getString(R.string.statistic_uploading);
        }
        text.setText(status);
    }
}
