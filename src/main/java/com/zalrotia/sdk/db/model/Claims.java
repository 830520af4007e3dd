/*
 * Each row mirrors one ticket on the device and is tied to the account it was stored for, with an
 * optional location. Static finders look rows up by ticket id or by row id. A static, in-memory
 * selection remembers the current ticket, and getSelectedCurrentTicket turns it back into a row.
 * The selection is not stored, so it is lost with the process.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * Local row of a claim (ticket). Keeps the process-wide selection of the current ticket.
 */
@Table(name = "claims", id = "_id")
public class Claims extends Model {

    /**
     * Ticket id of the selected claim, or null when none is selected. Kept in memory only.
     */
    private static volatile Integer selectCurrentTicketId;

    /**
     * Server id of the ticket; this is not the row id.
     */
    @Column(name = "ticket_id")
    private int ticketId;

    /**
     * True for a claim created on the device that the server does not know yet.
     */
    @Column(name = "is_local")
    private boolean local;

    /**
     * 1 when the claim is assigned to the logged-in user.
     */
    @Column(name = "assigned_to_me")
    private int assignedToMe;

    /**
     * The account the claim was stored for.
     */
    @Column(name = "user")
    private Users user;

    /**
     * Where the claim is, for its geofence; null when the ticket has no location.
     */
    @Column(name = "latitude")
    private Double latitude;

    /**
     * Paired with latitude; setLocation always writes both.
     */
    @Column(name = "longitude")
    private Double longitude;

    /**
     * Empty constructor the ORM uses when it loads rows.
     */
    public Claims() {
    }

    /**
     * Selects the current ticket by its ticket id.
     */
    public static void setSelectCurrentTicketId(int ticketId) {
        // The parameter is an int, so this setter cannot clear the selection back to null.
        selectCurrentTicketId = ticketId;
    }

    /**
     * Ticket id set by setSelectCurrentTicketId, or null.
     */
    public static Integer getSelectCurrentTicketId() {
        return selectCurrentTicketId;
    }

    /**
     * The row of the selected ticket; null when nothing is selected or no row has that ticket id.
     */
    public static Claims getSelectedCurrentTicket() {
        // Read once into a local, because another thread may change the volatile field between the
        // check and the lookup.
        Integer ticketId = selectCurrentTicketId;
        if (ticketId == null) {
            return null;
        }
        // intValue() selects the int overload, which searches by ticket id; a long would instead
        // load by row id.
        return getClaimById(ticketId.intValue());
    }

    /**
     * Looks up by row id (the local id); null when there is no such row.
     */
    public static Claims getClaimById(long localId) {
        // Model.load finds the row by its primary key, the _id column.
        return Model.load(Claims.class, localId);
    }

    /**
     * Looks up by ticket id; null when there is no such row.
     */
    public static Claims getClaimById(int ticketId) {
        // getClaimById(42) finds ticket 42, while getClaimById(42L) loads row 42, so the
        // argument's type decides. When several rows share a ticket id, _id DESC returns the
        // newest.
        return new Select().from(Claims.class)
                .where("ticket_id = ?", ticketId)
                .orderBy("_id DESC")
                .executeSingle();
    }

    /**
     * Looks up by ticket id; null for a null id or when there is no such row.
     */
    public static Claims findClaimById(Long ticketId) {
        // Same query as the int overload, but reached with a Long; null is handled here instead of
        // failing on unboxing.
        if (ticketId == null) {
            return null;
        }
        return new Select().from(Claims.class)
                .where("ticket_id = ?", ticketId)
                .orderBy("_id DESC")
                .executeSingle();
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Nulls are stored as given and mean the claim has no location.
     */
    public void setLocation(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Only a setter is declared for this column.
     */
    public void setAssignedToMe(int assignedToMe) {
        this.assignedToMe = assignedToMe;
    }

    public Users getUser() {
        return user;
    }

    /**
     * Stored as a reference to the Users row; ActiveAndroid saves that row's id in the column.
     */
    public void setUser(Users user) {
        this.user = user;
    }
}
