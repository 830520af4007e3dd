/*
 * Shows only the files upload fragment in a container, with the same back arrow, title and
 * today's-date label as the tabbed sync screen.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.fragments.starters.StartUploadFragments;

public class LvgSyncFilesActivity extends LvgToolbarActivity {

    private static final String TAG = LvgSyncFilesActivity.class.getSimpleName();

    @Override
    protected int obtainResLayoutId() {
        return R.layout.activity_lvg_sync_files;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableBackArrow();
        setTitle(R.string.nav_menu_upload_toolbar);

        // The fragment is placed into R.id.flContainer, so the layout must contain that container.
        StartUploadFragments.startFiles(getSupportFragmentManager(), R.id.flContainer);

        final TextView textView = findViewById(R.id.tvCurrentDateTime);
        textView.setVisibility(View.VISIBLE);
        setCurrentTime(textView);
    }

    private void setCurrentTime(TextView textView) {
        if (textView == null) return;

        // Only the month/day/year date is shown, set once when the activity is created.
        textView.setText(DateUtilities.getCurrentDateTimeAsString("MM/dd/yyyy"));
    }
}
