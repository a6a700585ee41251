package com.tornedex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daltenix.CraftARSDK;
import com.tornedex.activity.LoginFragmentActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.SplashActivity;
import com.tornedex.craftarutil.EventHandler;
import com.tornedex.servicerecognition.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import server.DalteNixServer;

/**
 * Runs the app under Robolectric against the server replacement, started once on a free port of
 * 127.0.0.1 and reset before each test. The app reads its addresses from the system properties set
 * here before it first needs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static DalteNixServer server;
    private static final List<Activity> previews = new ArrayList<Activity>();

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new DalteNixServer(0, new File("stubs/server/data.json"));
            System.setProperty("daltenix.service.url", server.address());
            System.setProperty("daltenix.search.url", server.address());
        } else {
            server.reset();
        }
        System.clearProperty("daltenix.camera.picture");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each test is a new run of the app: the preview's notice starts unannounced, no collection
        // is being processed, and the SDK keeps its files in this run's app.
        ReflectionHelpers.setStaticField(PreviewActivity.class, "lastCurrentCollectionToken", null);
        ReflectionHelpers.setStaticField(EventHandler.class, "instance", null);
        CraftARSDK.Instance().init(RuntimeEnvironment.getApplication());
    }

    /** Finishes the previews a test opened, so the camera stops handing them its events. */
    @After
    public void closePreviews() {
        for (Activity preview : previews) {
            if (!preview.isFinishing()) preview.finish();
        }
        previews.clear();
    }

    /** Opens the preview and waits until its camera has started and its collection is set. */
    protected static PreviewActivity preview(Intent intent, final String collectionSet) throws Exception {
        final PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        previews.add(preview);
        waitFor("the preview", () -> preview.findViewById(R.id.scan_text) != null);
        if (collectionSet != null) waitFor("the collection", () -> logged(collectionSet));
        return preview;
    }

    protected static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DalteNix-v3")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** Lets the UI thread and the app's background work run until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start the next one, and returns that intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("an activity started from " + activity, new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /**
     * Runs the activity that the caller started for a result until it finishes, and hands its
     * result back to the caller.
     */
    protected static Activity runForResult(Activity caller) throws Exception {
        return runForResult(caller, null);
    }

    /** The same, doing what the user does on the called activity before it finishes. */
    protected static Activity runForResult(Activity caller, Consumer<Activity> user) throws Exception {
        waitFor("an activity started for a result", () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).getNextStartedActivity();
        Activity called = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()), started.intent).setup().get();
        if (user != null) user.accept(called);
        waitFor(called + " to finish", called::isFinishing);
        shadowOf(caller).receiveResult(started.intent, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        return called;
    }

    /** Starts the app as its launcher does, and returns the splash screen. */
    protected static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tornedex.servicerecognition");
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** Starts the app and logs in through the login page with the server's known account; returns the login screen. */
    protected static Activity logIn() throws Exception {
        Activity login = start(LoginFragmentActivity.class, nextStarted(launch()));
        ((EditText) login.findViewById(R.id.edt_email)).setText("user@tornedex.example");
        ((EditText) login.findViewById(R.id.edt_pass)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        runForResult(login);
        return login;
    }

    /** The camera stand-in sees this file. */
    protected static void cameraSees(String path) {
        System.setProperty("daltenix.camera.picture", new File(path).getAbsolutePath());
    }

    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
