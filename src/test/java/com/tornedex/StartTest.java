/*
 * Checks a first launch with nothing stored. The splash screen seeds the token list with the demo
 * collection and starts the login activity, whose fields and buttons are all shown while its error
 * label stays hidden.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tornedex.activity.LoginFragmentActivity;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherWithNothingStoredOpensTheLoginPage() throws Exception {
        Activity splash = launch();
        assertEquals("Sample cool demo", TornedexPreferences.shareTornedexPreferences().getTokenList().get(0).collectionName);

        Intent next = nextStarted(splash);
        assertEquals(LoginFragmentActivity.class.getName(), next.getComponent().getClassName());
        Activity login = start(LoginFragmentActivity.class, next);
        for (int id : new int[] {R.id.edt_email, R.id.edt_pass, R.id.btn_login, R.id.btn_forgot_pass,
                R.id.btn_help_about, R.id.btn_try_daltenix}) {
            // isShown is true only when the view and all of its ancestors are visible and
            // attached.
            assertTrue(login.findViewById(id).isShown());
        }
        assertEquals(View.GONE, login.findViewById(R.id.error_login).getVisibility());
    }
}
