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
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void knownAccountLogsInAndOpensThePreviewOnTheFirstCollection() throws Exception {
        Activity login = logIn();

        TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
        assertEquals("key-user", preferences.getKeyPreferences());
        assertEquals("user@tornedex.example", preferences.getEmailPreferences());
        assertEquals(3, TornedexApplication.mListUserCollections.size());
        assertEquals("cataloguetoken", TornedexApplication.mListUserCollections.get(1).getToken());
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
        assertEquals(false, login.findViewById(R.id.btn_login).isEnabled());

        runForResult(login);

        assertEquals(View.VISIBLE, login.findViewById(R.id.error_login).getVisibility());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(null, TornedexPreferences.shareTornedexPreferences().getKeyPreferences());
    }

    @Test
    public void enterInThePasswordFieldLogsIn() throws Exception {
        Activity login = start(LoginFragmentActivity.class, nextStarted(launch()));
        ((EditText) login.findViewById(R.id.edt_email)).setText("user@tornedex.example");
        EditText password = (EditText) login.findViewById(R.id.edt_pass);
        password.setText("secret");
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        Intent dialog = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("secret", dialog.getStringExtra("pass"));
        assertNull(shadowOf(login).getNextStartedActivity());
        runForResult(login);
        assertEquals(3, ((ListView) CollectionsTest.chooser().findViewById(R.id.collections_fragment_listview)).getCount());
    }

    @Test
    public void startWithAStoredAccountFetchesTheCollectionsAndOpensThePreview() throws Exception {
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-user");
        TornedexPreferences.shareTornedexPreferences().saveEmailPreferences("user@tornedex.example");

        Intent next = nextStarted(launch());

        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, TornedexApplication.mListUserCollections.size());
        assertEquals("brochurestoken", TornedexApplication.mListUserCollections.get(2).getToken());
    }

    @Test
    public void startWhenTheCollectionsCannotBeFetchedOpensTheLoginScreen() throws Exception {
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-revoked");
        TornedexPreferences.shareTornedexPreferences().saveEmailPreferences("user@tornedex.example");

        Intent next = nextStarted(launch());

        assertEquals(LoginFragmentActivity.class.getName(), next.getComponent().getClassName());
    }
}
