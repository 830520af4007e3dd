/*
 * Gson fills the user's names, avatar url, device avatar path and registration flag from a profile
 * answer; the getters return them as read.
 */
package restmodule.models.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import restmodule.models.BaseModel;

/**
 * Profile of the logged-in user. Serializable because it travels inside StreamActivityConf in an
 * intent.
 */
public class UserProfile extends BaseModel implements Serializable {

    /**
     * Fixed so a profile written into an intent still reads back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null in an empty answer.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * URL of the avatar image on the server.
     */
    @SerializedName("image_avatar")
    private String imageAvatar;

    /**
     * Path of the avatar image on the device.
     */
    @SerializedName("internal_avatar_path")
    private String internalAvatarPath;

    /**
     * Primitive, so an answer without the flag reads as false.
     */
    @SerializedName("is_mobile_registration_complete")
    private boolean isMobileRegistrationComplete;

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageAvatar() {
        return imageAvatar;
    }

    public String getInternalAvatarPath() {
        return internalAvatarPath;
    }

    public boolean getIsMobileRegistrationComplete() {
        return isMobileRegistrationComplete;
    }
}
