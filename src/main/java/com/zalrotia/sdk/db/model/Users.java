/*
 * ActiveAndroid model for the users table, with one row per account that has logged in on this
 * device: the server id, the name, the e-mail, a current-login flag and two JSON text columns. The
 * static lookups find the current row by its flag and a session's row by its server id, and each
 * takes the newest row when several match. The profile is kept as Gson text and decoded on every
 * read, and setting it saves a stored row at once, while the other setters need an explicit
 * save().
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import restmodule.models.BaseModel;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

/**
 * Local row of an account that has logged in on this device. The logged-in one is marked current.
 */
@Table(name = "users", id = "_id")
public class Users extends Model {

    /**
     * Server id of the user (Session.getId()); 0 when unknown.
     */
    @Column(name = "user_id")
    private int userId;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    /**
     * True for the account that is logged in now.
     */
    @Column(name = "is_current")
    private boolean currentLogin;

    /**
     * UserProfile serialised with BaseModel.getGson().
     */
    @Column(name = "user_profile")
    private String userProfile;

    /**
     * InspectorAvailableModel JSON written and read by InspectorAvailablePresenter.
     */
    @Column(name = "inspector_available_json")
    private String inspectorAvailableJson;

    /**
     * ActiveAndroid needs a public no-argument constructor to build the rows it reads.
     */
    public Users() {
    }

    /**
     * The row marked as logged in, or null when nobody is.
     */
    public static Users getCurrentUserLogin() {
        // ActiveAndroid stores booleans as integers, so the flag is compared with 1; when several
        // rows are flagged, _id DESC returns the most recently inserted one.
        return new Select().from(Users.class)
                .where("is_current = ?", 1)
                .orderBy("_id DESC")
                .executeSingle();
    }

    /**
     * The row of the session's user; null for a null session, a session without id or no row.
     */
    public static Users getUserBySession(Session session) {
        if (session == null || session.getId() == null) {
            return null;
        }
        // Matches the server user_id, not the local _id; when an account was stored twice, the
        // newest row wins.
        return new Select().from(Users.class)
                .where("user_id = ?", session.getId())
                .orderBy("_id DESC")
                .executeSingle();
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Only sets the flag of this row and does not clear it on others, so if the previous current
     * row is not unset, getCurrentUserLogin returns the newest flagged row.
     */
    public void setCurrentLogin(boolean currentLogin) {
        this.currentLogin = currentLogin;
    }

    /**
     * The stored profile, or null when none is stored.
     */
    public UserProfile getUserProfile() {
        if (userProfile == null) {
            return null;
        }
        // Decoded on every call, so each caller gets a new UserProfile, and changes to it are not
        // stored until it is passed back to setUserProfile.
        return BaseModel.getGson().fromJson(userProfile, UserProfile.class);
    }

    /**
     * Stores the profile. A row that is already saved is saved again at once, because the callers
     * (MainNetManager, LvgChangePasswordActivity) do not call save() and later read the profile
     * back from the database.
     */
    public void setUserProfile(UserProfile profile) {
        this.userProfile = profile == null ? null : BaseModel.getGson().toJson(profile);
        // An unsaved row only keeps the text in memory, and its first save() writes it.
        if (getId() != null) {
            save();
        }
    }

    public String getInspectorAvailableJson() {
        return inspectorAvailableJson;
    }

    public void setInspectorAvailableJson(String inspectorAvailableJson) {
        this.inspectorAvailableJson = inspectorAvailableJson;
    }
}
