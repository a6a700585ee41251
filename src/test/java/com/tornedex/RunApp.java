/*
 * Drives the app screen by screen from its launcher activity and prints the visible text of each
 * activity reached. run chains launch, startNext and show: startNext reads the intent the current
 * activity last started, loads that intent's component class by name, starts it and prints it.
 * show writes a header line and then walks the window's view tree through texts. The login and
 * scan steps run only when the matching system property is set and the screen reached is of the
 * expected class.
 */
package com.tornedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tornedex.activity.LoginFragmentActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.servicerecognition.R;

import org.junit.Test;

/**
 * The README's start command: starts the app under Robolectric from its launcher activity, against
 * the server replacement, and prints each screen it reaches. With -Dapp.email and -Dapp.password it
 * logs in on the login page; with -Ddaltenix.camera.picture it then scans that picture. Not part of
 * the test suite.
 */
public class RunApp extends AppTest {

    /** Read before the test's set-up clears the camera's picture. */
    private static final String PICTURE = System.getProperty("daltenix.camera.picture");

    @Test
    public void run() throws Exception {
        // Set again here because set-up has already cleared it, and before launch so the preview
        // finds the picture from its start.
        if (PICTURE != null) cameraSees(PICTURE);
        Activity splash = launch();
        show(splash);
        Activity screen = startNext(splash);
        if (System.getProperty("app.email") != null && screen instanceof LoginFragmentActivity) {
            ((EditText) screen.findViewById(R.id.edt_email)).setText(System.getProperty("app.email"));
            ((EditText) screen.findViewById(R.id.edt_pass)).setText(System.getProperty("app.password"));
            screen.findViewById(R.id.btn_login).performClick();
            // The login result is awaited first, so the intent read next is the one the login
            // screen starts after a successful login.
            runForResult(screen);
            show(screen);
            screen = startNext(screen);
        }
        if (screen instanceof PreviewActivity) {
            // The condition only compares the clock, so this is a fixed 1500 ms real-time pause
            // that lets the preview start.
            final long until = System.currentTimeMillis() + 1500;
            waitFor("the preview to start", () -> System.currentTimeMillis() > until);
            show(screen);
            if (PICTURE != null) {
                final Activity preview = screen;
                screen.findViewById(R.id.scan_text).performClick();
                // The scan either starts another activity, such as a result list or web page, or
                // shows the modal dialog; whichever appears decides below whether a new screen is
                // started or the preview is printed again.
                waitFor("the scan's answer", () -> shadowOf(preview).peekNextStartedActivity() != null
                        || preview.findViewById(R.id.preview_layout_modal_dialog).isShown());
                if (shadowOf(preview).peekNextStartedActivity() != null) startNext(preview);
                else show(preview);
            }
        }
    }

    private static Activity startNext(Activity activity) throws Exception {
        Intent next = nextStarted(activity);
        Activity started = start(activityClass(next), next);
        show(started);
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Only works for explicit intents; an intent without a component would make getComponent
        // return null and throw here.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void show(Activity activity) {
        // The header is "== " plus the simple class name, followed by the extras bundle when the
        // intent has one.
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName());
        if (activity.getIntent().getExtras() != null) screen.append(" ").append(activity.getIntent().getExtras());
        screen.append('\n');
        texts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder screen) {
        // isShown is false for a view inside a hidden parent, so a hidden branch is skipped as a
        // whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Editable fields are bracketed to tell input from labels: an EditText holding "a@b"
            // prints as "  [a@b]", a label as "  Log in".
            screen.append(view instanceof EditText ? "  [" : "  ").append(((TextView) view).getText())
                    .append(view instanceof EditText ? "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
