/*
 * Builds strings for the user and for analytics from the app name, the server's ticket label and
 * ticket or claim data. Text comes from the SDK's resources through LvgApplication. The ticket and
 * claim titles share ticketLabel, which reads the server settings from CommonSingleton. Those
 * settings must be loaded before these methods are used, and an empty label falls back to the
 * default resource.
 */
package com.zalrotia.sdk.utils;

import android.text.TextUtils;
import android.widget.TextView;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import restmodule.models.ticket.Ticket;

/**
 * Display strings built from the app and ticket data.
 */
public final class TextFormatterUtils {

    /** Analytics event names allow 40 characters; callers prefix "Init_". */
    private static final int MAX_EVENT_NAME_PART = 35;

    private TextFormatterUtils() {
    }

    /**
     * The app name reduced to letters, digits and underscores (spaces become underscores), as
     * analytics event names require. E.g. "Hello Live!" gives "Hello_Live".
     */
    public static String escapeAppName() {
        // trim runs first, so outer spaces never become leading or trailing underscores. Spaces
        // become underscores before the filter, so word breaks survive it.
        String name = LvgApplication.toString(R.string.app_name).trim().replace(' ', '_')
                .replaceAll("[^A-Za-z0-9_]", "");
        // Example: a 50-character result keeps only its first 35 characters.
        return name.length() > MAX_EVENT_NAME_PART ? name.substring(0, MAX_EVENT_NAME_PART) : name;
    }

    /**
     * The server's ticket label with the ticket id, e.g. "Claim #123".
     */
    public static String ticketName(Ticket ticket) {
        // The format resource receives two arguments, the label and the ticket id.
        return LvgApplication.getContext().getString(R.string.text_ticket_name, ticketLabel(), ticket.getId());
    }

    /**
     * "First Last", without the missing parts; "" for no customer.
     */
    public static CharSequence customerDisplayedName(Ticket.Customer customer) {
        if (customer == null) {
            return "";
        }
        String first = customer.getFirstName() == null ? "" : customer.getFirstName();
        String last = customer.getLastName() == null ? "" : customer.getLastName();
        // trim removes the joining space when a part is missing. First "Ann" with a null last name
        // gives "Ann", and both null give "".
        return (first + " " + last).trim();
    }

    /**
     * Title for a local claim row: like ticketName, marked when the claim exists only on the
     * device.
     */
    public static CharSequence makeSpecialNameForClaim(Claims claim) {
        // Both resources take the same two arguments, the label and the claim's ticket id; only
        // the wording differs for claims kept on the device alone.
        return LvgApplication.getContext().getString(claim.isLocal() ? R.string.text_local_ticket_name
                : R.string.text_ticket_name, ticketLabel(), claim.getTicketId());
    }

    /**
     * Renames a back button to "<prefix> <target>", e.g. "Back to HelloLive". A null prefix is
     * "Back to", a null target the app name.
     */
    public static void setNameForBackButton(String prefix, TextView button, String target) {
        // TextUtils.concat joins the three parts into one CharSequence. An empty prefix is not
        // null, so it is kept, and the text then starts with a space.
        button.setText(TextUtils.concat(prefix == null ? LvgApplication.toString(R.string.text_back_to) : prefix,
                " ", target == null ? LvgApplication.toString(R.string.app_name) : target));
    }

    /** The server's ticket label (e.g. "Claim", "Job"), or the default one when it is empty. */
    private static String ticketLabel() {
        String label = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
        // isEmpty covers both a null and an empty label from the server.
        return TextUtils.isEmpty(label) ? LvgApplication.toString(R.string.text_default_ticket_label) : label;
    }
}
