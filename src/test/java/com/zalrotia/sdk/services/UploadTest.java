/*
 * Checks that background uploads reach the local test server. A queued photo must end up on its
 * claim, and an audit file must end up in the object store with its local copy removed. setUp logs
 * in, saves a current Users row with the session's id so queued photos have an owner, and loads
 * server settings. Outcomes are read back from the server, through ticket details or the
 * stored-object count, and not from local state alone.
 */
package com.zalrotia.sdk.services;

import com.zalrotia.TestServer;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.helpers.RxCallable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import apiserver.ApiServer;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.ticket.TicketDetailed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Background uploads to the replacement server: queued photos to their claim, audit files to S3.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private ApiServer server;

    @Before
    public void logIn() throws Exception {
        server = TestServer.start();
        Session session = TestServer.logIn();
        Users user = new Users();
        // The user row carries the server session's id, so uploads made on its behalf match the
        // logged-in account.
        user.setUserId(session.getId());
        user.setCurrentLogin(true);
        user.save();
        CommonSingleton.getInstance().setServerSetting(new RxCallable.GetSettings().call());
    }

    @Test
    public void queuedPhotoIsUploadedToItsClaim() throws Exception {
        File jpeg = new File(LvgApplication.getContext().getFilesDir(), "IMG_1.jpg");
        // A few bytes are enough for the photo file, since the test only checks that it reaches
        // the claim.
        Files.write(jpeg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        PhotoFiles photo = new PhotoFiles();
        photo.setTicketId(1002);
        photo.setPath(jpeg.getPath());
        photo.setUser(Users.getCurrentUserLogin());
        photo.save();

        // The job is started with null parameters. The test then waits for the user's queue to
        // empty rather than on the job's return value.
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);

        TestServer.await(() -> PhotoFiles.getUploadingFilesByUser(Users.getCurrentUserLogin()).isEmpty());
        // The id and tag are the key TestServer.answer uses to return this request's response.
        NetMetaData details = new NetMetaData(9, "claim-screen");
        LvgBaseApplication.getApp(LvgApplication.getContext()).getNet().getTicketDetails(details, 1002);
        TestServer.await(() -> TestServer.answer(details) != null);
        assertEquals(1, ((TicketDetailed) TestServer.answer(details)).getPhotos().size());
    }

    @Test
    public void auditFileGoesToTheS3StoreAndIsRemovedLocally() throws Exception {
        Audit.add(JSONAudit.create().eventType("login").eventStatus("success"));
        TestServer.await(() -> Audit.count() == 1);
        // The count is taken before anything is uploaded. Exactly one new object then shows that
        // only the single real file was sent.
        int stored = server.storedObjectCount();
        File dir = FileUtils.getAuditStorageDir(); // listed before it: a file lost from disk and an empty one
        // These queue records point at a file that does not exist and at an empty file. Both must
        // leave AuditFiles without adding an object, or the await below never passes.
        AuditFiles.add(new File(dir, "lost.json").getAbsolutePath(), "mobile-audit");
        File empty = new File(dir, "empty.json");
        assertTrue(empty.createNewFile());
        AuditFiles.add(empty.getAbsolutePath(), "mobile-audit");

        // Besides sending files, upload also flushes the queued row into a file. That is why
        // Audit.count falls to 0 and one object is stored.
        LvgAuditUploader.getInstance().upload();

        TestServer.await(() -> server.storedObjectCount() == stored + 1 && AuditFiles.getAuditFiles().isEmpty());
        assertEquals(0, Audit.count());
        // The audit directory under filesDir must end up empty, including the empty file created
        // above.
        assertFalse(new File(LvgApplication.getContext().getFilesDir(), "audit").list().length > 0);
    }
}
