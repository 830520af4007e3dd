package restmodule.net.rest;

import restmodule.models.webrtc.WebRTCSessionRequest;
import restmodule.models.webrtc.WebRTCSessionResponse;
import restmodule.models.webrtc.remote.RemoteActivationRequest;
import restmodule.models.webrtc.remote.RemoteActivationStateResponse;
import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * Live sessions: calls and streams, and the remote commands of a running stream.
 */
public interface RestWebRTC {

    @PUT("/webrtc/remote_activation")
    RemoteActivationStateResponse putRemoteActivation(@Body RemoteActivationRequest request);

    @POST("/webrtc/sessions")
    void createWebRTCSession(@Body WebRTCSessionRequest request, Callback<WebRTCSessionResponse> callback);

    @DELETE("/webrtc/videos/{id}")
    void stopVideo(@Path("id") int videoId, ResponseCallback callback);
}
