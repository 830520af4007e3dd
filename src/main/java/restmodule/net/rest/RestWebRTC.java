/*
 * Declares the live-session calls. createWebRTCSession and the VoIP calls are asynchronous, while
 * putRemoteActivation and speedTest return their body directly and block the calling thread. For
 * the speed test, 1 000 000 received bytes in a call timed at 2 s give 500 000 bytes per second.
 */
package restmodule.net.rest;

import com.google.gson.JsonObject;

import java.util.List;

import restmodule.models.webrtc.VoipCall;
import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationStateResponse;
import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedByteArray;

/**
 * Live sessions: calls and streams, the remote commands of a running stream, and the speed test.
 */
public interface RestWebRTC {

    /**
     * Synchronous, so each heartbeat waits for the counters before the next one is sent; failures
     * throw RetrofitError.
     */
    @PUT("/webrtc/remote_activation")
    RemoteActivationStateResponse putRemoteActivation(@Body RemoteActivationRequest request);

    @POST("/webrtc/sessions")
    void createWebRTCSession(@Body WebRTCSessionRequest request, Callback<WebRTCSessionResponse> callback);

    /**
     * ResponseCallback receives no parsed body, only success or failure.
     */
    @DELETE("/webrtc/videos/{id}")
    void stopVideo(@Path("id") int videoId, ResponseCallback callback);

    /**
     * The VoIP calls waiting for the user.
     */
    @GET("/webrtc/voip_calls")
    void getVoipCalls(Callback<List<VoipCall>> callback);

    /**
     * Answers (2) or declines (3) a waiting call.
     */
    @FormUrlEncoded
    @PUT("/webrtc/voip_calls/{id}")
    void updateVoipCall(@Path("id") int callId, @Field("state") int state, ResponseCallback callback);

    /**
     * Upload bandwidth test: the server reads the whole body and answers {"bytes": <received>}.
     */
    @POST("/speed_test")
    JsonObject speedTest(@Body TypedByteArray payload);
}
