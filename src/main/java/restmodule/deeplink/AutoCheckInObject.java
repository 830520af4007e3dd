/*
 * Deep-link payload read by Gson; ticketId stays 0 when the "ticket_id" key is missing.
 */
package restmodule.deeplink;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Payload of the "checkin" deep link: the ticket to check in to.
 */
public class AutoCheckInObject extends BaseModel {

    @SerializedName("ticket_id")
    private int ticketId;

    public int getTicketId() {
        return ticketId;
    }
}
