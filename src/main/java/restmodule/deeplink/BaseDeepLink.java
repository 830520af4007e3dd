/*
 * Parses a deep link in two stages: Gson first fills action and the payload as a plain string,
 * then createObject parses that string into whatever class the caller picks for the action.
 */
package restmodule.deeplink;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * A parsed deep link: the action it asks for ("ticket_view", "assignment_accept", "note_view",
 * "self_service", "checkin") and the JSON payload that goes with that action.
 */
public class BaseDeepLink extends BaseModel {

    @SerializedName("action")
    public String action;

    /**
     * The action's payload as raw JSON text; read it with {@link #createObject(Class)}.
     */
    @SerializedName("json")
    public String json;

    /**
     * Parses {@link #json} into the payload type of the action, with the shared Gson. Returns null
     * when there is no payload.
     */
    public <T> T createObject(Class<T> type) {
        // For example, json {"ticket_id":7} with AutoCheckInObject.class gives a ticketId of 7.
        return gson.fromJson(json, type);
    }
}
