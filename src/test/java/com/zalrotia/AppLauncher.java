/*
 * Drives the app inside Robolectric from the command line and prints what a user would see as it
 * goes. main passes the steps to Session through a system property and runs Session with JUnit
 * under Runner, which puts in the Application named by -Dapp. Session.launch starts the
 * replacement server, grants permissions, starts providers and opens the first screen. It then
 * alternates act, which carries out one user step, with settle, which runs the looper until three
 * quiet rounds pass, follows screens, services, permission requests and jobs, and then prints. The
 * screen stack, the pending outside request and the result bookkeeping are fields shared by open,
 * settle, act and answerOutside; a pending outside request must be answered by a result step
 * before any other step runs.
 */
package com.zalrotia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.math.Vector3;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.common.Injection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apiserver.ApiServer;
import restmodule.net.RestManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do, with Robolectric as the Android host: the replacement server in
 * this process, then the manifest's launcher activity (or, with -Dlink=url, the activity that the
 * link's VIEW intent resolves to). It follows the screens the app opens, prints each one
 * (activity, visible texts), the notifications and toasts it shows and what the server stored, and saves a
 * screenshot under target/launch/. It plays Android's part too: scheduled jobs run as time passes,
 * started services are created and started, runtime permissions are granted but those of
 * -Ddeny=p1,p2, and the device has a back camera whose picture is -Dcamera=file. The steps are a
 * user's hands, applied in order and separated by ";":
 * {@code type:<id name>=<text>}, {@code click:<id name or visible text, list row or link>},
 * {@code back}, {@code wait:<s>}, {@code away:<s>}, {@code slide:<id name>}, {@code pull:<id name>},
 * {@code result:ok|ok=<file>|cancel} (for an app outside this one), {@code location:<lat>,<lng>},
 * {@code move:<x>,<y>,<z>} (metres) and {@code server:<action>=<ticket id>} (the insurer's portal).
 *
 *   mvn -q test-compile exec:exec@start -Dsteps="click:tvButtonNext;click:tvButonDone"
 *
 * (Not a test: the name matches none of Surefire's patterns.)
 */
public final class AppLauncher {

    /**
     * The span of Android time that pass idles in one go, between short real sleeps.
     */
    private static final long SLICE_MS = 100;

    /**
     * Steps arrive as arguments and are joined with spaces, so a step list that the shell split at
     * spaces is whole again before launch splits it at ";". The exit status is 0 only when
     * Session's single test passed, and each failure's stack trace goes to stderr first.
     */
    public static void main(String[] args) {
        // A system property: Robolectric loads the test class again in its own class loader.
        System.setProperty("launch.steps", String.join(" ", args));
        // JUnitCore reads Session's @RunWith and builds Runner, which loads Session again in
        // Robolectric's sandbox class loader.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric with the Application that -Dapp names instead of the manifest's.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test, defaultInjector().bind(GlobalConfigProvider.class, Runner::config).build());
        }

        @SuppressWarnings("unchecked")
        private static Config config() {
            // With no -Dapp the property reads as empty and Config.DEFAULT_APPLICATION keeps the
            // manifest's Application; otherwise the class is looked up by its full name, and the
            // cast to an Application subclass is unchecked.
            String app = System.getProperty("app", "");
            try {
                return new Config.Builder().setApplication(app.isEmpty() ? Config.DEFAULT_APPLICATION
                        : (Class<? extends Application>) Class.forName(app))
                        // camera2's classes too, so that their System.currentTimeMillis() (the capture
                        // screen's idle timeout) is Android's clock, which away: moves. (Instrumented, the
                        // SDK's @OnLifecycleEvent observers would be called twice.)
                        .setInstrumentedPackages("camera2").build();
            } catch (ClassNotFoundException e) {
                // A mistyped -Dapp ends the run here, with the name in the message, before any
                // screen starts.
                throw new IllegalArgumentException("no Application class " + app, e);
            }
        }
    }

    /**
     * Native graphics make View.draw fill real pixels, which print's screenshots and settle's
     * frames need; the DeviceCamera shadows replace the camera classes' behaviour for the whole
     * run.
     */
    @RunWith(Runner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {DeviceCamera.ShadowSession.class, DeviceCamera.ShadowReader.class, DeviceCamera.ShadowTexture.class,
            DeviceCamera.ShadowRecorder.class})
    public static class Session {

        // The task's back stack, with the top screen at the head: push and peek work on the head,
        // and the iteration in settle runs from top to bottom.
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        // Keyed by service class name, so a second start of a running service reuses its
        // controller and only calls onStartCommand again.
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // When each scheduled job is next due, in elapsed-realtime milliseconds; it is keyed by
        // object identity, so only the same JobInfo instance keeps its entry.
        private final Map<JobInfo, Long> jobsDue = new IdentityHashMap<>();
        // Permission requests already answered, by identity, because the shadow keeps returning
        // the last request until the activity makes a new one.
        private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
        // Activities printed at least once; a later print of one of them is marked "(again)".
        private final Set<Activity> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        /** A screen started for a result: the screen that asked and the intent; and the results due. */
        private final Map<Activity, Object[]> resultTo = new IdentityHashMap<>();
        // Results waiting for their screen to come back to the top: each entry holds the asking
        // activity, the intent it started, the result code and the result intent.
        private final List<Object[]> results = new ArrayList<>();
        /** The portal's OpenTok sessions of the calls it placed, by ticket. */
        private final Map<Integer, com.opentok.android.Session> parties = new HashMap<>();
        // The notification lines as they stood after the last step, so only new ones print after
        // the next.
        private Set<String> notifications = new HashSet<>();
        private Set<String> denied = new HashSet<>();
        private Application app;
        private ApiServer server;
        // The activity printed last; settle prints a screen before leaving it only when it is not
        // this one.
        private Activity printed;
        // One bitmap, reused for drawing frames for as long as its size matches the decor view.
        private Bitmap frame;
        /** Each screen's texts when it was last printed. */
        private final Map<Activity, String> dumps = new IdentityHashMap<>();
        // The screen that open pushed during the current settle, or null.
        private Activity opened;
        // Counts screenshots, giving each file a two-digit prefix in the order they were taken.
        private int shot;
        // Start ids passed to onStartCommand; one counter is shared by all services and an id is
        // never reused.
        private int startId;
        // Toasts seen so far, compared with the shadow's total count to tell whether a new one
        // appeared.
        private int toasts;
        /** The request to an app outside this one that the next step answers, and whether it hid the screen. */
        private Intent outside;
        // True when the app's screen was stopped as well as paused under the outside request, so
        // answerOutside must restart it before delivering the result.
        private boolean outsideStopped;

        @Test
        public void launch() throws Exception {
            server = ApiServer.start(0);
            // Set before the first screen opens, so the app's first requests can already reach the
            // replacement server's address.
            System.setProperty(RestManager.SERVER_URL_SETTING, server.url());
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.regionsOverrideFile());
            System.out.println("Replacement server: " + server.url());
            app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            // -Ddeny names permissions by their full names, separated by commas; they are left out
            // of the grant made up front and refused again each time the app asks for them
            // (answerPermissions).
            denied = new HashSet<>(Arrays.asList(System.getProperty("deny", "").split(",")));
            // Every permission listed by Injection.injectPermissions is granted before launch, as
            // if the user had allowed it earlier, except the denied ones.
            List<String> granted = new ArrayList<>(Arrays.asList(Injection.injectPermissions()));
            granted.removeAll(denied);
            shadowOf(app).grantPermissions(granted.toArray(new String[0]));
            String camera = System.getProperty("camera", "");
            // Without -Dcamera the camera is installed with no picture file (null).
            DeviceCamera.install(camera.isEmpty() ? null : new File(camera));
            // Providers are created before the first activity, following Android's order, since an
            // activity may query them in onCreate.
            startProviders(app);
            // Android's clock, which the app's wall clock follows, starts at the real time of day.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - SystemClock.uptimeMillis()));

            // The launcher icon; another Application (-Dapp) starts from the splash of its configuration.
            String link = System.getProperty("link", "");
            // A -Dlink comes first: it becomes a browsable VIEW intent that open resolves, so it
            // reaches the activity whose filter matches or is reported as outside when no activity
            // of this app matches. Without a link, the launcher intent is used for the manifest's
            // Application, and the configured splash class when -Dapp names another Application.
            open(!link.isEmpty() ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                    : System.getProperty("app", "").isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent(app, CommonSingleton.getInstance().getLvgConf().getSplashActivityClass()));
            // Settling after the first open lets the first screen's own moves, such as a splash
            // going on to the next screen, happen before any step.
            settle();
            String steps = System.getProperty("launch.steps", "").trim();
            // An empty steps property means no steps, not one empty step. Each step is trimmed,
            // echoed after "> " and settled before the next, so a step always acts on the screen
            // the previous one left.
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                System.out.println("> " + step.trim());
                act(step.trim());
                settle();
            }
            server.stop();
        }

        /**
         * Android starts the manifest's providers before the app; Robolectric does not.
         */
        @SuppressWarnings("unchecked")
        private static void startProviders(Application app) throws Exception {
            // GET_PROVIDERS fills in providers; the field is null when the manifest declares none,
            // which the loop below treats as an empty array.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                // Each provider is built from its class name and created with its ProviderInfo,
                // which runs its onCreate.
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        }

        /**
         * Opens the screen of this app that the intent names or resolves to, over the current one
         * (or as the root of a new task with FLAG_ACTIVITY_CLEAR_TASK). An activity of another app
         * is not opened: it is printed, and the next step answers it.
         */
        @SuppressWarnings("unchecked")
        private void open(Intent intent) throws Exception {
            // The app starts this system intent to request permissions; settle answers it from the
            // activity's recorded request instead, so no screen is pushed.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                return; // the system's permission dialog: answered by answerPermissions
            }
            // An explicit component needs no resolving; otherwise the package manager picks the
            // activity whose filters match, or gives null when none does.
            ResolveInfo resolved = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
            String target = intent.getComponent() != null ? intent.getComponent().getPackageName()
                    : resolved == null ? null : resolved.activityInfo.packageName;
            // An intent for another package and an intent that nothing resolves to (target null)
            // both count as outside, because the comparison is made against the app's own package
            // name.
            if (!app.getPackageName().equals(target)) {
                System.out.println("== outside: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
                        + " " + (intent.getType() != null ? intent.getType() : intent.getDataString()));
                // A chooser wraps the real request in EXTRA_INTENT; its action, type, text and
                // stream are printed, so a share shows what would be shared.
                Intent shared = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
                if (shared != null) { // what the chooser would hand to the app picked
                    System.out.println("  chooser of: " + shared.getAction() + " " + shared.getType()
                            + (shared.hasExtra(Intent.EXTRA_TEXT) ? " text \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                            + (shared.hasExtra(Intent.EXTRA_STREAM) ? " file " + shared.getParcelableExtra(Intent.EXTRA_STREAM) : ""));
                }
                outside = intent;
                // The system's own screens (the screen-capture consent) are dialogs over the app: it is only paused.
                outsideStopped = !"com.android.systemui".equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName());
                screens.peek().pause();
                if (outsideStopped) {
                    screens.peek().stop();
                }
                return;
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolved.activityInfo.name;
            // FLAG_ACTIVITY_CLEAR_TASK empties the stack before the new screen is created, so the
            // new screen becomes the task root.
            boolean newTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            // With FLAG_ACTIVITY_REORDER_TO_FRONT the topmost screen of the same class is reused,
            // so its state survives and no second instance is built.
            ActivityController<? extends Activity> running = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0 ? null
                    : screens.stream().filter(screen -> screen.get().getClass().getName().equals(name)).findFirst().orElse(null);
            if (!screens.isEmpty()) {
                // The screen being left is paused and stopped before the next one is created, as
                // in normal forward navigation.
                screens.peek().pause().stop();
            }
            if (running != null) { // brought to the front as it is
                screens.remove(running);
                // Moved to the head and taken through onRestart, onStart and onResume, with no new
                // onCreate and no print.
                screens.push(running.restart().resume());
                return;
            }
            // Cleared screens are destroyed from the top down.
            while (newTask && !screens.isEmpty()) {
                screens.pop().destroy();
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent);
            // Only a screen that starts on an empty stack reports itself as task root, so the
            // app's isTaskRoot checks agree with the stack kept here.
            shadowOf(screen.get()).setIsTaskRoot(screens.isEmpty());
            // setup takes the activity through create, start, post-create, resume and visible, so
            // it is laid out when print takes the screenshot.
            screens.push(screen.setup());
            print(screen.get());
            // Recorded so that settle can skip reprinting a screen that was printed as it opened
            // and has not changed since.
            opened = screen.get();
        }

        /**
         * Lets the answers of the server arrive and follows the screens opened and closed, the
         * services started and stopped and the permissions asked until nothing changes for a while,
         * then prints the screen on top (and each screen it passed), the new notifications and what
         * the server stored.
         */
        private void settle() throws Exception {
            // Cleared at the start, so that only a screen opened during this settle is compared at
            // the end.
            opened = null;
            // Keyed by activity identity, so a screen that comes back to the top adds to its
            // earlier set.
            Map<Activity, Set<String>> glimpsed = new IdentityHashMap<>(); // each top screen's texts as the step went
            // A round is quiet when nothing happens in it. Three quiet rounds in a row, about 600
            // ms of Android time and as much real time, end the loop; an opened or closed screen,
            // a service change or an answered permission request starts the count again. A pending
            // outside request ends the loop at once, because the next step has to answer it.
            for (int quiet = 0; quiet < 3 && outside == null; ) {
                // Android's clock goes on as the user looks (frames, animations); jobs wait for wait: and away:.
                for (int i = 0; i < 10; i++) {
                    // Each tick moves Android's clock by 20 ms and then sleeps 20 ms of real time,
                    // so work on other threads, such as server answers, can post back before the
                    // next tick runs it.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    Thread.sleep(20);
                    if (!screens.isEmpty()) {
                        // Drawing on every tick lets scrolls and animations advance as they would
                        // on a screen that is shown.
                        frame(screens.peek().get().getWindow().getDecorView());
                        // Every line seen on the top screen is kept, so texts that appear and
                        // vanish within the step can be picked out later.
                        glimpsed.computeIfAbsent(screens.peek().get(), top -> new LinkedHashSet<>()).addAll(lines(dump(screens.peek().get())));
                    }
                }
                quiet++;
                // Each started activity resets quiet to zero; the loop also stops as soon as one
                // of them turns out to be outside.
                for (Intent next; outside == null && (next = shadowOf(app).getNextStartedActivity()) != null; quiet = 0) {
                    Activity from = screens.peek().get();
                    // The screen being left is printed first when its last print is older, so its
                    // state just before it was left is on record.
                    if (printed != from) {
                        print(from);
                    }
                    open(next);
                    // Started for a result: it goes back to the screen that asked once this one finishes.
                    ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
                    // A request code of zero or more marks startActivityForResult, and the top
                    // must have changed, so an outside request, which pushes nothing, is left to
                    // answerOutside. The new top is mapped to the asking screen and its intent, to
                    // be answered when the new top finishes.
                    if (asked != null && asked.requestCode >= 0 && screens.peek().get() != from) {
                        resultTo.put(screens.peek().get(), new Object[]{from, next});
                    }
                }
                // A finishing screen leaves the stack wherever it is; the one below a closed top comes back.
                boolean topClosed = false;
                // Any screen may finish, not only the top; removing through the iterator keeps the
                // deque consistent while it is being walked.
                for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); outside == null && it.hasNext(); ) {
                    ActivityController<? extends Activity> screen = it.next();
                    if (screen.get().isFinishing()) {
                        // The result of a screen started for one is captured before destroy: its
                        // code and intent are queued for the screen that asked.
                        Object[] asked = resultTo.remove(screen.get());
                        if (asked != null) {
                            results.add(new Object[]{asked[0], asked[1], shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent()});
                        }
                        // Only the top screen was resumed, so only it needs pausing and stopping
                        // before destroy; a screen lower down was already stopped.
                        if (screen == screens.peek()) {
                            screen.pause().stop();
                            topClosed = true;
                        }
                        it.remove();
                        screen.destroy();
                        quiet = 0;
                    }
                }
                // The new top receives its queued results after onRestart and onStart and before
                // onResume, the order Android uses.
                if (topClosed && !screens.isEmpty()) {
                    screens.peek().restart();
                    for (Object[] result : results) {
                        if (result[0] == screens.peek().get()) {
                            shadowOf((Activity) result[0]).receiveResult((Intent) result[1], (int) result[2], (Intent) result[3]);
                        }
                    }
                    results.clear();
                    screens.peek().resume();
                }
                if (screens.isEmpty()) {
                    // With the last screen closed there is nothing left to print, so this step's
                    // notifications, toasts and server log are not printed either.
                    System.out.println("(the app closed its last screen)");
                    return;
                }
                // The non-short-circuit | runs both checks in every round, so services are
                // processed even in a round where a permission request was answered, and the other
                // way round.
                if (services() | answerPermissions(screens.peek().get())) {
                    quiet = 0;
                }
            }
            // Texts that showed during the step, not at the screen's last print, on views gone at its end (a message shown while a photo is saved).
            Set<String> moment = outside == null ? glimpsed.getOrDefault(screens.peek().get(), new LinkedHashSet<>()) : new LinkedHashSet<>();
            // Lines already in the screen's last print are not momentary, whatever the screen
            // shows now.
            moment.removeAll(lines(dumps.getOrDefault(screens.peek().get(), "")));
            // A screen opened in this step was printed as it first showed: again only if its texts changed.
            if (outside == null && !(opened == screens.peek().get() && printed == opened && dump(printed).equals(dumps.get(printed)))) {
                print(screens.peek().get());
            }
            Set<String> end = lines(dump(screens.peek().get()));
            // Only views gone by then: a timer's or a button's earlier texts are left out.
            moment.removeIf(line -> end.stream().anyMatch(last -> last.equals(line)
                    || line.contains("\" #") && last.endsWith(line.substring(line.lastIndexOf("\" #")))));
            moment.forEach(line -> System.out.println("  for a moment: " + line.trim()));
            // Every notification still posted becomes a "title" "text" line; only lines that were
            // absent after the last step print. The set is replaced each time, so a notification
            // that is cancelled and posted again prints again.
            Notification[] posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().toArray(new Notification[0]);
            Set<String> now = new LinkedHashSet<>();
            for (Notification notification : posted) {
                now.add("\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE, "") + "\" \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT, "") + "\"");
            }
            now.stream().filter(line -> !notifications.contains(line)).forEach(line -> System.out.println("  notification: " + line));
            notifications = now;
            // When several toasts were shown in one step only the latest text prints, though the
            // count moves past all of them.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
            // The lines that takeLog hands back print under the step that produced them.
            server.takeLog().forEach(line -> System.out.println("  server: " + line));
            // With run false, jobs scheduled during this step only get their due time from the
            // current clock; they run in a later wait: or away:.
            jobs(false);
        }

        /**
         * Draws the screen's frame, as the device does while it shows: scrolls in flight (a pager
         * turning to the tab tapped) move on as they are drawn.
         */
        private void frame(View root) {
            // A root that is not yet laid out has zero size and is not drawn.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                // A new bitmap is made only when the window's size changes.
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }

        /**
         * Creates and starts the services the app started, and destroys those it stopped; true
         * when there were any.
         */
        @SuppressWarnings("unchecked")
        private boolean services() throws ClassNotFoundException {
            boolean any = false;
            // The loop's update sets any after each intent, so a single start or stop makes the
            // result true.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // Built from the first start's intent and created once; later starts reuse it.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                // withIntent gives onStartCommand the intent of this start; flags are 0 and the id
                // is the next value of the shared counter.
                service.withIntent(intent).startCommand(0, ++startId);
                System.out.println("  service started: " + intent.getComponent().getShortClassName());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; any = true) {
                // A stop for a service that was not started here has no controller and is skipped.
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                    System.out.println("  service stopped: " + intent.getComponent().getShortClassName());
                }
            }
            return any;
        }

        /**
         * The user's answer to the screen's newest permission request: refused for those of
         * -Ddeny, granted for the rest. True when there was a request to answer.
         */
        private boolean answerPermissions(Activity activity) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // add returns false for a request already answered, which the shadow keeps returning
            // until the activity asks again.
            if (request == null || !answered.add(request)) {
                return false;
            }
            String[] asked = request.requestedPermissions;
            int[] results = new int[asked.length];
            StringBuilder line = new StringBuilder("  permissions asked:");
            for (int i = 0; i < asked.length; i++) {
                boolean refused = denied.contains(asked[i]);
                results[i] = refused ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
                if (!refused) {
                    // Each granted permission is also granted on the app, so later
                    // checkSelfPermission calls see it.
                    shadowOf(app).grantPermissions(asked[i]);
                }
                // Names are printed short: android.permission.CAMERA appears as CAMERA granted.
                line.append(' ').append(asked[i].replace("android.permission.", "")).append(refused ? " refused" : " granted");
            }
            System.out.println(line);
            // The activity's callback is called directly, with one result for each asked
            // permission, in the same order.
            activity.onRequestPermissionsResult(request.requestCode, asked, results);
            return true;
        }

        /**
         * That much time passes on Android's clock, in slices: delayed posts and frames run. Then
         * the jobs that the JobScheduler would have run by then run.
         */
        private void pass(long ms) throws Exception {
            // The last slice is shortened to fit: pass(250) idles for 100, 100 and then 50 ms.
            for (long done = 0; done < ms; done += SLICE_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(SLICE_MS, ms - done)));
                // A millisecond of real sleep per slice lets other threads post their work in
                // between.
                Thread.sleep(1);
            }
            // Jobs are checked once, at the end, against the clock as it stands after the whole
            // span.
            jobs(true);
        }

        /**
         * The JobScheduler's part: a job runs once its start time has come (at once for one with
         * no delay), a periodic one each time its period has passed since it was scheduled. Jobs
         * are seen as scheduled after each step; with run false they are only noted.
         */
        private void jobs(boolean run) throws Exception {
            JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Elapsed realtime is the clock that idleFor and advanceBy move.
            long now = SystemClock.elapsedRealtime();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // A job seen for the first time is due one period after now when periodic,
                // otherwise its minimum latency after now (at once for 0), whether it is first
                // seen in settle or in pass.
                long due = jobsDue.computeIfAbsent(job, j -> now + (j.isPeriodic() ? j.getIntervalMillis() : j.getMinLatencyMillis()));
                // Example: a job with period 900000 ms is noted at T; a pass that reaches
                // T+1900000 runs it for T+900000 and T+1800000 and leaves it due at T+2700000. A
                // one-off job runs once, is cancelled and leaves the loop.
                for (; run && now >= due; due += job.getIntervalMillis()) {
                    if (!job.isPeriodic()) {
                        // Cancelled first, so the scheduler no longer lists it when the next step
                        // looks.
                        scheduler.cancel(job.getId());
                    }
                    String name = job.getService().getClassName();
                    System.out.println("  job: " + name.substring(name.lastIndexOf('.') + 1) + " " + job.getId());
                    @SuppressWarnings("unchecked")
                    Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(name);
                    // A fresh service is built and created for every run, and onStartJob is called
                    // directly with the job's id and extras; its return value is not used.
                    Robolectric.buildService(type).create().get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                            job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null));
                    if (!job.isPeriodic()) {
                        break;
                    }
                }
                // Stored back, so the next check starts from the advanced due time.
                jobsDue.put(job, due);
            }
        }

        /**
         * The screen's activity and title (marked "again" for a screen already shown before, not a
         * new one), its shown texts with their id names, its dialog, and a screenshot.
         */
        private void print(Activity activity) throws Exception {
            // printed and dumps are updated first, so settle's checks compare against this print.
            printed = activity;
            String texts = dump(activity);
            dumps.put(activity, texts);
            // shown.add is false for an activity already printed, which adds "(again)".
            System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"" + (shown.add(activity) ? "" : " (again)"));
            System.out.print(texts);
            View root = activity.getWindow().getDecorView();
            // Example: the third shot, of an activity named MainActivity, is saved as
            // target/launch/03-MainActivity.png; the counter runs across the whole run, so the
            // files sort in the order they were taken.
            File png = new File("target/launch/" + String.format("%02d", ++shot) + "-" + activity.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            // Width and height are at least 1, because a bitmap cannot have zero size and a screen
            // not yet laid out measures 0.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getPath());
        }

        /** The screen's shown texts with their id names, and its dialog's. */
        private static String dump(Activity activity) {
            StringBuilder lines = new StringBuilder();
            texts(activity.getWindow().getDecorView(), "  ", lines);
            // Only the latest dialog is added, and only while it is showing, one level deeper
            // under a "dialog:" line.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                lines.append("  dialog:\n");
                texts(dialog.getWindow().getDecorView(), "    ", lines);
            }
            return lines.toString();
        }

        private static Set<String> lines(String dump) {
            // Order and repeated lines are lost; callers only test membership.
            return new HashSet<>(Arrays.asList(dump.split("\n")));
        }

        /** The shown texts of the view and its children that lie on the screen (not a pager's next page). */
        private static void texts(View view, String indent, StringBuilder lines) {
            int[] at = new int[2];
            // Screen coordinates are checked against the display width, so on a 1080-pixel display
            // a pager's next page at x 1080, or a page ending at 0, is skipped together with all
            // its children.
            view.getLocationOnScreen(at);
            // A view that is not VISIBLE is skipped with its subtree; a zero-width view is kept
            // wherever it lies.
            if (view.getVisibility() != View.VISIBLE || view.getWidth() > 0
                    && (at[0] >= view.getResources().getDisplayMetrics().widthPixels || at[0] + view.getWidth() <= 0)) {
                return;
            }
            String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // Example line: "Next" #tvButtonNext, at the given indent.
                lines.append(indent).append('"').append(((TextView) view).getText()).append('"').append(id).append('\n');
            }
            if (view instanceof WebView) { // the document it loaded, as text
                ShadowWebView web = shadowOf((WebView) view);
                // A URL load prints the URL; otherwise the last loaded data is reduced to plain
                // text, and with neither the text is empty.
                String shown = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                        : web.getLastLoadDataWithBaseURL() != null ? plain(web.getLastLoadDataWithBaseURL().data) : "";
                lines.append(indent).append("web: \"").append(shown).append('"').append(id).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), indent, lines);
                }
            }
        }

        /** HTML's text: tags dropped, white space collapsed. */
        private static String plain(String html) {
            // Example: "<p>Hi\n <b>you</b></p>" becomes "Hi you".
            return html.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
        }

        private static String idName(View view) {
            try {
                // An id with no resource entry makes this throw Resources.NotFoundException, a
                // RuntimeException, and the number itself is used instead.
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return String.valueOf(view.getId());
            }
        }

        private void act(String step) throws Exception {
            // Every step acts on the screen that is on top when the step starts.
            ActivityController<? extends Activity> screen = screens.peek();
            Activity activity = screen.get();
            // Only the first colon splits, so the argument may contain more: "type:etMail=a:b"
            // gives kind type and argument "etMail=a:b".
            String[] parts = step.split(":", 2);
            // back takes no argument and is matched as the whole step.
            String kind = "back".equals(step) ? step : parts[0];
            String arg = parts.length < 2 ? "" : parts[1];
            // While an outside request waits, every step except result is refused, because the
            // app's screen is not in front.
            if (outside != null && !kind.equals("result")) {
                throw new IllegalArgumentException("an app outside this one is open; answer it with result:ok, result:ok=<file> or result:cancel");
            }
            switch (kind) {
                case "back":
                    // A dialog that is showing takes the back press before the screen does.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    } else {
                        activity.onBackPressed();
                    }
                    break;
                case "type":
                    // Only the first "=" separates the id from the text, and the view must be an
                    // EditText or the cast fails.
                    String[] target = arg.split("=", 2);
                    ((EditText) find(activity, target[0])).setText(target[1]);
                    break;
                case "click":
                    click(activity, arg);
                    break;
                case "wait":
                    // Seconds, fractions allowed: wait:1.5 passes 1500 ms.
                    pass(Math.round(Double.parseDouble(arg) * 1000));
                    break;
                case "away":
                    // The top screen stays stopped for the whole span and is then restarted and
                    // resumed, so the app's lifecycle callbacks run as when the user leaves and
                    // comes back.
                    screen.pause().stop();
                    System.out.println("  (home: " + activity.getClass().getSimpleName() + " paused and stopped)");
                    pass(Math.round(Double.parseDouble(arg) * 1000));
                    screen.restart().resume();
                    System.out.println("  (back to the app: " + activity.getClass().getSimpleName() + " restarted and resumed)");
                    break;
                case "slide":
                    View bar = find(activity, arg);
                    // Drags from the left inner edge to the right inner edge along the vertical
                    // middle of the view.
                    drag(bar, bar.getPaddingLeft(), bar.getHeight() / 2f, bar.getWidth() - bar.getPaddingRight(), bar.getHeight() / 2f);
                    break;
                case "pull":
                    View list = find(activity, arg);
                    // Drags straight down from 10 px below the top by 200 dp: at density 2 it goes
                    // from y 10 to 410.
                    drag(list, list.getWidth() / 2f, 10, list.getWidth() / 2f, 10 + 200 * activity.getResources().getDisplayMetrics().density);
                    break;
                case "result":
                    answerOutside(arg);
                    break;
                case "location":
                    String[] at = arg.split(",");
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(at[0].trim()));
                    fix.setLongitude(Double.parseDouble(at[1].trim()));
                    // A 5 m accuracy, with both the wall time and Android's elapsed time set to
                    // now, so code that checks how old a fix is sees a fresh one.
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                    break;
                case "move":
                    float[] by = new float[3];
                    String[] metres = arg.split(",");
                    for (int i = 0; i < 3; i++) {
                        by[i] = Float.parseFloat(metres[i].trim());
                    }
                    // The first AR view found in the window, searched depth first.
                    ArSceneView ar = ofType(activity.getWindow().getDecorView(), ArSceneView.class);
                    if (ar == null) {
                        throw new IllegalArgumentException("no AR view on " + activity.getClass().getSimpleName());
                    }
                    Camera phone = ar.getScene().getCamera();
                    Vector3 from = phone.getWorldPosition();
                    // The scene camera's world position moves by the given metres on each axis.
                    phone.setWorldPosition(new Vector3(from.x + by[0], from.y + by[1], from.z + by[2]));
                    break;
                case "server":
                    String[] command = arg.split("=", 2);
                    // "server:call=12" gives action call and ticket 12; the ticket must be an
                    // integer.
                    int ticket = Integer.parseInt(command[1].trim());
                    JsonObject call = server.portal(command[0], ticket);
                    // The portal's side of a call: it joins the call's session and leaves it on hang-up
                    // (a party not joined yet, such as a dialled phone, joins to leave).
                    if (call != null) {
                        // The ticket's party is taken out of the map on every action and put back
                        // only for call, so after any other action no party is kept for that
                        // ticket.
                        com.opentok.android.Session party = parties.remove(ticket);
                        if (party == null) {
                            // With no party yet, otherParty makes one and is told whether the
                            // action is hangup.
                            party = TestServer.otherParty(app, call, command[0].equals("hangup"));
                        } else if (command[0].equals("hangup")) {
                            party.disconnect();
                        }
                        if (command[0].equals("call")) {
                            parties.put(ticket, party);
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step
                            + "; use type:, click:, back, wait:, away:, slide:, pull:, result:, location:, move: or server:");
            }
        }

        /**
         * The outside app's answer to the screen that asked: ok (with the file's Uri) or cancel.
         * The screen comes back to the front, its result first.
         */
        private void answerOutside(String answer) {
            // A result step with no outside request pending stops the run.
            if (outside == null) {
                throw new IllegalArgumentException("no app outside this one is open");
            }
            // "ok" gives an empty data intent with RESULT_OK, "ok=path" adds that file as a file
            // Uri, and any other answer, such as cancel, gives RESULT_CANCELED with no data.
            Intent data = answer.startsWith("ok") ? new Intent() : null;
            if (answer.startsWith("ok=")) {
                data.setData(Uri.fromFile(new File(answer.substring(3))));
            }
            ActivityController<? extends Activity> screen = screens.peek();
            if (outsideStopped) {
                // Only a stopped screen needs onRestart and onStart; a screen that was only paused
                // goes straight to its result and onResume.
                screen.restart(); // onRestart and onStart
            }
            // The result arrives before onResume; the request intent tells the shadow which
            // request code the screen used.
            shadowOf(screen.get()).receiveResult(outside, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            // Cleared before resume, so settle's loop can run again.
            outside = null;
            screen.resume();
        }

        /**
         * A finger's drag on the view from one point to another (in its own coordinates), through
         * the window as a touch arrives.
         */
        private static void drag(View view, float fromX, float fromY, float toX, float toY) {
            int[] at = new int[2];
            // Window coordinates, because the events are dispatched to the root view.
            view.getLocationInWindow(at);
            View root = view.getRootView();
            // All events of the gesture share one down time.
            long down = SystemClock.uptimeMillis();
            // Twelve events: DOWN at the start point, ten MOVEs at 10% to 100% of the way, and UP
            // at the end point, stamped 16 ms apart.
            for (int i = 0; i <= 11; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                float part = Math.min(i, 10) / 10f;
                MotionEvent event = MotionEvent.obtain(down, down + i * 16L, action,
                        at[0] + fromX + (toX - fromX) * part, at[1] + fromY + (toY - fromY) * part, 0);
                root.dispatchTouchEvent(event);
                event.recycle();
            }
        }

        /**
         * A tap on the view of that id name or text on the top dialog or screen: a button, a row of
         * a list, or a link inside a text. Only a view that is shown can be tapped.
         */
        private void click(Activity activity, String name) {
            View view;
            try {
                // A name that matches no view may still be the words of a link in the WebView's
                // document.
                view = find(activity, name);
            } catch (IllegalArgumentException e) {
                if (!webLink(activity, name)) {
                    throw e;
                }
                return;
            }
            // Walks up from the found view; the first ancestor whose parent is an AdapterView is
            // the row, and the list's item click goes to that row's position.
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
                Spanned text = (Spanned) ((TextView) view).getText();
                // In a text holding several links, the one whose words equal the name is clicked;
                // when none match, the tap falls through to the view itself.
                for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    if (same(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)), name)) {
                        link.onClick(view);
                        return;
                    }
                }
            }
            // Tries the view or a clickable child that is shown; failing that, the nearest
            // clickable ancestor; and in the end the view itself, even when it is not clickable.
            View inside = clickableWithin(view);
            while (inside == null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            (inside != null ? inside : view).performClick();
        }

        /**
         * A tap on the link of those words in the document that the screen's WebView shows: the
         * WebView's client gets its href, which is loaded when the client does not take it. False
         * for no such link.
         */
        private static boolean webLink(Activity activity, String words) {
            WebView web = ofType(activity.getWindow().getDecorView(), WebView.class);
            // Only the last document given to loadDataWithBaseURL is searched, and only while the
            // WebView is shown; a page loaded by URL has no data here and so no links.
            ShadowWebView.LoadDataWithBaseURL page = web == null || !web.isShown() ? null : shadowOf(web).getLastLoadDataWithBaseURL();
            // Matches anchors with a double-quoted href; group 1 is the href and group 2 the inner
            // HTML, matched across lines and in any letter case.
            Matcher link = Pattern.compile("<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
                    .matcher(page == null ? "" : page.data);
            while (link.find()) {
                if (same(plain(link.group(2)), words)) {
                    // Without a client, or when the client does not take the URL, the WebView
                    // loads it itself.
                    if (shadowOf(web).getWebViewClient() == null || !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1))) {
                        web.loadUrl(link.group(1));
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * The view itself when it takes taps, else its shown descendant that does, the one drawn on
         * top first (the button of a menu); null for none.
         */
        private static View clickableWithin(View view) {
            if (view.isClickable() && view.isShown()) {
                return view;
            }
            // Last child first: later children draw over earlier ones, so the child on top is the
            // one tapped.
            for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
                View found = clickableWithin(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * A shown view of the top dialog or screen by id name, else by its text (a row of a list,
         * or a link's words, gives the row or the text that holds it).
         */
        private static View find(Activity activity, String name) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View hidden = null;
            // A dialog that is showing is searched before the screen, so its views take precedence
            // over the screen's.
            for (View root : Arrays.asList(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null,
                    activity.getWindow().getDecorView())) {
                if (root == null) {
                    continue;
                }
                // getIdentifier gives 0 when no id has that name, and then only texts are
                // searched; an id match is added before the text matches, so it is tried first.
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                List<View> found = new ArrayList<>();
                if (id != 0 && root.findViewById(id) != null) {
                    found.add(root.findViewById(id));
                }
                byText(root, name, found);
                for (View view : found) {
                    // The first shown match is returned; the first hidden one is remembered for
                    // the error message.
                    if (view.isShown()) {
                        return view;
                    }
                    hidden = hidden == null ? view : hidden;
                }
            }
            if (hidden != null) {
                // A name that exists only on hidden views gets its own message, naming that view,
                // so it can be told apart from a name found nowhere.
                throw new IllegalArgumentException("\"" + name + "\" is not shown on " + activity.getClass().getSimpleName()
                        + " (" + hidden.getClass().getSimpleName() + (hidden.getId() == View.NO_ID ? "" : " #" + idName(hidden)) + ")");
            }
            throw new IllegalArgumentException("no view with id or text \"" + name + "\" on " + activity.getClass().getSimpleName());
        }

        /**
         * Collects the texts that read so (trailing spaces aside) or hold a link of those words.
         */
        private static void byText(View view, String text, List<View> found) {
            if (view instanceof TextView) {
                CharSequence shown = ((TextView) view).getText();
                // A text also counts when a link span inside it has those words, so click can find
                // the text and then its link.
                boolean link = shown instanceof Spanned && Arrays.stream(((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class))
                        .anyMatch(span -> same(shown.subSequence(((Spanned) shown).getSpanStart(span), ((Spanned) shown).getSpanEnd(span)), text));
                if (same(shown, text) || link) {
                    found.add(view);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    byText(((ViewGroup) view).getChildAt(i), text, found);
                }
            }
        }

        private static boolean same(CharSequence shown, String text) {
            // Trailing white space is ignored on both sides, so "Next " equals "Next"; leading
            // spaces and letter case still count.
            return shown.toString().stripTrailing().equals(text.stripTrailing());
        }

        private static <T extends View> T ofType(View view, Class<T> type) {
            // Searches depth first, a parent before its children, and returns the first match.
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                T found = ofType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
