package com.zalrotia.hellolive_app;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.activities.LvgBaseClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgNewClaimActivity;
import com.zalrotia.sdk2.adapters.LvgTicketAdapter;
import com.zalrotia.sdk2.controllers.RemoteControl;
import com.zalrotia.sdk2.model.CustomFields;
import com.zalrotia.sdk2.net.NetEvent;

import java.util.HashMap;
import java.util.Map;

import restmodule.models.ticket.Ticket;

/**
 * This implementation show how can be used the Remote Control feature in application
 */
@SuppressWarnings("unused")
public class RemoteController implements RemoteControl.IRemoteControl {
    @Override
    public void onCreate(AppCompatActivity activity) {
        if (activity instanceof LvgBaseClaimDetailActivity) {
            // hide the address on the claim detail screen
            TextView address = ((LvgBaseClaimDetailActivity) activity).findViewById(R.id.address);
            address.setVisibility(View.GONE);
        }
        // Runs once the new-claim screen is made, so values from ticketDetail don't overwrite the
        // user's edits when the screen returns.
        if (activity instanceof LvgNewClaimActivity) {
            LvgNewClaimActivity engageObjectsNewClaimActivity = (LvgNewClaimActivity) activity;
            // get the views from activity for customisation
            EditText externalSystemRecordIdLabel = engageObjectsNewClaimActivity.findViewById(R.id.text_view_external_system_record_id);
            EditText externalTicketIdLabel = engageObjectsNewClaimActivity.findViewById(R.id.external_ticket_id_input);
            EditText claimsPolicyLabel = engageObjectsNewClaimActivity.findViewById(R.id.policy_input);
            EditText companyNameLabel = engageObjectsNewClaimActivity.findViewById(Constants.CustomFieldsConstants.COMPANY_NAME.getViewId());
            EditText makeLabel = engageObjectsNewClaimActivity.findViewById(Constants.CustomFieldsConstants.MAKE.getViewId());
            EditText modelLabel = engageObjectsNewClaimActivity.findViewById(Constants.CustomFieldsConstants.MODEL.getViewId());
            EditText yearLabel = engageObjectsNewClaimActivity.findViewById(Constants.CustomFieldsConstants.YEAR.getViewId());
            EditText regoLabel = engageObjectsNewClaimActivity.findViewById(Constants.CustomFieldsConstants.REGISTRATION.getViewId());
            EditText insuranceCompanyLabel = engageObjectsNewClaimActivity.findViewById(Constants.CustomFieldsConstants.INSURANCE_COMPANY.getViewId());
            // Without ticket details, only the fonts below are applied.
            if (LvgNewClaimActivity.ticketDetail != null) {
                // get the custom fields from the ticket detail
                HashMap<String, String> valuesMap = CustomFields.parseCustomFields(LvgNewClaimActivity.ticketDetail);
                // iterate for all custom fields and change the values
                for (CustomFields field : CustomFields.getResources()) {
                    EditText input = engageObjectsNewClaimActivity.findViewById(field.getViewTextId());
                    if (input != null) {
                        TypefaceUtils.setTypeface(R.string.roboto_light, input);
                        String key = field.getKey();
                        // Values may arrive under the plain key or the wrapped form, for example
                        // "make" or "ticket[custom_fields][make]". An empty plain value falls back
                        // to the wrapped one. If both are empty, the input keeps its current text.
                        String oldKey = "ticket[custom_fields][" + field.getKey() + "]";
                        if (!TextUtils.isEmpty(valuesMap.get(key))) {
                            input.setText(valuesMap.get(key));
                        } else if (!TextUtils.isEmpty(valuesMap.get(oldKey))) {
                            input.setText(valuesMap.get(oldKey));
                        }
                    }
                }
                // Runs after the loop, so it overrides the year set there. For example "2015.0"
                // becomes "2015". Only the plain key is checked here.
                String yearKey = Constants.CustomFieldsConstants.YEAR.getKey();
                if (valuesMap.containsKey(yearKey)) {
                    String valueString = valuesMap.get(yearKey);
                    if (valueString.contains(".0")) {
                        String year = valueString.replace(".0", "");
                        yearLabel.setText(year);
                    }
                }
            }
            // apply the font to the inputs and labels
            TypefaceUtils.setTypeface(R.string.roboto_light,
                    externalTicketIdLabel,
                    claimsPolicyLabel,
                    externalSystemRecordIdLabel,
                    engageObjectsNewClaimActivity.findViewById(R.id.company_name_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.make_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.model_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.year_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.registration_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.external_system_id_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.insurance_company_label),
                    engageObjectsNewClaimActivity.findViewById(R.id.claims_policy_label)
            );
        }
    }

