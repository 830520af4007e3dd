/*
 * Carries only the demonstration UUID, as the body of the heartbeat PUT.
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Heartbeat of a live demonstration, sent every second while streaming; the server answers with
 * the counters of the remote commands given for that demonstration
 * ({@link RemoteActivationStateResponse}).
 */
public class RemoteActivationRequest extends BaseModel {

    @SerializedName("demonstration_uuid")
    private String demonstrationUUID;

    /**
     * The no-argument constructor leaves the UUID null, and Gson can use it when reading the
     * model.
     */
    public RemoteActivationRequest() {
    }

    public RemoteActivationRequest(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }
}
