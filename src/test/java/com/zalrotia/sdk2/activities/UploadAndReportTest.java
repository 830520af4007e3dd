/*
 * Exercises the upload queue, the report wizard and the assistance box under Robolectric against
 * TestServer, with a signed-in Users row saved in logIn before every test. Helpers set up the
 * data: file writes a small file in the app's files folder, details fetches a claim's details from
 * the server and stores them on the device, and queue ties a file to that stored claim as an
 * UploadFiles row. open runs a starter, checks the intent it sent and builds that screen. settle
 * and TestServer.await poll until asynchronous work lands, idling the main looper so delayed posts
 * run.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;
import com.zalrotia.TestServer;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.AssistanceController;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartReportActivity;
import com.zalrotia.sdk2.activities.starters.StartSyncActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.fragments.LvgClaimsUploadFragment;
import com.zalrotia.sdk2.fragments.LvgUploadFilesFragment;
import com.zalrotia.sdk2.fragments.ReportShareScreen;
import com.zalrotia.sdk2.helpers.ReportDownloadHelper;
import com.zalrotia.sdk2.helpers.RxCallable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.photos.Photo;
import restmodule.net.RestManager;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload screens (queued files, sync now, preview, the files queue from the claims list), the report wizard (order, PDF, share, server
 * error) and the assistance box, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class UploadAndReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved in logIn and used as the owner of every queued file and snapshot.
     */
    private final Users user = new Users();

    @Before
    public void logIn() throws Exception {
        TestServer.start();
        user.setUserId(TestServer.logIn().getId());
        user.setCurrentLogin(true);
        user.save();
        // Fetches the server settings now and sets them on the singleton before any screen opens.
        CommonSingleton.getInstance().setServerSetting(new RxCallable.GetSettings().call());
        // Grants every permission the app asks for, so no prompt interrupts the screens.
        shadowOf(app).grantPermissions(Injection.injectPermissions());
    }

    @Test
    public void syncScreenListsQueuedFilesAndSyncNowUploadsThem() throws Exception {
        // One queued photo plus a PhotoFiles snapshot on the same claim give one claim row with
        // two waiting files.
        queue(1003, 1, "IMG_7.jpg");
        PhotoFiles snapshot = new PhotoFiles();
        snapshot.setTicketId(1003);
        snapshot.setPath(file("SNAP_7.jpg").getPath());
        snapshot.setUser(user);
        snapshot.save();
        // host() is a plain activity, used only as the context the sync screen is started from.
        AppCompatActivity sync = open(LvgSyncActivity.class, () -> StartSyncActivity.starter(host()));
        RecyclerView claims = list(sync, LvgClaimsUploadFragment.class, R.id.lvClaims);
        RecyclerView files = list(sync, LvgUploadFilesFragment.class, R.id.lvFiles);
        assertEquals(1, claims.getAdapter().getItemCount());
        assertEquals("Windscreen crack - VW Golf", text(claims.getChildAt(0), R.id.tvClaimName));
        assertEquals("Files waiting: 2", text(claims.getChildAt(0), R.id.tvClaimFiles));
        assertEquals(2, files.getAdapter().getItemCount());

        ((View) files.getParent()).findViewById(R.id.new_claim_box).performClick();
        // Sync now schedules a one-off, not periodic, job for the upload service.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(job -> !job.isPeriodic()
                && job.getService().getClassName().equals(LvgUploadJobService.class.getName())));
        // The scheduler does not run the job here, so the service is set up by hand and onStartJob
        // is called with null parameters.
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        // Both lists are empty once the files are uploaded.
        TestServer.await(() -> files.getAdapter().getItemCount() == 0 && claims.getAdapter().getItemCount() == 0);
        // The server's details for the claim now list two photos.
        assertEquals(2, details(1003).getPhotos().size());
    }

    @Test
    public void claimsListMenuOpensTheFilesQueue() throws Exception {
        queue(1003, 1, "IMG_9.jpg");
        // The claims screen is built directly; its menu item opens the files queue.
        AppCompatActivity main = Robolectric.buildActivity(LvgMainActivity.class).setup().get();
        AppCompatActivity queue = open(LvgSyncFilesActivity.class, () -> shadowOf(main).clickMenuItem(R.id.action_upload_files));
        assertEquals(1, list(queue, LvgUploadFilesFragment.class, R.id.lvFiles).getAdapter().getItemCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void previewOpensThePhotoAndVideoViewers() throws Exception {
        // The photo is queued with type 1 and the video with type 0, so row 0 previews the photo
        // and row 1 the video.
        UploadFiles photo = queue(1001, 1, "IMG_8.jpg");
        queue(1001, 0, "VID_8.mp4");
        AppCompatActivity sync = open(LvgSyncActivity.class, () -> StartSyncActivity.starter(host()));
        RecyclerView files = list(sync, LvgUploadFilesFragment.class, R.id.lvFiles);

        Activity slideshow = open(LvgSlideshowActivity.class, () -> preview(files, 0));
        // The slideshow receives the photos as a serializable extra, and the local file path is
        // carried as the small view's URL.
        Photo shown = ((List<Photo>) slideshow.getIntent().getSerializableExtra("PHOTOS")).get(0);
        assertEquals(photo.getFilePath(), shown.getContent().getView().getSmall().getUrl());
        // The video viewer opens without finishing itself.
        assertFalse(open(LvgVideoViewActivity.class, () -> preview(files, 1)).isFinishing());
    }

    @Test
    public void reportOrdersPhotosAndSharesTheServersPdf() throws Exception {
        user.setCurrentLogin(false); // HelloLive: sign-in is off, nobody is logged in
        user.save();
        // Two photos are uploaded straight through RestManager, named by their uuids, report-a
        // first.
        for (String uuid : new String[]{"report-a", "report-b"}) {
            RestManager.getTicket().uploadFile(1001, "photos", new TypedFile("image/jpeg", file(uuid + ".jpg")), uuid, null, 0);
        }
        AppCompatActivity report = openReport();
        DragListView grid = report.findViewById(R.id.drag_list_view);
        ((DragItemAdapter<?, ?>) grid.getAdapter()).changeItemPosition(grid.getAdapter().getItemCount() - 1, 0);
        // Moving the last item to the front puts report-b first, which the PDF's numbering then
        // shows.
        String pdf = generate(report);
        assertTrue(pdf, pdf.contains("(  1. report-b"));

        // Share sends the PDF as a stream, through a content URI under the app's provider
        // authority.
        shadowOf(report).clickMenuItem(R.id.menuShare);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String uri = share.getParcelableExtra(Intent.EXTRA_STREAM).toString();
        assertTrue(uri, uri.startsWith("content://com.zalrotia.hellolive_app/"));
    }

    @Test
    public void aServerErrorDuringTheReportShowsTheAlert() throws Exception {
        AppCompatActivity report = openReport();
        // Generating first moves the wizard to its share step, so the container then holds a
        // ReportShareScreen.
        generate(report);
        Fragment step = report.getSupportFragmentManager().findFragmentById(R.id.report_container);

        // Requests a report through the helper bound to the share step; the server's error should
        // bring up the screen's alert.
        ReportDownloadHelper.getInstance((ReportShareScreen) step).getCurrentReport(999_999);
        View alert = report.findViewById(R.id.customAlertView);
        // The alert appears through posted work, so settle idles the looper while it polls.
        settle(() -> alert.getVisibility() == View.VISIBLE);
        assertEquals(report.getString(R.string.server_con_unavailable), text(alert, R.id.lvg_alert_message));
    }

    @Test
    public void assistanceBoxShowsTheClaimsHelp() throws Exception {
        // Claim 1001's details are stored on the device and selected as the current ticket, so the
        // box has a claim to show help for.
        details(1001).toLocalModel(0).save();
        Claims.setSelectCurrentTicketId(1001);
        AppCompatActivity stream = host();
        stream.setContentView(R.layout.lvg_assistance_box);
        View box = stream.findViewById(R.id.assistance_box);
        // Adding an observer to a lifecycle that is already resumed replays create, start and
        // resume to it, so the controller does its resume work at once.
        stream.getLifecycle().addObserver(new AssistanceController(box));

        assertEquals(View.VISIBLE, box.findViewById(R.id.assistance_help_box).getVisibility());
        assertEquals("Hail damage tips", text(box, R.id.assistance_help_title));
        // Tapping the title opens the help list; idling then lays out its rows, so child 0 exists.
        box.findViewById(R.id.assistance_help_title).performClick();
        RecyclerView helps = box.findViewById(R.id.assistance_help_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shoot the roof and bonnet at an angle.", text(helps.getChildAt(0), android.R.id.text1));

        Claims.setSelectCurrentTicketId(4242); // no claim stored for it: the box resumes without ticket help
        AppCompatActivity other = host();
        other.setContentView(R.layout.lvg_assistance_box);
        // No assertion follows: the check is that resuming without a stored claim does not throw.
        other.getLifecycle().addObserver(new AssistanceController(other.findViewById(R.id.assistance_box)));
    }

    private static AppCompatActivity host() {
        // A bare AppCompatActivity, created, started and resumed, that serves as a context and a
        // lifecycle host.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    // Runs the starter and opens the screen it started.
    private <T extends Activity> T open(Class<T> type, Runnable starter) {
        starter.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The started intent must name the expected screen before that screen is built with it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work the screen posted during setup before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The report wizard of claim 1001 at its first step, with the claim's photos.
    private AppCompatActivity openReport() throws InterruptedException {
        AppCompatActivity report = open(LvgReportActivity.class, () -> StartReportActivity.start(host(), 1001, false));
        // Waits until the presenter singleton holds the sorted photos that the first step shows.
        settle(() -> ReportPresenter.getInstance().sortedPhotos != null);
        return report;
    }

    // Generates the report; the text of the PDF downloaded from the server.
    private static String generate(Activity report) throws Exception {
        report.findViewById(R.id.report_generate_btn).performClick();
        settle(() -> ReportPresenter.getInstance().pdfFilePath != null);
        // Reads the downloaded PDF's raw bytes as a string, so text stored uncompressed in it can
        // be found with contains.
        return new String(Files.readAllBytes(new File(ReportPresenter.getInstance().pdfFilePath).toPath()));
    }

    private static void preview(RecyclerView files, int row) {
        files.getChildAt(row).findViewById(R.id.btnUploadPreview).performClick();
    }

    private static RecyclerView list(AppCompatActivity activity, Class<? extends Fragment> tab, int id) {
        // Picks the first attached fragment of the tab's class; get throws if no such tab is
        // attached.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance).findFirst().get();
        return fragment.requireView().findViewById(id);
    }

    private UploadFiles queue(int ticketId, int type, String name) throws Exception {
        // Type 1 is used for photos and 0 for videos in these tests; the size matches the 7 bytes
        // that file writes.
        UploadFiles upload = new UploadFiles();
        upload.setType(type);
        upload.setClaimId(ticketId);
        // The claim's details are stored on the device and attached, so the queue can show the
        // claim's name.
        upload.setClaims(details(ticketId).toLocalModel(0));
        upload.getClaims().save();
        upload.setFilePath(file(name).getPath());
        upload.setFileSize(7);
        upload.setUser(user);
        upload.save();
        return upload;
    }

    private static File file(String name) throws Exception {
        File file = new File(LvgApplication.getContext().getFilesDir(), name);
        // Writes seven zero bytes, replacing any earlier file of that name.
        return Files.write(file.toPath(), new byte[7]).toFile();
    }

    // The claim's details from the server, kept on the device as the claim screen does.
    private static TicketDetailed details(int ticketId) throws InterruptedException {
        // TestServer.answer finds the reply by this request object.
        NetMetaData request = new NetMetaData(9, "test");
        LvgBaseApplication.getApp(LvgApplication.getContext()).getNet().getTicketDetails(request, ticketId);
        TestServer.await(() -> TestServer.answer(request) != null);
        // Stores the reply on the device and reads it back, so the details returned are the device
        // copy.
        ClaimDetails.toLocal((TicketDetailed) TestServer.answer(request));
        return ClaimDetails.fromLocal(ticketId);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // TestServer.await, letting the screens' delayed polls run too.
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        TestServer.await(() -> {
            // Each poll moves the main looper's clock on by 100 ms, running posts due in that
            // time, and then checks the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
