/*
 * Holds the body of a create-session call: the demonstration, the video, the participants and the
 * separate-streams flag, serialized by Gson under the annotated names. Builder fills one instance
 * through chained setters, and fields never set stay null or false.
 */
package restmodule.models.webrtc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.Demonstration;
import restmodule.models.Video;

/**
 * Request to create a WebRTC session for a demonstration and its video. Built with
 * {@link Builder}.
 */
public class WebRTCSessionRequest extends BaseModel {

    @SerializedName("demonstration")
    private Demonstration demonstration;

    @SerializedName("video")
    private Video video;

    @SerializedName("participants")
    private List<WebRTCParticipant> participants;

    /**
     * True to publish the streams of the session separately.
     */
    @SerializedName("separate_streams")
    private boolean separateStreams;

    private WebRTCSessionRequest() {
    }

    /**
     * The request as JSON, for the log.
     */
    @Override
    public String toString() {
        // Uses the gson inherited from BaseModel, so the log shows the same field names as the
        // request body.
        return gson.toJson(this);
    }

    /**
     * Builds a {@link WebRTCSessionRequest}.
     */
    public static class Builder {

        /**
         * build returns this same instance every time, so setters called after build still change
         * a request already handed out.
         */
        private final WebRTCSessionRequest request = new WebRTCSessionRequest();

        public Builder() {
        }

        public Builder setDemonstration(Demonstration demonstration) {
            request.demonstration = demonstration;
            return this;
        }

        public Builder setVideo(Video video) {
            request.video = video;
            return this;
        }

        public Builder setWebRTCParticipants(List<WebRTCParticipant> participants) {
            request.participants = participants;
            return this;
        }

        public Builder setSeparateStreams(boolean separateStreams) {
            request.separateStreams = separateStreams;
            return this;
        }

        public WebRTCSessionRequest build() {
            return request;
        }
    }
}
