/*
 * Read-only answer filled by Gson from the demonstration, video and tokbox keys. It has no
 * setters, so its values come only from the server's JSON. VoipCall extends it to reuse these
 * three fields.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;
import restmodule.models.Demonstration;
import restmodule.models.Video;

/**
 * Answer to a create-session request: the demonstration and video the server made, and the
 * OpenTok credentials to join the session.
 */
public class WebRTCSessionResponse extends BaseModel {

    @SerializedName("demonstration")
    private Demonstration demonstration;

    @SerializedName("video")
    private Video video;

    @SerializedName("tokbox")
    private WebRTCTokBox webRTCTokBox;

    public Demonstration getDemonstration() {
        return demonstration;
    }

    public Video getVideo() {
        return video;
    }

    public WebRTCTokBox getWebRTCTokBox() {
        return webRTCTokBox;
    }
}
