/*
 * fromLocal and toLocal read and write one row per ticket, which findByTicketId locates. The whole
 * TicketDetailed is converted to and from JSON with the same BaseModel.getGson(), so what toLocal
 * stores, fromLocal can read back.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import restmodule.models.BaseModel;
import restmodule.models.ticket.TicketDetailed;

/**
 * Local copy of a ticket's details, one row per ticket id, stored as JSON.
 */
@Table(name = "claim_details", id = "_id")
public class ClaimDetails extends Model {

    /**
     * This is the ticket id, not the row id; findByTicketId matches on it.
     */
    @Column(name = "ticket_id")
    private int ticketId;

    /**
     * TicketDetailed serialised with BaseModel.getGson().
     */
    @Column(name = "json")
    private String json;

    public ClaimDetails() {
    }

    /**
     * The stored details of the ticket; null for a null id, a missing row or empty JSON.
     */
    public static TicketDetailed fromLocal(Integer ticketId) {
        if (ticketId == null) {
            return null;
        }
        // The Integer is unboxed to int for the query, which is why null is rejected above.
        ClaimDetails row = findByTicketId(ticketId);
        if (row == null || row.json == null) {
            return null;
        }
        return BaseModel.getGson().fromJson(row.json, TicketDetailed.class);
    }

    /**
     * Stores the details under their ticket id, replacing an earlier copy. Details without an id
     * are ignored.
     */
    public static void toLocal(TicketDetailed ticketDetailed) {
        if (ticketDetailed == null) {
            return;
        }
        Integer ticketId = ticketDetailed.getId();
        if (ticketId == null) {
            return;
        }
        // Reusing the found row keeps one row per ticket; storing ticket 7 twice updates the same
        // row.
        ClaimDetails row = findByTicketId(ticketId);
        if (row == null) {
            row = new ClaimDetails();
            row.ticketId = ticketId;
        }
        // The JSON is replaced as a whole, so nothing from the earlier copy survives.
        row.json = BaseModel.getGson().toJson(ticketDetailed);
        row.save();
    }

    private static ClaimDetails findByTicketId(int ticketId) {
        // executeSingle returns the first matching row, or null when none matches.
        return new Select().from(ClaimDetails.class)
                .where("ticket_id = ?", ticketId)
                .executeSingle();
    }
}
