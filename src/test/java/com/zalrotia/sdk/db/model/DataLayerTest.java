/*
 * Saves claims, uploads and server objects to the local database and reads them back through the
 * lookups the app uses. It checks that a ticket id, a row id and a filename each find the right
 * claim. It also checks that a synchronized copy is kept apart from the upload table, and that a
 * server object is stored once per upload file with the later write kept.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.query.Select;
import com.zalrotia.sdk2.model.ServerObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The local database: models saved through the ActiveAndroid replacement and found again by the
 * queries the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void claimIsFoundByItsTicketIdAndByItsRowId() {
        // A second claim is saved first, so the lookup by 42 must filter rather than return the
        // first row.
        Claims other = new Claims();
        other.setTicketId(41);
        other.save();
        Claims claim = new Claims();
        claim.setTicketId(42);
        claim.setLocal(true);
        claim.save();

        Claims byTicket = Claims.getClaimById(42);
        assertEquals(claim.getId(), byTicket.getId());
        assertEquals(true, byTicket.isLocal());
        // The `long` overload looks up the row id and the `int` overload looks up the ticket id.
        // An unknown ticket gives null.
        assertEquals(42, Claims.getClaimById(claim.getId().longValue()).getTicketId());
        assertNull(Claims.getClaimById(43));
    }

    @Test
    public void synchronizedCopyKeepsTheUploadColumnsAndIsFoundByFilename() {
        Claims claim = new Claims();
        claim.setTicketId(7);
        claim.save();
        UploadFiles upload = new UploadFiles();
        upload.setClaims(claim);
        upload.setClaimId(7);
        upload.setType(1);
        // The apostrophe in the filename reaches the filename lookup below, so that query must
        // handle a quote character.
        upload.setFilePath("/data/media/IMG_it's.jpg");
        upload.save();

        SynchronizedFiles.storeUploadFile(upload);

        // the copy sits in its own table: the upload table holds only the original
        assertEquals(1, new Select().from(UploadFiles.class).count());
        SynchronizedFiles copy = new Select().from(SynchronizedFiles.class).executeSingle();
        assertEquals(7, copy.getClaims().getTicketId());
        assertEquals(7, SynchronizedFiles.findClaimByFilename("IMG_it's.jpg"));
        // A filename with no stored copy gives -1 instead of a ticket id.
        assertEquals(-1, SynchronizedFiles.findClaimByFilename("IMG_other.jpg"));
    }

    @Test
    public void serverObjectIsStoredOncePerUploadFile() throws InterruptedException {
        // Both writes target upload file 5 and finish on another thread. This polls up to 100
        // times every 50 ms, about 5 s, until the row holds the later id 10.
        ServerObject.setObjectToUploadFile("{\"id\":9}", 9, 5);
        ServerObject.setObjectToUploadFile("{\"id\":10}", 10, 5);

        ServerObject stored = null;
        for (int i = 0; i < 100 && (stored == null || stored.getRemoteId() != 10); i++) {
            Thread.sleep(50);
            stored = ServerObject.getByUploadFileId(5);
        }
        assertNotNull(stored);
        assertEquals("{\"id\":10}", stored.getJson());
        // The second write replaces the first rather than adding a row, and nothing is stored for
        // upload file 6.
        assertEquals(1, new Select().from(ServerObject.class).count());
        assertNull(ServerObject.getByUploadFileId(6));
    }
}
