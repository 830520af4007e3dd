/*
 * Adds the inspector availability bar above the claims list inherited from LvgMainActivity.
 * onCreate creates an InspectorAvailablePresenter for the logged-in user and registers it as a
 * lifecycle observer. The presenter reports back through onUpdateCounter, which redraws the time
 * left and the button label. The button reads the presenter's current count to choose between
 * START and STOP and passes the typed hours and minutes along. When the bar is hidden, presenter
 * stays null and no click listener is set.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.model.InspectorAvailableModel;
import com.zalrotia.sdk2.activities.presenter.InspectorAvailablePresenter;

/**
 * The claims list to pick the next claim from, with the inspector availability above it: the
 * time left, and a button that makes the inspector available for the hours and minutes typed
 * beside it, or stops it. The bar is hidden when the feature is off or nobody is logged in.
 */
public class LvgSelectClaimsActivity extends LvgMainActivity implements InspectorAvailablePresenter.InspectorAvailable {

    private InspectorAvailablePresenter presenter;
    private TextView tvAvailability;
    private Button btnAvailability;

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_select_claims_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvAvailability = findViewById(R.id.tvAvailability);
        btnAvailability = findViewById(R.id.btnAvailability);
        Users user = Users.getCurrentUserLogin();
        if (user == null || !CommonSingleton.getInstance().getLvgConf().isInspectorAvailableEnabled()) {
            findViewById(R.id.llAvailability).setVisibility(View.GONE);
            return;
        }
        presenter = new InspectorAvailablePresenter(this, user);
        getLifecycle().addObserver(presenter);
        EditText etHours = findViewById(R.id.etAvailableHours);
        EditText etMinutes = findViewById(R.id.etAvailableMinutes);
        btnAvailability.setOnClickListener(v -> {
            // A non-null count means a period is running, so the same button stops it; a null
            // count starts a new one.
            boolean available = presenter.getInspectorAvailabilityCount() != null;
            try {
                presenter.updateValue(this, available ? InspectorAvailablePresenter.STOP : InspectorAvailablePresenter.START,
                        number(etHours), number(etMinutes));
            } catch (InspectorAvailablePresenter.EInspectorAvailableTimeIsZero e) {
                // The exception the presenter raises, named for a zero time, reaches the user only
                // as a toast of its message; nothing else changes.
                toast(e.getMessage());
            }
        });
    }

    /** The whole number typed in the input; 0 when it is empty. */
    private static int number(EditText input) {
        String text = input.getText().toString().trim();
        // Surrounding spaces are trimmed, so " 07 " gives 7; text that is not a whole number, such
        // as "1.5", makes Integer.parseInt throw NumberFormatException.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    @Override
    public void onUpdateCounter(String action, InspectorAvailableModel availabilityCount) {
        // Every action except UPDATE, such as a start or a stop, is audited; UPDATE only reports a
        // new count and is not.
        if (!InspectorAvailablePresenter.UPDATE.equals(action)) {
            presenter.sendAudit(action);
        }
        // A null count means no period is running, so the label shows none and the button offers
        // start; otherwise the label shows the hours, minutes and seconds left and the button
        // offers stop.
        if (availabilityCount == null) {
            tvAvailability.setText(R.string.lvg_available_none);
            btnAvailability.setText(R.string.lvg_available_start);
        } else {
            tvAvailability.setText(getString(R.string.lvg_available_left, availabilityCount.getHour(),
                    availabilityCount.getMinute(), availabilityCount.getSecond()));
            btnAvailability.setText(R.string.lvg_available_stop);
        }
    }
}
