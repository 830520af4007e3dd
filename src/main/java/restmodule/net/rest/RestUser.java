/*
 * Declares the profile, avatar-upload and availability calls, all asynchronous with the callback
 * last; user ids go into the path as strings.
 */
package restmodule.net.rest;

import android.location.Location;

import com.google.gson.JsonObject;

import restmodule.models.profile.UserProfile;
import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The logged-in user's profile and availability.
 */
public interface RestUser {

    @GET("/users/{id}/profile")
    void getUserProfile(@Path("id") String userId, Callback<UserProfile> callback);

    /**
     * Sends the file's name, length and MD5 as query values and gets the upload settings back as
     * raw JSON.
     */
    @GET("/users/{id}/avatar_upload_settings")
    void getS3UploadAvatarSettings(@Path("id") String userId, @Query("first_name") String firstName, @Query("file_name") String fileName,
                                   @Query("length") long length, @Query("md5") String md5, Callback<JsonObject> callback);

    /**
     * Available around the given location for the given period, in seconds.
     */
    @FormUrlEncoded
    @POST("/inspector_availability")
    void setInspectorAvailable(@Field("location") Location location, @Field("period") int period, Callback<JsonObject> callback);

    /**
     * A DELETE without any parameter: only the headers the adapter adds tell whose availability
     * ends.
     */
    @DELETE("/inspector_availability")
    void deleteInspectorAvailable(Callback<JsonObject> callback);
}
