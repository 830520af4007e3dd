/*
 * Drives the app's start and sign-in flows under Robolectric against TestServer, one test per
 * flow. Each test opens a screen with show, which pauses and stops the controller held in top so
 * only the new screen is resumed. follow then waits for the next started intent and builds the
 * screen it names. Input goes through type and click, and results are read back with texts,
 * dialogText and shownAlert, which walk the visible view tree. setUp must run first: it drops the
 * cached agreement stores, starts the server, clears the stored session and grants permissions, so
 * every test starts as a fresh install with nobody signed in.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrotia.TestServer;
import com.zalrotia.hellolive_app.R;
import com.zalrotia.hellolive_app.activities.InfoActivity;
import com.zalrotia.hellolive_app.activities.SplashActivity;
import com.zalrotia.hellolive_app.activities.TermsPolicyActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpinnerDialog;
import com.zalrotia.sdk2.App;
import com.zalrotia.sdk2.adapters.LvgTicketAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.common.LvgBaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import apiserver.ApiServer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import restmodule.models.ticket.Ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and login: splash, agreement, documents, login, expired password and session, a rejected
 * API version, the generic build's start, claims list, search, assigned claims and their
 * geofences, and availability, through the app's screens against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * The Robolectric application of the running test, used for its package manager, started
     * intents and system services.
     */
    private Application app;
    /**
     * The controller of the screen shown last. show stops it before building the next screen, and
     * tests pause, stop, restart or resume it to leave the screen and come back.
     */
    private ActivityController<? extends Activity> top;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh install: the agreement's stores are cached statics, bound to an earlier test's app.
        for (Field store : new Field[]{CommonSingleton.class.getDeclaredField("appSetting"), TermsHelper.class.getDeclaredField("store")}) {
            // Both fields are private, so access has to be forced before they can be written.
            store.setAccessible(true);
            // Field.set ignores the target object for a static field, so passing the singleton
            // serves both fields; null drops the cached value.
            store.set(CommonSingleton.getInstance(), null);
        }
        TestServer.start();
        // Clears any session a previous test stored, so the checks on the session below see only
        // this test's sign-ins.
        SessionPrefs.clear();
        // Grants every permission the app asks for up front, so no runtime permission prompt
        // interrupts the flows.
        shadowOf(app).grantPermissions(Injection.injectPermissions());
    }

    @Test
    public void splashShowsAgreementThenClaimsWithMakeModelLine() throws Exception {
        // The launcher intent starts the splash as the home screen would, and it is reused at the
        // end for a second launch.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(SplashActivity.class, launcher);
        // On a fresh install the splash leads to the agreement screen first.
        Activity info = follow();
        assertTrue(info instanceof InfoActivity);
        // The done button stays hidden until next has moved the agreement to its last page.
        assertEquals(View.GONE, info.findViewById(R.id.llButtonDone).getVisibility());
        click(info, R.id.tvButtonNext);
        // The switch to the last page happens later, so the test polls for the button instead of
        // checking at once.
        TestServer.await(() -> info.findViewById(R.id.llButtonDone).getVisibility() == View.VISIBLE);
        click(info, R.id.tvButonDone);
        Activity main = follow();
        assertTrue(main instanceof LvgMainActivity);
        // Waits for the claims list to arrive from the server; each row's text joins make, model
        // and registration.
        TestServer.await(() -> texts(main, R.id.make_model_registration).contains("Ford Focus AB12 CDE"));
        assertTrue(texts(main, R.id.make_model_registration).contains("BMW 320d BM20 THF"));

        // A second launch after accepting skips the agreement and goes straight to the claims
        // list.
        show(SplashActivity.class, launcher);
        assertTrue(follow() instanceof LvgMainActivity);
    }

    @Test
    public void agreementLinkOpensTheDocument() throws Exception {
        InfoActivity info = show(InfoActivity.class, null);
        TextView text = info.findViewById(R.id.tvLicenceTextScreenOne);
        Spanned spanned = (Spanned) text.getText();
        // Finds where the link words start, so getSpans over that single character returns the
        // span that covers them.
        int privacy = spanned.toString().indexOf("Privacy Policy");
        // Calling onClick directly acts as a tap on the link.
        spanned.getSpans(privacy, privacy + 1, ClickableSpan.class)[0].onClick(text);
        Activity document = follow();
        assertTrue(document instanceof TermsPolicyActivity);
        // The document screen takes its title from the link that was clicked.
        assertEquals("Privacy Policy", document.getTitle().toString());
        WebView page = document.findViewById(R.id.webView);
        // The document is loaded into the web view as data, so the shadow's record of the last
        // loadDataWithBaseURL holds its HTML.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("HelloLive Privacy Policy"));
    }

    @Test
    public void loginStoresSessionOrShowsErrorOrChangesExpiredPassword() throws Exception {
        // A valid sign-in stores a session carrying this user's server id, 101.
        logIn("inspector@insurer.example", "Inspect0r!");
        Activity main = follow();
        assertTrue(main instanceof LvgMainActivity);
        assertEquals(Integer.valueOf(101), SessionPrefs.getSession().getId());

        // Cleared so the failed attempt below can be shown to store nothing.
        SessionPrefs.clear();
        logIn("inspector@insurer.example", "wrong");
        // A wrong password keeps the user on the login screen with an error dialog and no session.
        TestServer.await(() -> dialogText().contains("Invalid email or password."));
        assertNull(SessionPrefs.getSession());

        // A user whose password has expired gets a dialog, and its OK button opens the
        // change-password screen.
        logIn("expired@insurer.example", "OldPassw0rd");
        TestServer.await(() -> dialogText().contains("Password expired"));
        pressOk();
        Activity change = follow();
        assertTrue(change instanceof LvgChangePasswordActivity);
        type(change, R.id.etNewPassword, "NewPassw0rd2");
        type(change, R.id.etConfirmPassword, "NewPassw0rd2");
        click(change, R.id.btnChangePassword);
        // Waits until both the new session and a shown dialog exist before the session's id is
        // read.
        TestServer.await(() -> SessionPrefs.getSession() != null && dialogText().length() > 0);
        // Changing the password also signs the user in: the session now carries this user's id,
        // 102.
        assertEquals(Integer.valueOf(102), SessionPrefs.getSession().getId());
        pressOk();
        assertTrue(follow() instanceof LvgMainActivity);

        // After the change the old password is refused.
        SessionPrefs.clear();
        logIn("expired@insurer.example", "OldPassw0rd");
        TestServer.await(() -> dialogText().contains("Invalid email or password."));
    }

    @Test
    @Config(application = App.class)
    public void genericBuildOpensTheAgreementThenTheLogin() throws Exception {
        // With App as the application, the generic splash opens the disclaimer, and accepting it
        // opens sign-in.
        show(LvgBaseSplashActivity.class, null);
        Activity agreement = follow();
        assertTrue(agreement instanceof LvgDisclaimerActivity);
        click(agreement, R.id.btnAccept);
        assertTrue(follow() instanceof LvgAuthActivity);
    }

    @Test
    public void sessionPastItsLifetimeReturnsToLogin() throws Exception {
        logIn("short@insurer.example", "Sh0rtSession"); // a seed user whose sessions last 0 s
        Activity claims = follow();
        assertTrue(claims instanceof LvgMainActivity);
        // The claims screen's alert: the login screen may show the same one before it opens claims.
        TestServer.await(() -> shownAlert(claims, "Your session has expired.") != null);
        // Presses OK on this screen's alert, which returns to login and removes the stored
        // session.
        shownAlert(claims, "Your session has expired.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(follow() instanceof LvgAuthActivity);
        assertNull(SessionPrefs.getSession());
    }

    @Test
    public void rejectedApiVersionShowsTheUpdateDialogOnTheNextResume() throws Exception {
        JsonObject seed;
        // Loads the server's default seed from its resources, so that only the list of accepted
        // API versions differs.
        try (Reader in = new InputStreamReader(ApiServer.class.getResourceAsStream("/apiserver/seed.json"))) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Replaces the accepted API versions, so the server refuses the app's requests as no
        // longer supported.
        seed.add("api_versions", JsonParser.parseString("[\"v1\"]"));
        // The edited seed goes to a temporary file, whose path the seed system property hands to
        // TestServer.start.
        File file = File.createTempFile("seed", ".json");
        Files.writeString(file.toPath(), seed.toString());
        System.setProperty("seed", file.getPath());
        // The property is cleared in finally, so later starts, including the next test's setUp,
        // use the default seed even if this start throws.
        try {
            TestServer.start();
        } finally {
            System.clearProperty("seed");
        }
        logIn("inspector@insurer.example", "Inspect0r!");
        // The first refusal shows its dialog during login.
        TestServer.await(() -> dialogText().contains("no longer supported"));
        pressOk();
        // Pausing and resuming the top screen triggers the check again, which now shows the update
        // dialog.
        top.pause().resume();
        TestServer.await(() -> dialogText().startsWith("Update required"));
    }

    @Test
    public void claimsListShowsAClaimCreatedMeanwhileOnComingBack() throws Exception {
        // Signs in through TestServer instead of the login screen.
        TestServer.logIn();
        Activity main = show(LvgMainActivity.class, null);
        TestServer.await(() -> texts(main, R.id.tvCustomer).contains("Maria Lopez"));
        // The list is stopped while a claim is created elsewhere, so only coming back can bring
        // the new claim in.
        top.pause().stop();
        // TestServer.answer looks up the reply by this request object.
        NetMetaData create = new NetMetaData(11, "another-screen");
        LvgBaseApplication.getApp(app).getNet().createTicket(create, "Flood - Fiat 500", null, null, null, "Rita Flood",
                null, null, null, null, null, null, new HashMap<>());
        // Waits for the create call's answer, so the claim exists on the server before the list
        // comes back.
        TestServer.await(() -> TestServer.answer(create) != null);
        // Restarting and resuming the screen makes the list fetch again and show the new customer.
        top.restart().resume();
        TestServer.await(() -> texts(main, R.id.tvCustomer).contains("Rita Flood"));

        // The claims list view holds its RecyclerView as its first child.
        RecyclerView list = (RecyclerView) ((ViewGroup) main.findViewById(R.id.claims_list)).getChildAt(0);
        LvgTicketAdapter adapter = (LvgTicketAdapter) list.getAdapter();
        // Replaces the rows with one ticket parsed from JSON that has an id and custom fields but
        // no customer.
        adapter.replace(List.of(BaseModel.getGson().fromJson("{\"id\":1,\"custom_fields\":{\"company_name\":\"\"}}", Ticket.class)));
        // Creates and binds a row by hand, without layout, to read one ticket's company text.
        LvgTicketAdapter.ItemViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0); // no company name and no customer: no company shown
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.tvCompanyName)).getText().toString());
    }

    @Test
    public void searchFindsTicketByText() throws Exception {
        TestServer.logIn();
        Activity main = show(LvgMainActivity.class, null);
        // Waits for the claims to load before opening search from the menu.
        TestServer.await(() -> !texts(main, R.id.make_model_registration).isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_search);
        Activity search = follow();
        type(search, R.id.etSearch, "corolla");
        click(search, R.id.btnSearch);
        click(search, R.id.btnSearch); // twice before the answer: one spinner, gone with it
        TestServer.await(() -> !texts(search, R.id.make_model_registration).isEmpty());
        // Only one ticket matches the search word.
        assertEquals(List.of("Toyota Corolla XY21 ZZT"), texts(search, R.id.make_model_registration));
        // Although search was pressed twice, no spinner dialog is still showing once the answer
        // has arrived.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof SpinnerDialog && dialog.isShowing()));
    }

    @Test
    public void assignedClaimsAreKeptAndTheirGeofenceNotifiesOnArrival() throws Exception {
        TestServer.logIn();
        // The fetch runs synchronously, so the local store can be checked straight away.
        showClaimsFetchingAtOnce();
        // Only the claim still assigned to this inspector is stored on the device.
        assertNotNull(Claims.getClaimById(1002));
        assertNull(Claims.getClaimById(1003)); // its assignment expired
        assertNull(Claims.getClaimById(1004)); // assigned to another inspector

        LvgLocationManager.getInstance().onLocationChanged(fix(51.4546, -2.5880)); // 15 m from claim 1002
        // A single arrival near a single stored claim posts exactly one notification.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("You are at claim 1002.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        TestServer.start().stop(); // out of reach: the failure is alerted, and not also logged as a fatal error
        // Fetches again while the server is stopped, so the fetch fails.
        showClaimsFetchingAtOnce();
        // Runs the work queued on the main thread, so the alert and any logging happen before the
        // log check.
        shadowOf(Looper.getMainLooper()).idle();
        // The failure must not be logged as a fatal error under the LvgError tag.
        assertTrue(ShadowLog.getLogsForTag("LvgError").stream().noneMatch(log -> "Fatal error.".equals(log.msg)));
    }

    @Test
    public void inspectorIsAvailableForTheTypedTimeUntilStopped() throws Exception {
        // A Users row marked as the current login with the id TestServer signed in, so the screen
        // finds the inspector on the device.
        Users user = new Users();
        user.setUserId(TestServer.logIn().getId());
        user.setCurrentLogin(true);
        user.save();
        LvgLocationManager.getInstance().onLocationChanged(fix(48.8566, 2.3522));
        Activity select = show(LvgSelectClaimsActivity.class, null);
        // Before anything is typed, the inspector is not available.
        assertEquals(List.of("You are not available for new claims."), texts(select, R.id.tvAvailability));

        // 2 hours and 30 minutes. The countdown may already have ticked a second before the poll,
        // so the pattern accepts 02:30:00 or 02:29 with any seconds.
        type(select, R.id.etAvailableHours, "2");
        type(select, R.id.etAvailableMinutes, "30");
        click(select, R.id.btnAvailability);
        TestServer.await(() -> texts(select, R.id.tvAvailability).get(0).matches("Available: 02:(30:00|29:\\d\\d) left"));
        // While the inspector is available the same button reads Stop, and clicking it again ends
        // availability.
        assertEquals(List.of("Stop"), texts(select, R.id.btnAvailability));
        click(select, R.id.btnAvailability);
        TestServer.await(() -> texts(select, R.id.tvAvailability).equals(List.of("You are not available for new claims.")));

        // Zero hours and blank minutes make a zero period: a toast refuses it and the state stays
        // unavailable.
        type(select, R.id.etAvailableHours, "0");
        type(select, R.id.etAvailableMinutes, "");
        click(select, R.id.btnAvailability);
        assertEquals("Can't set zero time period", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("You are not available for new claims."), texts(select, R.id.tvAvailability));
    }

    /**
     * Opens the login screen, fills both fields and presses login; callers then follow the next
     * screen or wait on a dialog.
     */
    private Activity logIn(String email, String password) {
        Activity auth = show(LvgAuthActivity.class, null);
        type(auth, R.id.etEmail, email);
        type(auth, R.id.etPassword, password);
        click(auth, R.id.btnLogin);
        return auth;
    }

    /** The claims screen, with its fetch of the claims assigned to me done at once. */
    private void showClaimsFetchingAtOnce() {
        // Every task on the Rx io scheduler runs on the calling thread, so the fetch started
        // during setup finishes before show returns.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        try {
            show(LvgMainActivity.class, null);
        } finally {
            // Reset in finally, so later Rx work in the test uses the normal schedulers even if
            // show throws.
            RxJavaPlugins.reset();
        }
    }

    /** The next screen opened (waiting for it), shown over the current one, which stops. */
    @SuppressWarnings("unchecked")
    private Activity follow() throws Exception {
        // peek only looks; getNextStartedActivity then removes the intent, so the next follow
        // waits for the screen after it.
        TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Builds the class named in the intent's component and passes the intent on, so the screen
        // receives its extras.
        return show((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /**
     * Stops the current top screen unless it is finishing, so only the new one is resumed, as when
     * one activity opens over another. setup then creates, starts and resumes the new screen.
     */
    private <T extends Activity> T show(Class<T> type, Intent intent) {
        if (top != null && !top.get().isFinishing()) {
            top.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        top = controller;
        return controller.get();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view or its nearest clickable parent, as a finger would. */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Climbs to the first clickable ancestor, as when a label sits inside a clickable row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * A fix from the GPS provider at the given coordinates, with no accuracy or time set.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Presses OK on the most recent dialog, which must be an AlertDialog.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The screen's shown alert whose texts hold the words, or null. */
    private static AlertDialog shownAlert(Activity owner, String words) {
        // Searches every dialog shown during the test, not only the latest one, and matches the
        // owner so an identical alert from another screen is not picked. The texts are joined with
        // "|" before the search.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && dialog.getOwnerActivity() == owner
                && String.join("|", texts(dialog.getWindow().getDecorView(), 0)).contains(words)).findFirst().orElse(null);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when no dialog is showing, so callers that wait on contains or startsWith keep
        // polling instead of failing on null.
        return dialog != null && dialog.isShowing() ? String.join("|", texts(dialog.getWindow().getDecorView(), 0)) : "";
    }

    private static List<String> texts(Activity activity, int id) {
        return texts(activity.getWindow().getDecorView(), id);
    }

    /** The trimmed texts of the shown views with that id (every text view for 0). */
    private static List<String> texts(View view, int id) {
        // A view that is not VISIBLE adds nothing for itself or its children, so text on hidden
        // pages and gone buttons is never counted.
        List<String> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Id 0 matches every TextView, including buttons and edit texts as subclasses. For a
        // dialog with a title and a message it gives both, in layout order.
        if (view instanceof TextView && (id == 0 || view.getId() == id)) {
            found.add(((TextView) view).getText().toString().trim());
        }
        // The loop condition also tests for ViewGroup, so leaf views run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }
}
