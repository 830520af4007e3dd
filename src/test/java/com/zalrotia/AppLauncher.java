package com.zalrotia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotia.sdk2.common.Injection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import apiserver.ApiServer;
import restmodule.net.RestManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do, with Robolectric as the Android host: the replacement server in
 * this process, then the manifest's launcher activity. It follows the screens the app opens,
 * prints each one (activity, visible texts) and saves a screenshot under target/launch/. The
 * steps are a user's hands, applied in order and separated by ";":
 * {@code type:<id name>=<text>}, {@code click:<id name or visible text>}, {@code back}.
 *
 *   mvn -q test-compile exec:exec@start -Dsteps="click:tvButtonNext;click:tvButonDone"
 *
 * (Not a test: the name matches none of Surefire's patterns.)
 */
public final class AppLauncher {

    public static void main(String[] args) {
        // A system property: Robolectric loads the test class again in its own class loader.
        System.setProperty("launch.steps", String.join(" ", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {

        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        private Activity printed;
        private int shot;

        @Test
        public void launch() throws Exception {
            ApiServer server = ApiServer.start(0);
            System.setProperty(RestManager.SERVER_URL_SETTING, server.url());
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.regionsOverrideFile());
            System.out.println("Replacement server: " + server.url());
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            shadowOf(app).grantPermissions(Injection.injectPermissions());
            startProviders(app);

            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle();
            String steps = System.getProperty("launch.steps", "").trim();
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
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        }

        @SuppressWarnings("unchecked")
        private void open(Intent intent) throws ClassNotFoundException {
            if (!screens.isEmpty()) {
                screens.peek().pause().stop();
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(type, intent).setup());
        }

        /**
         * Lets the answers of the server arrive and follows the screens opened and closed until
         * nothing changes for a while, then prints the screen on top (and each screen it passed).
         */
        private void settle() throws Exception {
            for (int quiet = 0; quiet < 3; ) {
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                quiet++;
                if (next != null && next.getComponent() != null) {
                    if (printed != screens.peek().get()) {
                        print(screens.peek().get());
                    }
                    open(next);
                    quiet = 0;
                }
                while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
                    screens.pop().pause().stop().destroy();
                    if (!screens.isEmpty()) {
                        screens.peek().restart().start().resume();
                    }
                    quiet = 0;
                }
                if (screens.isEmpty()) {
                    System.out.println("(the app closed its last screen)");
                    return;
                }
            }
            print(screens.peek().get());
        }

        private void print(Activity activity) throws Exception {
            printed = activity;
            System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            View root = activity.getWindow().getDecorView();
            texts(root, "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                texts(dialog.getWindow().getDecorView(), "    ");
            }
            File png = new File("target/launch/" + String.format("%02d", ++shot) + "-" + activity.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getPath());
        }

        private static void texts(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
                System.out.println(indent + "\"" + ((TextView) view).getText() + "\"" + id);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }

        private static String idName(View view) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return String.valueOf(view.getId());
            }
        }

        private void act(String step) {
            Activity activity = screens.peek().get();
            if ("back".equals(step)) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } else {
                    activity.onBackPressed();
                }
                return;
            }
            String[] parts = step.split(":", 2);
            if (parts.length < 2) {
                throw new IllegalArgumentException("unknown step " + step + "; use type:, click: or back");
            }
            if (parts[0].equals("type")) {
                String[] target = parts[1].split("=", 2);
                EditText input = (EditText) find(activity, target[0]);
                input.setText(target[1]);
            } else if (parts[0].equals("click")) {
                View view = find(activity, parts[1]);
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            } else {
                throw new IllegalArgumentException("unknown step " + step + "; use type:, click: or back");
            }
        }

        /**
         * A view of the top dialog or screen by id name, else by its visible text.
         */
        private static View find(Activity activity, String name) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (View root : Arrays.asList(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null,
                    activity.getWindow().getDecorView())) {
                if (root == null) {
                    continue;
                }
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    view = byText(root, name);
                }
                if (view != null) {
                    return view;
                }
            }
            throw new IllegalArgumentException("no view with id or text \"" + name + "\" on " + activity.getClass().getSimpleName());
        }

        private static View byText(View view, String text) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = byText(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
