/*
 * Checks how Audit keeps events as rows and how saveToFile moves them into JSON files that
 * AuditFiles records for upload. With audit_debounce_count at 2, one save writes two of three rows
 * and leaves the third. Without server settings, nothing is written. Rows are added
 * asynchronously, so awaitRows polls Audit.count before each step that depends on them.
 */
package com.zalrotia.sdk.log.audit3;

import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.setting.LvgSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * Audit events: queued as rows, then moved into JSON files that wait for upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditTest {

    @Test
    public void rowsAreFlushedIntoAFileRecordedForUpload() throws Exception {
        // A debounce count of 2 caps each file at two rows. Of the three rows added below, two go
        // into the file and one stays queued.
        CommonSingleton.getInstance().setServerSetting(
                BaseModel.getGson().fromJson("{\"audit_debounce_count\":2}", LvgSettings.class));
        for (String event : new String[]{"login", "snapshot", "logout"}) {
            Audit.add(JSONAudit.create().eventType(event).eventStatus("success"));
        }
        awaitRows(3);

        File file = Audit.saveToFile("mobile-audit");

        JSONAudit[] written = Audit.gson.fromJson(new String(Files.readAllBytes(file.toPath())), JSONAudit[].class);
        assertEquals(2, written.length);
        assertEquals(1, Audit.count());
        List<AuditFiles> queued = AuditFiles.getAuditFiles();
        // The file's absolute path and type are what the uploader later reads from the queued
        // record.
        assertEquals(file.getAbsolutePath(), queued.get(0).getAuditFilePath());
        assertEquals("mobile-audit", queued.get(0).getAuditFileType());

        File next = Audit.saveToFile("mobile-audit"); // the row left, at once: a file of its own
        assertNotEquals(file, next);
        // After the second save, the first file still holds exactly two rows, so a later save
        // never appends to an earlier file.
        assertEquals(2, Audit.gson.fromJson(new String(Files.readAllBytes(file.toPath())), JSONAudit[].class).length);
    }

    @Test
    public void rowsStayWithoutServerSettings() throws Exception {
        // A null setting means there is no debounce count. saveToFile then returns null, writes no
        // file and leaves the row in place.
        CommonSingleton.getInstance().setServerSetting(null);
        Audit.add(JSONAudit.create().eventType("login"));
        awaitRows(1);

        assertNull(Audit.saveToFile("mobile-audit"));
        assertEquals(1, Audit.count());
        assertEquals(0, AuditFiles.getAuditFiles().size());
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, then asserts the exact count. Too many rows
     * fail just as too few do.
     */
    private static void awaitRows(int count) throws InterruptedException {
        for (int i = 0; i < 100 && Audit.count() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, Audit.count());
    }
}
