/*
 * Gson reads a listed ticket, its customer and its location from a server answer, with dates
 * parsed by the shared pattern. toLocalModel then maps the ticket onto the local claim row for its
 * id; the row is filled but left for the caller to save.
 */
package restmodule.models.ticket;

import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Claims;

import java.util.Date;

import restmodule.models.BaseModel;

/**
 * A ticket (claim) as listed by the server.
 */
public class Ticket extends BaseModel {

    /**
     * Primitive, so 0 when the answer has no id; toLocalModel then looks up claim 0.
     */
    @SerializedName("id")
    private int id;

    /**
     * When the ticket was assigned; null when it is not assigned.
     */
    @SerializedName("assigned_at")
    private Date assignedAt;

    @SerializedName("assigned_to_me")
    private boolean assignedToMe;

    @SerializedName("assignment_expired")
    private boolean assignmentExpired;

    /**
     * Free-form custom fields, as Gson reads any JSON object (a map of strings in practice).
     */
    @SerializedName("custom_fields")
    private Object customFields;

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("external_system_record_id")
    private String externalSystemRecordId;

    /**
     * Location of the claim; null when unknown.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    public int getId() {
        return id;
    }

    public Date getAssignedAt() {
        return assignedAt;
    }

    public boolean isAssignedToMe() {
        return assignedToMe;
    }

    public boolean isAssignmentExpired() {
        return assignmentExpired;
    }

    public Object getCustomFields() {
        return customFields;
    }

    /**
     * Replaces the whole value; whatever object is set here is what Gson writes back.
     */
    public void setCustomFields(Object customFields) {
        this.customFields = customFields;
    }

    /**
     * Nullable.
     */
    public Customer getCustomer() {
        return customer;
    }

    public String getExternalSystemRecordId() {
        return externalSystemRecordId;
    }

    /**
     * Replaces the server's record id on this object only; nothing is sent or stored.
     */
    public void setExternalSystemRecordId(String externalSystemRecordId) {
        this.externalSystemRecordId = externalSystemRecordId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * The local claim row of this ticket: the existing row for the ticket id, or a new one, with
     * the ticket id, the local flag (nonzero = local) and the location set. Not saved; the caller
     * saves it.
     */
    public Claims toLocalModel(int isLocal) {
        // An existing row is reused, so fields set elsewhere on it stay as they were and only the
        // three below change.
        Claims claims = Claims.getClaimById(id);
        if (claims == null) {
            claims = new Claims();
        }
        claims.setTicketId(id);
        // Any nonzero value means local: 1 and -1 both give true, and only 0 gives false.
        claims.setLocal(isLocal != 0);
        // Both values are boxed and may be null when the ticket's location is unknown; they are
        // passed on as they are.
        claims.setLocation(latitude, longitude);
        return claims;
    }

    /**
     * The customer a ticket belongs to.
     */
    public static class Customer extends BaseModel {

        @SerializedName("first_name")
        private String firstName;

        @SerializedName("last_name")
        private String lastName;

        /**
         * The customer's account (claim) number.
         */
        @SerializedName("account_uid")
        private String accountUid;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getAccountUid() {
            return accountUid;
        }
    }
}
