/*
 * Drives login and start-up against the test server. It covers login through the screen with a
 * right and a wrong password, two direct login calls at once, a reply without a key, Enter in the
 * password field, and start-up with a stored account whose collections are fetched, refused or
 * malformed. Results are read from the stored preferences, the static collection list and the next
 * activity started. Some tests change the server's data by reflection, and the next test's setup
 * resets it.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tornedex.activity.LoginDialogActivity;
import com.tornedex.activity.LoginFragmentActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.SplashActivity;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.manager.CraftARAPI;
import com.tornedex.servicerecognition.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginTest extends AppTest {

    @Test
    public void knownAccountLogsInAndOpensThePreviewOnTheFirstCollection() throws Exception {
        // logIn returns only after the dialog started for a result has handed its result back to
        // the login screen.
        Activity login = logIn();

        TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
        assertEquals("key-user", preferences.getKeyPreferences());
        assertEquals("user@tornedex.example", preferences.getEmailPreferences());
        assertEquals(3, TornedexApplication.mListUserCollections.size());
        assertEquals("cataloguetoken", TornedexApplication.mListUserCollections.get(1).getToken());
        // After login, the first collection, Posters, is made current.
        assertEquals("posterstoken", preferences.getCurrentTokenPreferences());
        assertEquals("Posters", preferences.getCurrentCollectionPreferences());
        assertEquals(PreviewActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndEnablesTheButtonsAgain() throws Exception {
        Activity login = start(LoginFragmentActivity.class, nextStarted(launch()));
        ((EditText) login.findViewById(R.id.edt_email)).setText("user@tornedex.example");
        ((EditText) login.findViewById(R.id.edt_pass)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The button is turned off right after the click, while the login request is still
        // outstanding.
        assertEquals(false, login.findViewById(R.id.btn_login).isEnabled());

        // The rejection reaches the login screen only through this result.
        runForResult(login);

        assertEquals(View.VISIBLE, login.findViewById(R.id.error_login).getVisibility());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(null, TornedexPreferences.shareTornedexPreferences().getKeyPreferences());
    }

    /**
     * Each callback records its outcome under its own label in the shared list, so the test can
     * see which request got which answer and in what order.
     */
    private static CraftARAPI.CallbackLogin answer(final List<String> answers, final String login) {
        return new CraftARAPI.CallbackLogin() {
            public void onLoginSuccesful() { answers.add(login + " accepted"); }
            public void onLoginReject() { answers.add(login + " rejected"); }
        };
    }

    private static JSONObject serverData() {
        // Reads the test server's private data field by reflection so tests can change what it
        // serves; startServer resets it before the next test.
        return (JSONObject) ReflectionHelpers.getField(server, "data");
    }

    @Test
    public void twoLoginsAtOnceEachGetTheirOwnAnswer() throws Exception {
        List<String> answers = new ArrayList<String>();
        // Two separate CraftARAPI objects send their requests without waiting for each other.
        new CraftARAPI().getLoginFromNetwork("user@tornedex.example", "secret", answer(answers, "first"));
        new CraftARAPI().getLoginFromNetwork("user@tornedex.example", "wrong", answer(answers, "second"));
        waitFor("both answers", () -> answers.size() == 2);
        // The list holds the callbacks in the order they ran, so this also requires the first
        // request's answer to arrive first.
        assertEquals(Arrays.asList("first accepted", "second rejected"), answers);
    }

    @Test
    public void aLoginReplyWithoutAKeyIsARejection() throws Exception {
        // The server then answers 400 with a text that holds neither "Error" nor a key.
        serverData().getJSONArray("accounts").getJSONObject(0).remove("key");
        List<String> answers = new ArrayList<String>();
        new CraftARAPI().getLoginFromNetwork("user@tornedex.example", "secret", answer(answers, "login"));
        waitFor("the answer", () -> answers.size() == 1);
        // The wait needs exactly one answer, and that answer must be the rejection.
        assertEquals("login rejected", answers.get(0));
    }

    @Test
    public void enterInThePasswordFieldLogsIn() throws Exception {
        Activity login = start(LoginFragmentActivity.class, nextStarted(launch()));
        ((EditText) login.findViewById(R.id.edt_email)).setText("user@tornedex.example");
        EditText password = (EditText) login.findViewById(R.id.edt_pass);
        password.setText("secret");
        // Both the down and the up event of Enter are sent, and the next checks show that together
        // they start only one dialog.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        Intent dialog = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("secret", dialog.getStringExtra("pass"));
        assertNull(shadowOf(login).getNextStartedActivity());
        runForResult(login);
        // A chooser opened after this login lists all three collections, so the login through
        // Enter took full effect.
        assertEquals(3, ((ListView) CollectionsTest.chooser().findViewById(R.id.collections_fragment_listview)).getCount());
    }

    @Test
    public void startWithAStoredAccountFetchesTheCollectionsAndOpensThePreview() throws Exception {
        // With a key and an email already stored, the launch goes through the collection fetch
        // instead of the login screen.
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-user");
        TornedexPreferences.shareTornedexPreferences().saveEmailPreferences("user@tornedex.example");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.tornedex.servicerecognition");
        ActivityController<SplashActivity> splash;
        // The user leaves and comes back while the collections are on their way.
        synchronized (server) {
            // The lock covers only building, pausing and resuming the splash; the wait for the
            // next screen starts after the lock is released.
            splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().pause().resume();
        }

        // The first activity the splash starts must be the preview.
        Intent next = nextStarted(splash.get());

        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, TornedexApplication.mListUserCollections.size());
        assertEquals("brochurestoken", TornedexApplication.mListUserCollections.get(2).getToken());
    }

    @Test
    public void startWhenTheCollectionsCannotBeFetchedOpensTheLoginScreen() throws Exception {
        // A key that cannot fetch the collections sends the splash back to the login screen.
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-revoked");
        TornedexPreferences.shareTornedexPreferences().saveEmailPreferences("user@tornedex.example");

        Intent next = nextStarted(launch());

        assertEquals(LoginFragmentActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWhenTheCollectionRequestFailsOpensTheLoginScreen() throws Exception {
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-user");
        TornedexPreferences.shareTornedexPreferences().saveEmailPreferences("user@tornedex.example");
        // The server then answers the collection request with a text that is no JSON object.
        serverData().getJSONArray("collections").getJSONObject(0).remove("name");

        // Removing one collection's name is enough to send the splash to the login screen, just as
        // a refused key does.
        Intent next = nextStarted(launch());

        assertEquals(LoginFragmentActivity.class.getName(), next.getComponent().getClassName());
    }
}
