/*
 * Holds one participant of a session request, serialized by Gson as type and phone; because the
 * constructor is private, instances come only from makeSipParticipantsList.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.BaseModel;

/**
 * A party to invite into a WebRTC session, e.g. a phone dialled in over SIP.
 */
public class WebRTCParticipant extends BaseModel {

    private static final String TYPE_SIP = "sip";

    @SerializedName("type")
    private String type;

    @SerializedName("phone")
    private String phone;

    private WebRTCParticipant(String type, String phone) {
        this.type = type;
        this.phone = phone;
    }

    /**
     * One SIP participant for the phone number, or an empty list when there is no number.
     */
    public static List<WebRTCParticipant> makeSipParticipantsList(String phone) {
        List<WebRTCParticipant> participants = new ArrayList<>();
        // Blank input gives no participant: " 555 " yields one entry with phone "555", while "   "
        // yields an empty list.
        if (phone != null && !phone.trim().isEmpty()) {
            participants.add(new WebRTCParticipant(TYPE_SIP, phone.trim()));
        }
        return participants;
    }
}
