/*
 * Drives the SDK's claim activities under Robolectric against the local test server and checks
 * both what the screens show and what the server holds afterwards. Screens are opened through
 * their starters, then built from the next started intent by next or nextController, which also
 * assert the activity class. ask sends one Net request and waits for TestServer.answer, so server
 * state is read independently of any screen. Asynchronous screen updates are awaited by polling
 * conditions or by idling the main looper.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zalrotia.TestServer;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.Events.EventSyncClaimComplete;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.controllers.RemoteControl;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.model.CustomFields;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.video.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The claim screens against the replacement server: details, status sliders, notes, a new claim
 * and its edit, the FAB menu, location updates, the video player and the document viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ClaimScreensTest {

    private static final int LIMIT = 25; // the notes screen's page size
    /** Not 1001: its 3 seed notes are counted by MainNetManagerTest on the same server. */
    private static final int NOTES_TICKET = 1005;

    /**
     * The running app's Net, which ask uses to read and write server state directly.
     */
    private Net net;
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        // The permissions the SDK asks for are granted up front, so no screen stops at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Injection.injectPermissions());
        TestServer.start();
        TestServer.logIn();
        net = LvgBaseApplication.getApp(LvgApplication.getContext()).getNet();
        // A plain activity that serves only as the context starters launch from.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void openedClaimShowsItsDetails() throws Exception {
        LvgClaimDetailActivity screen = claimScreen(1001);
        // The title joins the claim number and the external job id from the server's seed data.
        assertEquals("Claim #CLM-24-0001 | Job #EXT-5001", screen.getTitle().toString().trim());
        assertEquals("Hail damage - Ford Focus", text(screen, R.id.claim_name));
        assertEquals("Ford Focus AB12 CDE", text(screen, R.id.make_model_registration).trim());

        // A bare ticket with an empty company name and no customer is delivered as a network event
        // through special action 1. This checks what the customer name field falls back to.
        Ticket bare = BaseModel.getGson().fromJson("{\"id\":1001,\"custom_fields\":{\"company_name\":\"\"}}", Ticket.class);
        RemoteControl.getController().onSpecialAction(1, screen, Map.of("net_event", new NetEvent(new NetMetaData(12, "c"), bare)));
        assertEquals("", text(screen, R.id.customerN2)); // no company name and no customer: no name
    }

    @Test
    public void slidersAcceptArriveAndCompleteTheInspection() throws Exception {
        LvgClaimDetailActivity screen = claimScreen(1002);
        int[] sliders = {R.id.seek_accept_assignment, R.id.seek_confirm_arrival, R.id.seek_inspection_complete};
        for (int step = 0; step < 3; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the guard against repeated swipes
            SeekBar slider = screen.findViewById(sliders[step]);
            assertTrue(slider.isShown());
            // The await compares references. It relies on claimDetailed being replaced by a new
            // object when the server's answer arrives.
            TicketDetailed before = screen.claimDetailed;
            slider.setProgress(slider.getMax());
            TestServer.await(() -> screen.claimDetailed != before);
            // Index 0 checks acceptance, 1 arrival and 2 inspection completion. Each is read fresh
            // from the server rather than from the screen.
            TicketDetailed server = (TicketDetailed) ask(m -> net.getTicketDetails(m, 1002));
            assertNotNull("step " + step, new Object[]{server.getAssignmentAcceptedAt(), server.getArrivedAt(),
                    server.getInspectionCompletedAt()}[step]);
        }
        assertEquals(screen.getString(R.string.claim_detail_inspection_completed), text(screen, R.id.status_slider_label));
        assertEquals("Claim #CLM-24-0002 | Job #EXT-5002", screen.getTitle().toString().trim()); // the app's wording stays
    }

    @Test
    public void noteReachesTheServerAndTheListPagesThroughIt() throws Exception {
        // Tops the ticket up to exactly LIMIT notes. If 20 exist, 5 are added, so the new note
        // makes 26 and forces a second page. If 25 or more exist, none are added, and later counts
        // assume the total is exactly LIMIT.
        for (int i = notes(100).getData().size(); i < LIMIT; i++) { // others' notes, up to one full page
            ask(m -> net.createNote(m, NOTES_TICKET, "Earlier note"));
        }
        claimScreen(NOTES_TICKET).findViewById(R.id.btnNotes).performClick();
        LvgNotesViewActivity screen = next(LvgNotesViewActivity.class);
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.notes_list)).getChildAt(0);
        LvgBaseNotesAdapter adapter = (LvgBaseNotesAdapter) list.getAdapter();
        // The first page shows LIMIT items, so the list loads by page and not all at once.
        TestServer.await(() -> adapter.getItemCount() == LIMIT);

        type(screen, R.id.etMessage, "Bonnet photographed");
        screen.findViewById(R.id.ivSend).performClick();
        // The note appears at the top right away, before any upload. It reaches the server only
        // when the upload job runs below.
        assertEquals("Bonnet photographed", adapter.getItems().get(0).getContent());
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        TestServer.await(() -> notes(100).getData().size() == LIMIT + 1);
        // A count of 1 returns only the newest note, so this shows the server holds the new note
        // first.
        assertEquals("Bonnet photographed", notes(1).getData().get(0).getContent());
        CharSequence title = screen.getTitle();
        // A local claim row for 1001 exists so that the sync event refers to a real claim.
        Claims other = new Claims();
        other.setTicketId(1001);
        other.save();
        EventSyncClaimComplete.post(1001); // another claim's notes synced: this screen stays on its own
        assertEquals(title, screen.getTitle());

        screen.onRefresh(); // pulled down: the first page again, then the next one at the list's end
        TestServer.await(() -> adapter.getItemCount() == LIMIT);
        // Scrolling far past the end loads the second page, which holds the single remaining note.
        list.scrollBy(0, 100_000);
        TestServer.await(() -> adapter.getItemCount() == LIMIT + 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newClaimIsCreatedWithItsCustomFields() throws Exception {
        // nanoTime keeps the name unique on the shared server, so the search finds exactly one
        // claim.
        String name = "Storm damage " + System.nanoTime();
        LvgNewClaimActivity.starter(host);
        LvgNewClaimActivity screen = next(LvgNewClaimActivity.class);
        type(screen, R.id.new_claim_name, name);
        type(screen, R.id.text_view_make, "Mazda");
        type(screen, R.id.text_view_model, "CX-5");
        type(screen, R.id.text_view_external_system_record_id, "EXT-7000");
        screen.findViewById(R.id.btnSaveClaim).performClick();
        // Saving closes the form and then opens the detail screen for the new claim.
        TestServer.await(screen::isFinishing);
        LvgClaimDetailActivity detail = next(LvgClaimDetailActivity.class); // the new claim opens
        TestServer.await(() -> detail.getTitle().toString().contains("Job #EXT-7000"));

        List<Ticket> found = (List<Ticket>) ask(m -> net.getSearchTicket(m, name));
        assertEquals(1, found.size());
        // Make and model are stored as custom fields and parsed back from the ticket the search
        // returns.
        Map<String, String> fields = CustomFields.parseCustomFields(found.get(0));
        assertEquals("Mazda CX-5", fields.get("make") + " " + fields.get("model"));

        LvgNewClaimActivity.ticketDetail = detail.claimDetailed; // edited: the ticket's own field changes
        // The form is built directly and picks up the static ticketDetail set above, which is why
        // it shows the existing job id.
        ActivityController<LvgNewClaimActivity> editing = Robolectric.buildActivity(LvgNewClaimActivity.class).setup();
        LvgNewClaimActivity edit = editing.get();
        assertEquals("EXT-7000", text(edit, R.id.text_view_external_system_record_id));
        type(edit, R.id.text_view_make, "Mazda 3");
        editing.pause().stop().restart().resume(); // left briefly: the edit stays
        assertEquals("Mazda 3", text(edit, R.id.text_view_make));
        type(edit, R.id.text_view_external_system_record_id, "EXT-7001");
        edit.findViewById(R.id.btnSaveClaim).performClick();
        TestServer.await(edit::isFinishing);
        // The new external id is read back from the server, not from the screen.
        assertEquals("EXT-7001", ((List<Ticket>) ask(m -> net.getSearchTicket(m, name))).get(0).getExternalSystemRecordId());
    }

    @Test
    public void fabMenuDrawsShareAndReportOnlyWhenOpen() throws Exception {
        LvgClaimDetailActivity screen = claimScreen(1001);
        FloatingActionMenu menu = screen.findViewById(R.id.menuFab);
        assertFalse(screen.findViewById(R.id.shareFab).isShown());
        assertFalse(screen.findViewById(R.id.reportFab).isShown());
        // open(false) skips the animation. One second of idling lets the menu's posted work run
        // before the visibility checks.
        menu.open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.findViewById(R.id.shareFab).isShown());
        assertTrue(screen.findViewById(R.id.reportFab).isShown());
    }

    @Test
    public void locationFixesGoOnForTheScreensLeftWhenOneCloses() throws Exception {
        Field instance = LvgLocationManager.class.getDeclaredField("instance"); // bound to an earlier test's app
        instance.setAccessible(true);
        // Clearing the static instance makes the next screen create a manager bound to this test's
        // application.
        instance.set(null, null);
        ActivityController<LvgMainActivity> list = Robolectric.buildActivity(LvgMainActivity.class).setup();
        // A detail screen is opened and fully destroyed while the main screen stays up, so
        // location updates must continue for the screen still open.
        Robolectric.buildActivity(LvgClaimDetailActivity.class).setup().pause().stop().destroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.4545);
        fix.setLongitude(-2.5879);
        // The location is simulated on the main screen's LocationManager, and the looper is idled
        // so the listener runs before the assertion.
        shadowOf(list.get().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.4545, LvgLocationManager.getCurrentLocation().getLatitude(), 1e-9);
    }

    @Test
    public void claimVideosPlayAndSwitch() throws Exception {
        List<Video> videos = new ArrayList<>();
        String[] dates = new String[2];
        for (int i = 0; i < 2; i++) { // videos still on the device (no id): played from their file
            File file = new File(LvgApplication.getContext().getCacheDir(), "video" + i + ".mp4");
            Files.write(file.toPath(), new byte[8]);
            // Each video's playback URL is its local file. The two creation times differ, so the
            // date label shows which video is current.
            videos.add(BaseModel.getGson().fromJson("{\"created_at\":\"2024-05-0" + (i + 2) + "T10:00:00.000+0000\","
                    + "\"content\":{\"playback\":{\"hls_url\":\"" + file.getPath() + "\"}}}", Video.class));
            // Expected labels use the same DateUtils pattern and host context that the screen
            // formats with.
            dates[i] = DateUtils.dateToDeviceFormat(host, DateUtils.videoListPatternCode(), videos.get(i).getCreatedAt());
        }
        StartVideoViewActivity.starter(host, null, videos);
        ActivityController<LvgVideoViewActivity> viewing = nextController(LvgVideoViewActivity.class);
        LvgVideoViewActivity screen = viewing.get();
        // The player field is private, so it is read by reflection.
        Field field = LvgVideoViewActivity.class.getDeclaredField("mExoPlayer");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(screen);
        // The stand-in plays nothing: a video ends once ready, and the player goes on to the next.
        TestServer.await(() -> text(screen, R.id.date_tv).equals(dates[1]) && player.getPlaybackState() == Player.STATE_ENDED);
        List<Boolean> playing = new ArrayList<>();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // Records true only when the player is ready and playWhenReady is set, that is,
                // actually playing.
                playing.add(playWhenReady && state == Player.STATE_READY);
            }
        });
        // Going back shows the first video at once. It then plays through and moves on to the
        // second, which the await confirms.
        screen.findViewById(R.id.play_prev_video).performClick();
        assertEquals(dates[0], text(screen, R.id.date_tv));
        TestServer.await(() -> playing.contains(true) && text(screen, R.id.date_tv).equals(dates[1]));
        screen.findViewById(R.id.play_next_video).performClick(); // past the last: the first again
        assertEquals(dates[0], text(screen, R.id.date_tv));
        player.seekTo(0, 5_000); // 5 s in, a dialog comes in front and goes
        // Pausing and resuming must keep the position at 5000 ms instead of restarting the video.
        viewing.pause().resume();
        assertEquals(5_000, player.getContentPosition());
    }

    @Test
    public void attachmentThatIsNoPdfReportsTheError() throws Exception {
        File file = new File(LvgApplication.getContext().getCacheDir(), "estimate.pdf");
        // The file holds plain text under a pdf name and pdf mime type, so rendering fails and the
        // viewer must show its error.
        Files.write(file.toPath(), "Repair estimate: 1,200 EUR".getBytes());
        Claims claim = new Claims();
        claim.setTicketId(1001);
        LvgPdfViewActivity.starter(host, claim, BaseModel.getGson().fromJson("{\"url\":\"" + file.getPath()
                + "\",\"mime_type\":\"application/pdf\"}", Attachment.class));
        LvgPdfViewActivity screen = next(LvgPdfViewActivity.class);

        // The error dialog appears asynchronously, so the test waits until an AlertDialog is the
        // latest dialog shown.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.document_failed), text(alert.findViewById(android.R.id.message)));
        // Confirming the error must also close the viewer.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(screen::isFinishing);
    }

    /**
     * Starts the detail screen for ticketId and returns it only once its claimDetailed has been
     * loaded.
     */
    private LvgClaimDetailActivity claimScreen(int ticketId) throws InterruptedException {
        StartClaimDetailActivity.starter(host, ticketId);
        LvgClaimDetailActivity screen = next(LvgClaimDetailActivity.class);
        TestServer.await(() -> screen.claimDetailed != null);
        return screen;
    }

    private static <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    /**
     * Takes the next started intent, asserts it targets type, and sets up that activity with it.
     * Robolectric removes the intent from its queue, so each call sees the following one.
     */
    private static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Every request uses the same id and tag. Calls are made one at a time, each waited for before
     * the next, and an interrupt becomes a test failure.
     */
    private Object ask(Consumer<NetMetaData> call) {
        NetMetaData metaData = new NetMetaData(500, "claim-screens-test");
        call.accept(metaData);
        try {
            TestServer.await(() -> TestServer.answer(metaData) != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return TestServer.answer(metaData);
    }

    /** The newest notes of the notes ticket on the server. */
    @SuppressWarnings("unchecked")
    private Pagination<Note> notes(int count) {
        return (Pagination<Note>) ask(m -> net.getNotes(m, NOTES_TICKET, count, 0));
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View view) {
        // The view must be a TextView or one of its subclasses, or the cast fails.
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
