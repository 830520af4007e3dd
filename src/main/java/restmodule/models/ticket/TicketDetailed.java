/*
 * Extends the listed ticket with the detail fields, so one Gson read fills both levels, and the
 * date fields of both parse with the shared pattern. Nested Contact and Address carry the claim's
 * person and place. The lists and the restrictions come straight from the answer and stay null
 * when it leaves them out, so every caller must check them; only the notes can be replaced
 * afterwards.
 */
package restmodule.models.ticket;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import restmodule.Restrictions;
import restmodule.models.BaseModel;
import restmodule.models.AssistanceModel;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

/**
 * Full details of a ticket: the ticket plus its restrictions, capture mode, notes, media and
 * assistance content. Also cached on the device per ticket.
 */
public class TicketDetailed extends Ticket {

    /**
     * True for a ticket that exists only on the device.
     */
    @SerializedName("is_local")
    public boolean isLocal;

    /**
     * Nullable.
     */
    @SerializedName("restrictions")
    private Restrictions restrictions;

    /**
     * "online", "offline" or "both".
     */
    @SerializedName("video_capture")
    private String videoCapture;

    /**
     * Null when the answer has no display name; no fallback is built from the customer's names.
     */
    @SerializedName("display_name")
    private String displayName;

    /**
     * When the assignment was accepted (the first status slider); null until then.
     */
    @SerializedName("assignment_accepted_at")
    private Date assignmentAcceptedAt;

    /**
     * When the arrival on site was confirmed (the second slider); null until then.
     */
    @SerializedName("arrived_at")
    private Date arrivedAt;

    /**
     * When the inspection was marked complete (the last slider); null until then.
     */
    @SerializedName("inspection_completed_at")
    private Date inspectionCompletedAt;

    /**
     * The claim's contact (name, phone, email); null when none was given.
     */
    @SerializedName("contact")
    private Contact contact;

    /**
     * Where the claim is; null when not given.
     */
    @SerializedName("address")
    private Address address;

    /**
     * Each list is null, not empty, when the answer leaves it out.
     */
    @SerializedName("notes")
    private List<Note> notes;

    @SerializedName("photos")
    private List<Photo> photos;

    @SerializedName("videos")
    private List<Video> videos;

    /**
     * Separate from the assistance list in the settings answer; both use the same JSON key, each
     * in its own object.
     */
    @SerializedName("assistance")
    private List<AssistanceModel> assistanceModelList;

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public String getVideoCapture() {
        return videoCapture;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getAssignmentAcceptedAt() {
        return assignmentAcceptedAt;
    }

    public Date getArrivedAt() {
        return arrivedAt;
    }

    public Date getInspectionCompletedAt() {
        return inspectionCompletedAt;
    }

    /**
     * Returns the stored list itself, so a change made to it through this reference shows in the
     * ticket.
     */
    public List<Note> getNotes() {
        return notes;
    }

    /**
     * Swaps in the caller's list as is; a null here makes getNotes return null.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public List<AssistanceModel> getAssistanceModelList() {
        return assistanceModelList;
    }

    public Contact getContact() {
        return contact;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * The person to contact about the claim.
     */
    public static class Contact extends BaseModel {

        /**
         * Each field is null when the answer leaves it out; the getters return them unchanged.
         */
        @SerializedName("name")
        private String name;

        @SerializedName("phone")
        private String phone;

        @SerializedName("email")
        private String email;

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * Postal address of the claim.
     */
    public static class Address extends BaseModel {

        /**
         * Street part of the address only; city, state and zip are separate fields, and none is
         * combined here.
         */
        @SerializedName("address")
        private String address;

        @SerializedName("city")
        private String city;

        @SerializedName("state")
        private String state;

        @SerializedName("zip")
        private String zip;

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }
    }
}
