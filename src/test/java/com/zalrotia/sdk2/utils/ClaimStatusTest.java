/*
 * Builds TicketDetailed objects from JSON through BaseModel's Gson, always with id 1, and checks
 * the picture tag that ClaimStatus derives from them. Each case adds one workflow timestamp to an
 * assigned ticket: assignment alone gives before_assignment, acceptance gives before_arrival and
 * arrival gives inspection. An expired assignment gives ClaimStatus.NONE, and a ticket not
 * assigned to the user gives no tag.
 */
package com.zalrotia.sdk2.utils;

import org.junit.Test;

import restmodule.models.BaseModel;
import restmodule.models.ticket.TicketDetailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The media tag that follows a claim's place in the inspection workflow.
 */
public class ClaimStatusTest {

    private static final String ASSIGNED = "\"assigned_at\":\"2024-05-01T09:00:00.000+0000\",\"assigned_to_me\":true";

    @Test
    public void pictureTagFollowsTheClaimStatus() {
        assertEquals("before_assignment", tag(ASSIGNED));
        assertEquals("before_arrival", tag(ASSIGNED + ",\"assignment_accepted_at\":\"2024-05-01T10:00:00.000+0000\""));
        assertEquals("inspection", tag(ASSIGNED + ",\"assignment_accepted_at\":\"2024-05-01T10:00:00.000+0000\","
                + "\"arrived_at\":\"2024-05-01T11:00:00.000+0000\""));
        assertEquals(ClaimStatus.NONE, ClaimStatus.getStatusByClaimDetail(ticket(ASSIGNED + ",\"assignment_expired\":true")));
        assertNull(tag("\"assigned_to_me\":false"));
    }

    private static String tag(String fields) {
        return ClaimStatus.getPictureTagByClaimDetail(ticket(fields));
    }

    private static TicketDetailed ticket(String fields) {
        return BaseModel.getGson().fromJson("{\"id\":1," + fields + "}", TicketDetailed.class);
    }
}
