/*
 * Read-only holder that Gson fills from the tokbox object of a session answer. The getters hand
 * the four strings to the code that joins the call and publishes the stream, and any key missing
 * from the JSON stays null.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * OpenTok credentials of a session: the API key, the session id, the call token and the token
 * of the video stream.
 */
public class WebRTCTokBox extends BaseModel {

    @SerializedName("api_key")
    private String apiKey;

    @SerializedName("session_id")
    private String sessionId;

    /**
     * Token for joining the call.
     */
    @SerializedName("token")
    private String token;

    /**
     * Token for publishing the video stream.
     */
    @SerializedName("video_token")
    private String videoToken;

    public String getAPIKey() {
        return apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public String getVideoToken() {
        return videoToken;
    }
}
