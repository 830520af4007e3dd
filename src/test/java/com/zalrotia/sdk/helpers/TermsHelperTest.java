/*
 * Checks that terms acceptance is tied to the documents it covered. Once a different accepted list
 * is saved, isZalrotiaTermsAccepted turns false again.
 */
package com.zalrotia.sdk.helpers;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Acceptance of the SDK's terms, kept as a hash of the documents accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsHelperTest {

    @Test
    public void acceptanceHoldsUntilTheDocumentsChange() {
        // The test needs empty preferences at the start of each run, because nothing may count as
        // accepted before the first call.
        assertFalse(TermsHelper.isZalrotiaTermsAccepted());

        TermsHelper.setZalrotiaTermsAccepted();
        assertTrue(TermsHelper.isZalrotiaTermsAccepted());

        // what was accepted is an earlier version of the documents
        TermsHelper.saveAcceptedClaimsList(Collections.singletonList("12-57"));
        // Acceptance is only re-checked, never re-saved, so the stored record no longer matches
        // after the list changes.
        assertFalse(TermsHelper.isZalrotiaTermsAccepted());
    }
}
