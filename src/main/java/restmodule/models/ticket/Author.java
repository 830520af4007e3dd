/*
 * Holds a note author's id, names, email and avatar locations; Gson fills it from an answer, or
 * code builds one through the setters.
 */
package restmodule.models.ticket;

import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * Author of a ticket note.
 */
public class Author extends BaseModel {

    /**
     * Primitive, so 0 when unset or absent.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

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
     * The fields are private and there are no getters, so code outside reads them only by
     * reflection, as Gson does when writing an author to JSON.
     */
    public Author() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImageAvatar(String imageAvatar) {
        this.imageAvatar = imageAvatar;
    }

    public void setInternalAvatarPath(String internalAvatarPath) {
        this.internalAvatarPath = internalAvatarPath;
    }
}
