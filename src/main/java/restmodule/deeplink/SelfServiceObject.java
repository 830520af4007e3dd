/*
 * Deep-link payload whose "tickets" array Gson parses into Ticket objects; getTickets returns the
 * list as stored, not a copy, so a caller's changes show up in this object.
 */
package restmodule.deeplink;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Ticket;

/**
 * Payload of the "self_service" deep link: the tickets the link gives access to.
 */
public class SelfServiceObject extends BaseModel {

    @SerializedName("tickets")
    private List<Ticket> tickets;

    /**
     * Nullable when the payload has no ticket list.
     */
    public List<Ticket> getTickets() {
        return tickets;
    }
}
