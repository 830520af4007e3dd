/*
 * Adds the call id and its ticket id to the session answer it extends, so one VoIP call also
 * carries the demonstration, video and session credentials.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.SerializedName;

/**
 * A VoIP call to the user: its id, its ticket and state (1 waiting, 2 answered, 3 declined, 4
 * ended), and the session to join when it is answered.
 */
public class VoipCall extends WebRTCSessionResponse {

    @SerializedName("id")
    private int id;

    @SerializedName("ticket_id")
    private int ticketId;

    public int getId() {
        return id;
    }

    public int getTicketId() {
        return ticketId;
    }
}
