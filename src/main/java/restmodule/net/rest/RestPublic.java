/*
 * Declares the login, password, API-version, settings and error-report calls. The form-encoded
 * calls send each parameter as a named form field. The shared adapter's interceptor still adds the
 * session token whenever one is stored.
 */
package restmodule.net.rest;

import com.google.gson.JsonObject;

import restmodule.models.Session;
import restmodule.models.setting.LvgSettings;
import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;

/**
 * Calls made before or without a login: they carry the API key only.
 */
public interface RestPublic {

    @FormUrlEncoded
    @POST("/sessions")
    void login(@Field("email") String email, @Field("password") String password, Callback<Session> callback);

    @FormUrlEncoded
    @PUT("/passwords")
    void changePassword(@Field("email") String email, @Field("password") String password, @Field("new_password") String newPassword, Callback<Session> callback);

    @GET("/api_versions")
    void getApiVersions(Callback<JsonObject> callback);

    @GET("/settings")
    void getSettings(@Query("table") String table, @Query("id") Integer id, Callback<LvgSettings> callback);

    /**
     * Synchronous twin of the call above. It returns the parsed settings on the calling thread and
     * throws RetrofitError on failure, so it has to run off Android's main thread.
     */
    @GET("/settings")
    LvgSettings getSettings(@Query("table") String table, @Query("id") Integer id);

    @FormUrlEncoded
    @POST("/password_resets")
    void resetPassword(@Field("email") String login, Callback<JsonObject> callback);

    /**
     * With Callback<Object>, the answer body is parsed without a fixed model.
     */
    @FormUrlEncoded
    @POST("/errors")
    void sendError(@Field("level") String level, @Field("message") String message, @Field("stacktrace") String stacktrace,
                   Callback<Object> callback);
}
