/*
 * Deep-link payload holding one ticket id, parsed either through fromJson or through
 * BaseDeepLink.createObject.
 */
package restmodule.deeplink;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Payload of the "ticket_view" and "assignment_accept" deep links: the ticket to open.
 */
public class AssignmentAcceptObject extends BaseModel {

    /**
     * Ticket id.
     */
    @SerializedName("id")
    public int id;

    /**
     * Parses a deep link payload; returns null for null text.
     */
    public static AssignmentAcceptObject fromJson(String json) {
        // Uses the gson instance inherited from BaseModel; an absent "id" key leaves id at 0.
        return gson.fromJson(json, AssignmentAcceptObject.class);
    }
}
