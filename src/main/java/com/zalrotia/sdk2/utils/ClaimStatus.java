/*
 * Derives a claim's place in the inspection workflow from the timestamps in its details and maps
 * that place to a tag for media taken then; the tag lookup just reads the tag of the derived
 * status.
 */
package com.zalrotia.sdk2.utils;

import restmodule.models.ticket.TicketDetailed;

/**
 * Where a claim assigned to the user stands in the inspection workflow. Each status but the
 * last names the next step (the status slider on the claim screen): accept the assignment,
 * confirm the arrival, complete the inspection.
 */
public enum ClaimStatus {
    WAIT_ASSIGNMENT("before_assignment"),
    CONFIRM_ARRIVAL("before_arrival"),
    INSPECTION_COMPLETE("inspection"),
    INSPECTION_COMPLETED("after_inspection"),
    /** Not assigned to the user, or the assignment expired before it was accepted. */
    NONE(null);

    /** Tag of the media taken in this status. */
    private final String pictureTag;

    ClaimStatus(String pictureTag) {
        this.pictureTag = pictureTag;
    }

    /**
     * NONE for a null claim.
     */
    public static ClaimStatus getStatusByClaimDetail(TicketDetailed claim) {
        // A null claim, an unassigned claim and a claim assigned to someone else all stop here,
        // before any timestamp is read.
        if (claim == null || claim.getAssignedAt() == null || !claim.isAssignedToMe()) {
            return NONE;
        }
        // Checked from the latest step back, so a later timestamp wins: a claim with both
        // arrivedAt and inspectionCompletedAt set is INSPECTION_COMPLETED.
        if (claim.getInspectionCompletedAt() != null) {
            return INSPECTION_COMPLETED;
        }
        if (claim.getArrivedAt() != null) {
            return INSPECTION_COMPLETE;
        }
        if (claim.getAssignmentAcceptedAt() != null) {
            return CONFIRM_ARRIVAL;
        }
        // Expiry is consulted only while the assignment is unaccepted, so an accepted claim never
        // turns into NONE through it.
        return claim.isAssignmentExpired() ? NONE : WAIT_ASSIGNMENT;
    }

    /**
     * The tag for media uploaded to the claim now, e.g. "inspection" once the arrival is
     * confirmed; null when the claim has no status (the media is left untagged).
     */
    public static String getPictureTagByClaimDetail(TicketDetailed claim) {
        return getStatusByClaimDetail(claim).pictureTag;
    }
}
