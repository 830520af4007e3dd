/*
 * Deep-link payload with one ticket id; Gson reads "ticket_id" and leaves 0 when the key is
 * absent.
 */
package restmodule.deeplink;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Payload of the "note_view" deep link: the ticket whose notes are to be shown.
 */
public class NoteViewObject extends BaseModel {

    @SerializedName("ticket_id")
    private int ticketId;

    public int getTicketID() {
        return ticketId;
    }
}
