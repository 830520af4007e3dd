/*
 * Gson reads the heartbeat answer into public int fields. Compare each field with the previous
 * answer: flashlightOn going from 2 to 3 means one new switch-on command, while an unchanged value
 * means none.
 */
package restmodule.models.webrtc.remote;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Counters of the remote commands given for a demonstration. Each counter grows by one per
 * command, so a rise since the last answer means a new command. A new instance holds zeros.
 */
public class RemoteActivationStateResponse extends BaseModel {

    @SerializedName("flashlight_off")
    public int flashlightOff;

    @SerializedName("flashlight_on")
    public int flashlightOn;

    @SerializedName("snapshoter_take")
    public int snapshoterTake;

    @SerializedName("gps_allow_request")
    public int gpsAllowRequest;

    public RemoteActivationStateResponse() {
    }
}
