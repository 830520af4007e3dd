/*
 * Base of the screens that have a toolbar. onCreate sets the shared toolbar layout, inflates the
 * subclass's own layout into its content area and makes the toolbar the action bar. Subclasses
 * must call super.onCreate before findViewById, setTitle or enableBackArrow, because their views
 * and the action bar exist only afterwards.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.zalrotia.sdk2.R;

/**
 * Screen under a toolbar. The subclass's layout (obtainResLayoutId) is placed below the toolbar,
 * so it holds no toolbar of its own; titles set with setTitle show in the toolbar.
 */
public abstract class LvgToolbarActivity extends LvgAbstractActivity {

    protected abstract int obtainResLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_toolbar_activity);
        ViewGroup content = findViewById(R.id.toolbar_content);
        getLayoutInflater().inflate(obtainResLayoutId(), content, true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Shows the toolbar's back arrow, which acts as back.
     */
    protected void enableBackArrow() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the id the framework gives the up arrow; it is handled as a plain
        // back press, so the screen finishes instead of opening a parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
