/*
 * Gson fills the user id, first name and token from a login answer; the getters return them as
 * read, and any field absent from the answer stays null.
 */
package restmodule.models;

import com.google.gson.annotations.SerializedName;

/**
 * Login session returned by the server.
 */
public class Session extends BaseModel {

    /**
     * User id of the session; null in an empty answer.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("first_name")
    private String firstName;

    /**
     * Sent back with every request of this session.
     */
    @SerializedName("token")
    private String token;

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getToken() {
        return token;
    }
}
