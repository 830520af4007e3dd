/*
 * One layout serves both creating and editing, and the static ticketDetail, set before launch,
 * decides which. onCreate maps custom-field keys to their EditText inputs in customFieldInputs.
 * save either builds the custom-field map from those inputs for createTicket, or writes them back
 * into ticketDetail for updateTicket. The answer arrives in onNewStickyNetEvent under request 11
 * or 13, which dismisses the spinner that save showed. RemoteControl's controller hears onCreate
 * and onResume after the form is set up.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.controllers.RemoteControl;
import com.zalrotia.sdk2.model.CustomFields;
import com.zalrotia.sdk2.net.NetEvent;

import java.util.HashMap;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.Ticket;

/**
 * Form that creates a claim, or edits the custom fields of ticketDetail. The custom fields the app
 * registered (CustomFields.setResources) get their rows shown; the external ticket id and the
 * policy are kept as custom fields too, the external system record id is the ticket's own. A new claim opens in the claim screen; an edit returns RESULT_OK.
 */
public class LvgNewClaimActivity extends LvgToolbarActivity {

    /**
     * Request ids matched in onNewStickyNetEvent; the string constants below are keys in the
     * custom-field map.
     */
    private static final int REQUEST_CREATE_TICKET = 11;
    private static final int REQUEST_UPDATE_TICKET = 13;
    private static final String KEY_EXTERNAL_SYSTEM_RECORD_ID = "external_system_record_id";
    private static final String KEY_EXTERNAL_TICKET_ID = "external_ticket_id";
    private static final String KEY_POLICY = "policy";

    /**
     * The ticket being edited; null for a new claim.
     */
    public static Ticket ticketDetail;

    /**
     * Keyed by custom-field key; save passes the whole map to CustomFields.
     */
    private final HashMap<String, EditText> customFieldInputs = new HashMap<>();

    /**
     * Opens the empty form for a new claim.
     */
    public static void starter(AppCompatActivity activity) {
        // Reset before the launch, so a ticket left over from an earlier edit cannot turn this
        // into an edit form.
        ticketDetail = null;
        activity.startActivity(new Intent(activity, LvgNewClaimActivity.class));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_new_claim_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        // ticketDetail must already be set when the screen starts; it decides both the title and
        // the mode.
        setTitle(ticketDetail == null ? R.string.new_claim_title : R.string.new_claim_edit_title);

        if (CustomFields.isEnabled()) {
            for (CustomFields field : CustomFields.getResources()) {
                findViewById(field.getRootViewResId()).setVisibility(View.VISIBLE);
                customFieldInputs.put(field.getKey(), findViewById(field.getViewTextId()));
            }
        }
        // Put after the registered fields, so these two replace any registered field that uses the
        // same key.
        customFieldInputs.put(KEY_EXTERNAL_TICKET_ID, findViewById(R.id.external_ticket_id_input));
        customFieldInputs.put(KEY_POLICY, findViewById(R.id.policy_input));

        // Editing changes the custom fields and the external system record id only; RemoteController
        // fills the registered ones.
        if (ticketDetail != null) {
            // Hides the creation-only block; on edit, save reads none of its inputs.
            findViewById(R.id.new_claim_create_fields).setVisibility(View.GONE);
            HashMap<String, String> values = CustomFields.parseCustomFields(ticketDetail);
            ((EditText) findViewById(R.id.text_view_external_system_record_id)).setText(ticketDetail.getExternalSystemRecordId());
            // A key the ticket lacks gives null, which leaves the input empty.
            customFieldInputs.get(KEY_EXTERNAL_TICKET_ID).setText(values.get(KEY_EXTERNAL_TICKET_ID));
            customFieldInputs.get(KEY_POLICY).setText(values.get(KEY_POLICY));
        }

        findViewById(R.id.btnSaveClaim).setOnClickListener(v -> save());
        // Runs after the inputs are mapped and filled, so the controller sees the form as set up.
        RemoteControl.getController().onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RemoteControl.getController().onResume(this);
    }

    /**
     * A closed form forgets its ticket, so the next form opened without one creates a claim.
     */
    @Override
    protected void onDestroy() {
        // isFinishing is false when the screen is recreated after a configuration change, so the
        // edited ticket survives that; only a real close clears it.
        if (isFinishing()) {
            ticketDetail = null;
        }
        super.onDestroy();
    }

    private void save() {
        // The spinner stays until onNewStickyNetEvent dismisses it for request 11 or 13.
        showSpinnerDialog();
        if (ticketDetail == null) {
            HashMap<String, String> fields = CustomFields.makeNewCustomFields(customFieldInputs);
            // On create, the external system record id goes into the custom-field map; on edit, it
            // goes into the ticket's own field.
            fields.put(KEY_EXTERNAL_SYSTEM_RECORD_ID, text(R.id.text_view_external_system_record_id));
            // Each form value comes through text(), so empty inputs are sent as empty strings.
            getNet().createTicket(new NetMetaData(REQUEST_CREATE_TICKET, hashCode), text(R.id.new_claim_name),
                    LvgLocationManager.getCurrentLocation(), null, text(R.id.new_claim_notes), text(R.id.new_claim_contact_name),
                    text(R.id.new_claim_contact_phone), text(R.id.new_claim_contact_email), text(R.id.new_claim_address),
                    text(R.id.new_claim_city), text(R.id.new_claim_state), text(R.id.new_claim_zip),
                    fields);
        } else {
            // The inputs are written into ticketDetail itself before updateTicket sends it, so the
            // static ticket holds the edited values even if the request fails.
            CustomFields.updateCustomFields(ticketDetail, customFieldInputs);
            ticketDetail.setExternalSystemRecordId(text(R.id.text_view_external_system_record_id));
            getNet().updateTicket(new NetMetaData(REQUEST_UPDATE_TICKET, hashCode), ticketDetail);
        }
    }

    private String text(int inputId) {
        // Trimmed, so input made only of spaces becomes an empty string.
        return ((EditText) findViewById(inputId)).getText().toString().trim();
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        switch (event.getMetaData().getRequestId()) {
            case REQUEST_CREATE_TICKET:
                dismissSpinnerDialog();
                // Opens the new claim by the id the server returned, then closes the form, so back
                // skips it.
                StartClaimDetailActivity.starter(this, ((Ticket) event.getPayload()).getId());
                finish();
                break;
            case REQUEST_UPDATE_TICKET:
                dismissSpinnerDialog();
                // RESULT_OK tells a caller that started this for a result that the ticket changed;
                // finish then leads onDestroy to clear ticketDetail.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