    @Override
    public void onStart(AppCompatActivity activity) {

    }

    @Override
    public void onPause(AppCompatActivity activity) {

    }

    @Override
    public void onResume(AppCompatActivity activity) {

    }

    @Override
    public void onStop(AppCompatActivity activity) {

    }

    @Override
    public void onDestroy(AppCompatActivity activity) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSpecialAction(int actionCode, AppCompatActivity activity, Map<String, Object> parameters) {
        if (activity instanceof LvgBaseClaimDetailActivity) {
            // get the reference value
            LvgBaseClaimDetailActivity claimDetailActivity = (LvgBaseClaimDetailActivity) activity;
            // Only action codes 1 and 2 with a NetEvent under "net_event" are handled: the claim's
            // details (12), its refresh (301), the sliders' steps (8, 9, 10) and the report check
            // (302), whose payloads are tickets.
            if (actionCode == 1 || actionCode == 2) {
                if (parameters != null && parameters.containsKey("net_event")) {
                    // get the NetEvent from the parameters
                    NetEvent netEvent = (NetEvent) parameters.get("net_event");
                    int requestId = netEvent.getMetaData().getRequestId();
                    if (requestId == 12 || requestId == 301 || (requestId >= 8 && requestId <= 10) || requestId == 302) {
                        Ticket ticket = (Ticket) netEvent.getPayload();
                        // show the title name using TextFormatterUtils.ticketName(ticket) or in this case generation like #Claim/#Job
                        claimDetailActivity.setTitle(createTicketName(ticket));
                        HashMap<String, String> customFields = CustomFields.parseCustomFields(ticket);
                        // fill the make / model / registration label
                        // inspect if Map() contains make key
                        String make;
                        // Unlike onCreate, a plain key that is present but empty does not fall
                        // back to the wrapped key. It yields an empty part.
                        if (customFields.containsKey(Constants.CustomFieldsConstants.MAKE.getKey()))
                            make = customFields.get(Constants.CustomFieldsConstants.MAKE.getKey());
                        else
                            // get the value
                            make = customFields.get("ticket[custom_fields][" + Constants.CustomFieldsConstants.MAKE.getKey() + "]");
                        // inspect if Map() contains model key
                        String model;
                        if (customFields.containsKey(Constants.CustomFieldsConstants.MODEL.getKey()))
                            model = customFields.get(Constants.CustomFieldsConstants.MODEL.getKey());
                        else
                            // get the value
                            model = customFields.get("ticket[custom_fields][" + Constants.CustomFieldsConstants.MODEL.getKey() + "]");
                        // inspect if Map() contains registration key
                        String rego;
                        if (customFields.containsKey(Constants.CustomFieldsConstants.REGISTRATION.getKey()))
                            rego = customFields.get(Constants.CustomFieldsConstants.REGISTRATION.getKey());
                        else
                            // get the value
                            rego = customFields.get("ticket[custom_fields][" + Constants.CustomFieldsConstants.REGISTRATION.getKey() + "]");
                        // build the make / model / registration text
                        String makeModel = stringWithSpace(make) + stringWithSpace(model) + stringWithSpace(rego);

                        TextView tvMakeModelRegistration = claimDetailActivity.findViewById(R.id.make_model_registration);
                        tvMakeModelRegistration.setText(makeModel);
                        tvMakeModelRegistration.setVisibility(TextUtils.isEmpty(makeModel) ? View.GONE : View.VISIBLE);

                        // Holds the map key to read, not the name itself.
                        String customerName;
                        if (customFields.containsKey(Constants.CustomFieldsConstants.COMPANY_NAME.getKey()))
                            customerName = Constants.CustomFieldsConstants.COMPANY_NAME.getKey();
                        else
                            customerName = "ticket[custom_fields][" + Constants.CustomFieldsConstants.COMPANY_NAME.getKey() + "]";

                        if (customFields.containsKey(customerName)) {
                            TextView tvCustomerN2 = claimDetailActivity.findViewById(R.id.customerN2);
                            String name = stringWithSpace(customFields.get(customerName));
                            // An empty or "null" company name falls back to the customer's first
                            // and last name, or to nothing without a customer.
                            tvCustomerN2.setText(TextUtils.isEmpty(name) ? customerWithSpaces(ticket.getCustomer()) : name);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRemoteAdapterControl(RecyclerView.ViewHolder holder, Map<String, Object> object) {
        // check if ItemViewHolder is instanceof holder
        if (holder instanceof LvgTicketAdapter.ItemViewHolder) {
            // get the reference value
            LvgTicketAdapter.ItemViewHolder ticketHolder = (LvgTicketAdapter.ItemViewHolder) holder;
            // Runs on every bind of a recycled holder, so every view touched here must be set
            // again for each ticket.
            if (object != null && object.containsKey("ticket")) {
                // get the ticket
                Ticket ticket = (Ticket) object.get("ticket");
                // change the number label as TextFormatterUtils.ticketName(ticket) or as in this example with #Claim or #Job
                ticketHolder.getTvNumber().setText(createTicketName(ticket));
                // get the custom fields from the ticket
                HashMap<String, String> customFields = CustomFields.parseCustomFields(ticket);
                // inspect if Map() contains make key
                String make;
                if (customFields.containsKey(Constants.CustomFieldsConstants.MAKE.getKey()))
                    make = customFields.get(Constants.CustomFieldsConstants.MAKE.getKey());
                else
                    // get the value
                    make = customFields.get("ticket[custom_fields][" + Constants.CustomFieldsConstants.MAKE.getKey() + "]");
                // inspect if Map() contains model key
                String model;
                if (customFields.containsKey(Constants.CustomFieldsConstants.MODEL.getKey()))
                    model = customFields.get(Constants.CustomFieldsConstants.MODEL.getKey());
                else
                    // get the value
                    model = customFields.get("ticket[custom_fields][" + Constants.CustomFieldsConstants.MODEL.getKey() + "]");
                // inspect if Map() contains registration key
                String rego;
                if (customFields.containsKey(Constants.CustomFieldsConstants.REGISTRATION.getKey()))
                    rego = customFields.get(Constants.CustomFieldsConstants.REGISTRATION.getKey());
                else
                    // get the value
                    rego = customFields.get("ticket[custom_fields][" + Constants.CustomFieldsConstants.REGISTRATION.getKey() + "]");
                // build the make / model / registration text
                String makeModel = stringWithSpace(make) + stringWithSpace(model) + stringWithSpace(rego);
                TextView tvMakeModelRegistration = ticketHolder.getView().findViewById(R.id.make_model_registration);
                tvMakeModelRegistration.setVisibility(TextUtils.isEmpty(makeModel) ? View.GONE : View.VISIBLE);
                tvMakeModelRegistration.setText(makeModel);

                String customerName;
                if (customFields.containsKey(Constants.CustomFieldsConstants.COMPANY_NAME.getKey()))
                    customerName = Constants.CustomFieldsConstants.COMPANY_NAME.getKey();
                else
                    customerName = "ticket[custom_fields][" + Constants.CustomFieldsConstants.COMPANY_NAME.getKey() + "]";
                TextView tvCompanyName = ticketHolder.getView().findViewById(R.id.tvCompanyName);
                // Cleared first so that a recycled holder does not keep the previous ticket's
                // company name when this ticket has no company key.
                tvCompanyName.setText("");
                if (customFields.containsKey(customerName)) {
                    String name = stringWithSpace(customFields.get(customerName));
                    tvCompanyName.setText(TextUtils.isEmpty(name) ? customerWithSpaces(ticket.getCustomer()) : name);
                }
            }
        }
    }

    /**
     * The customer's first and last name, each through stringWithSpace; "" without a customer.
     */
    private String customerWithSpaces(Ticket.Customer customer) {
        return customer == null ? "" : stringWithSpace(customer.getFirstName()) + stringWithSpace(customer.getLastName());
    }

    /**
     * Returns "" for null, empty or the literal "null", otherwise the value plus one space. For
     * example "Ford" gives "Ford ". Concatenated parts therefore keep a trailing space.
     */
    private String stringWithSpace(String string) {
        if (TextUtils.isEmpty(string) || "null".equals(string))
            return "";
        return string + " ";
    }

    /**
     * Starts from the SDK ticket name. A non-empty customer account uid replaces it with "Claim
     * #uid". A non-empty external record id appends " | Job #id ". For example uid "123" and
     * record "J9" give "Claim #123 | Job #J9 ". A null ticket gives "".
     */
    private String createTicketName(Ticket ticket) {
        if (ticket == null) return "";
        String claimNumber = "";
        String name;
        name = TextFormatterUtils.ticketName(ticket);
        if (ticket.getCustomer() != null && !TextUtils.isEmpty(ticket.getCustomer().getAccountUid())) {
            claimNumber = "Claim #" + ticket.getCustomer().getAccountUid();
        }
        if (!TextUtils.isEmpty(claimNumber))
            name = claimNumber;
        if (TextUtils.isEmpty(ticket.getExternalSystemRecordId())) return name;

        String job = stringWithSpace(ticket.getExternalSystemRecordId());
        // A record id of "null" becomes "" here, so no job suffix is added.
        if (!TextUtils.isEmpty(job)) {
            job = "Job #" + job;
            name = name + " | " + job;
        }
        return name;
    }
}
