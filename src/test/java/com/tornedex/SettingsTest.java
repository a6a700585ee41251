/*
 * Robolectric tests of the collection settings screen, ActiveCollectionActivity. Each test sets up
 * state through the AppTest helpers (logIn or launch) and the stored preferences, starts the
 * activity, and then checks its views, the dialogs it shows and the intents it starts. The last
 * two tests follow the flow further. Logging out clears the account and leads through
 * SplashActivity to the login screen. A shared link, opened by a new SplashActivity, restores the
 * same collection and modes and opens the preview.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornedex.activity.ActiveCollectionActivity;
import com.tornedex.activity.LoginFragmentActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.SplashActivity;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTest {

    /**
     * Ids of the eight thumbnail slots, in display order. The tests index this array from 0, so
     * IMAGES[5] is the sixth slot.
     */
    private static final int[] IMAGES = {R.id.active_image_1, R.id.active_image_2, R.id.active_image_3, R.id.active_image_4,
            R.id.active_image_5, R.id.active_image_6, R.id.active_image_7, R.id.active_image_8};

    /**
     * Casts the found view to TextView. An id that is missing from the layout fails with a
     * NullPointerException, and an id on another kind of view fails with a ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads, from Robolectric's shadow, the resource id that the view's current drawable was
     * created from. The view must already hold a drawable.
     */
    private static int resource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheCurrentCollectionWithItsThumbnailsAndTheScanningSettings() throws Exception {
        logIn();
        final Activity settings = start(ActiveCollectionActivity.class, new Intent());

        assertEquals("Posters", text(settings, R.id.active_collection_text_collection_name));
        assertEquals("Token: posterstoken", text(settings, R.id.active_collection_text_collection_token));
        assertEquals("user@tornedex.example", text(settings, R.id.active_text_name_log_out));
        assertEquals("Off", text(settings, R.id.active_button_api_response));
        assertEquals("Single Shot", text(settings, R.id.active_button_scan_mode));
        assertEquals(View.GONE, settings.findViewById(R.id.active_collection_text_collection_warning).getVisibility());
        // The thumbnails fill in after the activity starts, so the test polls. The wait ends only
        // when slots 1 to 5 all hold BitmapDrawables and slot 6 shows icon_broken.
        waitFor("the thumbnails", () -> {
            for (int i = 0; i < 5; i++) {
                if (!(((ImageView) settings.findViewById(IMAGES[i])).getDrawable() instanceof BitmapDrawable)) return false;
            }
            return resource((ImageView) settings.findViewById(IMAGES[5])) == R.drawable.icon_broken;
        });
        // Slot 7 is checked once, without waiting, after the condition above has held.
        assertEquals(R.drawable.icon_no_image, resource((ImageView) settings.findViewById(IMAGES[6])));

        // A stored position past the end of the list shows the first collection.
        TornedexPreferences.shareTornedexPreferences().saveActiveCurrentPosition(7);
        // A fresh activity instance reads the stored position 7 again on start.
        assertEquals("Posters", text(start(ActiveCollectionActivity.class, new Intent()), R.id.active_collection_text_collection_name));
    }

    @Test
    public void anOnDeviceCollectionThatIsNotReadyIsWarnedAndDimmed() throws Exception {
        logIn();
        TornedexPreferences.shareTornedexPreferences().saveActiveCurrentPosition(2);
        Activity settings = start(ActiveCollectionActivity.class, new Intent());

        assertEquals("Brochures", text(settings, R.id.active_collection_text_collection_name));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.active_collection_text_collection_warning).getVisibility());
        // The dimming of the first thumbnail is checked as an alpha of 0.55, within a tolerance of
        // 0.001.
        assertEquals(0.55f, settings.findViewById(R.id.active_image_1).getAlpha(), 0.001);
    }

    @Test
    public void aCurrentSavedTokenShowsItsNameAndTokenWithoutImages() throws Exception {
        // There is no logIn here, so the collection comes from the saved demo token: scan mode 1
        // with position 0 selects it.
        launch();
        TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
        preferences.saveActiveScanMode(1);
        preferences.saveActiveCurrentPosition(0);
        Activity settings = start(ActiveCollectionActivity.class, new Intent());

        assertEquals("Sample cool demo", text(settings, R.id.active_collection_text_collection_name));
        assertEquals("Token: YOUR_DEMO_COLLECTION_TOKEN", text(settings, R.id.active_collection_text_collection_token));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.active_text_no_images).getVisibility());
        // Showing the saved token also stores it as the current token preference.
        assertEquals("YOUR_DEMO_COLLECTION_TOKEN", preferences.getCurrentTokenPreferences());
    }

    @Test
    public void withNoCollectionsADialogOffersAToken() throws Exception {
        launch();
        // Scan mode 0 with no logged-in account leaves the screen with no collection to show,
        // which brings up the token dialog.
        TornedexPreferences.shareTornedexPreferences().saveActiveScanMode(0);
        start(ActiveCollectionActivity.class, new Intent());

        // Returns the most recently shown AlertDialog. If no dialog was shown, the next line fails
        // with a NullPointerException.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a token", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void logOutAsksFirstThenClearsTheAccountAndReturnsToTheLoginScreen() throws Exception {
        logIn();
        Activity settings = start(ActiveCollectionActivity.class, new Intent());

        settings.findViewById(R.id.active_log_out).performClick();
        View cancel = settings.findViewById(R.id.modal_button_cancel);
        assertTrue(cancel.isShown());
        cancel.performClick();
        // After Cancel the modal's views leave the view hierarchy, so the lookup gives null rather
        // than a hidden view.
        assertNull(settings.findViewById(R.id.modal_button_cancel));

        settings.findViewById(R.id.active_log_out).performClick();
        settings.findViewById(R.id.modal_button_ok).performClick();
        assertNull(TornedexPreferences.shareTornedexPreferences().getKeyPreferences());
        assertNull(TornedexPreferences.shareTornedexPreferences().getEmailPreferences());
        // Only the splash screen is started directly. The route on to login is checked by running
        // SplashActivity with the exact intent it received.
        Intent splash = nextStarted(settings);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity restarted = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(LoginFragmentActivity.class.getName(), nextStarted(restarted).getComponent().getClassName());
    }

    @Test
    public void aSharedLinkOpensTheSameSettingsInDemoMode() throws Exception {
        // A name with a space and an ampersand comes back whole.
        ((JSONObject) ReflectionHelpers.getField(server, "data")).getJSONArray("collections").getJSONObject(0).put("name", "Posters & flyers");
        // The server fixture's first collection is renamed before logIn runs, so the change is
        // already in place during login.
        logIn();
        TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
        // These mode values are asserted again after logOut, once the link has been opened.
        preferences.saveScanModePreferences(1);
        preferences.saveApiModePreferences(0);
        Activity settings = start(ActiveCollectionActivity.class, new Intent());

        settings.findViewById(R.id.active_button_share).performClick();
        Intent chooser = nextStarted(settings);
        // The share button starts a chooser. The link is the EXTRA_TEXT of the intent wrapped
        // inside the chooser's EXTRA_INTENT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);

        preferences.logOut();
        // The link is delivered as an ACTION_VIEW intent to a new splash screen, just as a tapped
        // link would arrive.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();

        assertEquals("posterstoken", preferences.getCurrentTokenPreferences());
        assertEquals("Posters & flyers", preferences.getCurrentCollectionPreferences());
        assertEquals(1, preferences.getScanModePreferences());
        assertEquals(0, preferences.getApiModePreferences());
        Intent preview = nextStarted(splash);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview is started with the extra trycraftar set to "yes". The splash screen
        // finishes itself after handing over.
        assertEquals("yes", preview.getStringExtra("trycraftar"));
        assertTrue(splash.isFinishing());
    }
}
