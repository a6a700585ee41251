/*
 * End-to-end scanning tests under Robolectric. Each test sets the picture the simulated camera
 * returns, reaches a PreviewActivity, triggers a scan by clicking, then checks the activity the
 * preview starts next or the dialog, toast or snackbar it shows. The preview is reached after
 * logging in, through the launcher, or from the help or saved-token screens. Activities are
 * chained by reading the intent an activity last started and starting that class with it. Scan
 * mode, API mode and current token are written through TornedexPreferences after login and before
 * the preview is built, so the preview starts with them. Some tests read or set private state by
 * reflection.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.VideoCaptureConsumerHub;
import com.tornedex.activity.APIResultActivity;
import com.tornedex.activity.AddNewTokenActivity;
import com.tornedex.activity.HelpPagerActivity;
import com.tornedex.activity.NoInternetActivity;
import com.tornedex.activity.SavedTokensActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.ResultsApiResponse;
import com.tornedex.activity.WebActivity;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.servicerecognition.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ScanTest extends AppTest {

    /**
     * A relative path, so it resolves against the working directory; tests append a file name such
     * as poster.png.
     */
    static final String PICTURES = "stubs/server/pictures/";

    /**
     * Casts to TextView, so an id naming another kind of view throws ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The title, text and button of the modal dialog are read by id only after its layout is
     * visible.
     */
    static void waitForDialog(final Activity preview) throws Exception {
        waitFor("the dialog", () -> preview.findViewById(R.id.preview_layout_modal_dialog).isShown());
    }

    /** A logged-in preview on the cloud collection Posters, the camera seeing the picture. */
    static PreviewActivity postersPreview(String picture) throws Exception {
        cameraSees(picture);
        // Tests that expect the preview to end in an error pass null as the second argument
        // instead of "connect completed".
        return preview(nextStarted(logIn()), "connect completed");
    }

    static String unmatchedPicture() throws Exception {
        File picture = File.createTempFile("unmatched", ".png");
        // Four bytes are not a usable image, so no item can match; tests using this picture expect
        // a "No objects found" outcome.
        Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
        return picture.getPath();
    }

    @Test
    public void singleShotOfAnItemWithAWebAddressOpensIt() throws Exception {
        PreviewActivity preview = postersPreview(PICTURES + "poster.png");
        // With the scan mode left as set up, one click sends the frame; the poster's match carries
        // a web address, so the preview starts WebActivity directly.
        preview.findViewById(R.id.scan_text).performClick();

        Intent web = nextStarted(preview);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Activity page = start(WebActivity.class, web);
        // The address is checked through the WebView shadow's last loaded URL rather than the
        // intent.
        assertEquals("https://www.tornedex.example/poster", shadowOf((WebView) page.findViewById(R.id.activity_web)).getLastLoadedUrl());
    }

    @Test
    public void singleShotOfAnItemWithoutAddressListsItAndARowShowsItsDetails() throws Exception {
        PreviewActivity preview = postersPreview(PICTURES + "card.png");
        preview.findViewById(R.id.scan_text).performClick();

        Intent list = nextStarted(preview);
        assertEquals(ResultsApiResponse.class.getName(), list.getComponent().getClassName());
        final Activity results = start(ResultsApiResponse.class, list);
        // The list is found as the first child of the content frame.
        ListView listView = (ListView) ((android.view.ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0);
        final View row = listView.getChildAt(0);
        assertEquals("Plain card", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals("item-card", ((TextView) row.findViewById(R.id.item_uuid)).getText().toString());
        assertEquals("100", ((TextView) row.findViewById(R.id.item_score)).getText().toString());
        // The thumbnail arrives asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        waitFor("the thumbnail", () -> ((ImageView) row.findViewById(R.id.item_image)).getDrawable() instanceof BitmapDrawable);

        // An item without an address shows an empty URL field and its text in the detail screen.
        listView.performItemClick(row, 0, 0);
        Activity detail = start(APIResultActivity.class, nextStarted(results));
        assertEquals("", text(detail, R.id.url));
        assertEquals("Card text", text(detail, R.id.text_field));
    }

    @Test
    public void anAddressThatIsNotWebIsRefused() throws Exception {
        PreviewActivity preview = postersPreview(PICTURES + "applink.png");
        preview.findViewById(R.id.scan_text).performClick();

        // An address with a scheme other than web opens nothing; the dialog quotes the refused
        // address.
        waitForDialog(preview);
        assertEquals("Invalid URL", text(preview, R.id.preview_modal_title_dialog));
        assertTrue(text(preview, R.id.preview_modal_text_dialog).contains("tornedex://open/applink"));
    }

    @Test
    public void noMatchSaysNoObjectsAndTheCaptureRestarts() throws Exception {
        PreviewActivity preview = postersPreview(unmatchedPicture());
        preview.findViewById(R.id.scan_text).performClick();

        waitForDialog(preview);
        assertEquals("No objects found", text(preview, R.id.preview_modal_title_dialog));
        // Dismissing the dialog must restart capture: the second click, with the poster in view,
        // reaches WebActivity only if frames flow again.
        preview.findViewById(R.id.preview_modal_button_dialog).performClick();
        cameraSees(PICTURES + "poster.png");
        preview.findViewById(R.id.scan_text).performClick();
        assertEquals(WebActivity.class.getName(), nextStarted(preview).getComponent().getClassName());
    }

    @Test
    public void noAnswerFromTheSearchServerIsAConnectionError() throws Exception {
        PreviewActivity preview = postersPreview(PICTURES + "poster.png");
        // Port 1 on loopback normally has no listener; the URL is set after the preview connected,
        // so only the search request fails.
        DalteNixCloudRecognition.Instance().setSearchURL("http://127.0.0.1:1/v2/search");
        preview.findViewById(R.id.scan_text).performClick();

        waitForDialog(preview);
        assertEquals("Connection error", text(preview, R.id.preview_modal_text_dialog));
    }

    @Test
    public void withTheApiResponseOnEveryResultIsListed() throws Exception {
        cameraSees(PICTURES + "poster.png");
        Intent opened = nextStarted(logIn());
        // Saved after login but before the preview is built; with API on, even the poster, which
        // otherwise opens WebActivity, goes to the results list.
        TornedexPreferences.shareTornedexPreferences().saveApiModePreferences(TornedexApplication.API_ON);
        PreviewActivity preview = preview(opened, "connect completed");
        preview.findViewById(R.id.scan_text).performClick();

        Intent list = nextStarted(preview);
        assertEquals(ResultsApiResponse.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void theFinderSearchesUntilAFrameMatches() throws Exception {
        cameraSees(unmatchedPicture());
        Intent opened = nextStarted(logIn());
        TornedexPreferences.shareTornedexPreferences().saveScanModePreferences(TornedexApplication.CAMERA_TYPE_FINDER);
        PreviewActivity preview = preview(opened, "connect completed");
        // In finder mode the click starts a continuous search; with an unmatched picture the
        // searching indicator stays shown.
        preview.findViewById(R.id.scan_text).performClick();
        assertTrue(preview.findViewById(R.id.searching).isShown());

        // Changing the picture mid-search lets a later frame match, opening WebActivity without
        // any dialog.
        cameraSees(PICTURES + "poster.png");
        assertEquals(WebActivity.class.getName(), nextStarted(preview).getComponent().getClassName());
        assertFalse(preview.findViewById(R.id.preview_layout_modal_dialog).isShown());
    }

    @Test
    public void theFinderGivesUpAfterMaxImagesWithoutAMatch() throws Exception {
        cameraSees(unmatchedPicture());
        Intent opened = nextStarted(logIn());
        TornedexPreferences.shareTornedexPreferences().saveScanModePreferences(TornedexApplication.CAMERA_TYPE_FINDER);
        PreviewActivity preview = preview(opened, "connect completed");
        preview.findViewById(R.id.scan_text).performClick();

        // With every frame unmatched the finder gives up with the no-objects dialog and shows the
        // scan button again.
        waitForDialog(preview);
        assertEquals("No objects found", text(preview, R.id.preview_modal_title_dialog));
        assertEquals(preview.getString(R.string.no_objects), text(preview, R.id.preview_modal_text_dialog));
        assertTrue(preview.findViewById(R.id.scan_text).isShown());
    }

    @Test
    public void aPictureWithoutDetailStopsASingleShotWithItsMessageAndIsSilentInTheFinder() throws Exception {
        // A zero-byte file gives the camera a picture with no detail.
        File empty = File.createTempFile("empty", ".png");
        PreviewActivity preview = postersPreview(empty.getPath());
        preview.findViewById(R.id.scan_text).performClick();
        waitForDialog(preview);
        assertEquals("Please, take a picture of an object with more details", text(preview, R.id.preview_modal_text_dialog));
        preview.findViewById(R.id.preview_modal_button_dialog).performClick();

        TornedexPreferences.shareTornedexPreferences().saveScanModePreferences(TornedexApplication.CAMERA_TYPE_FINDER);
        // The static mode field is set besides the preference, as the scanning settings screen
        // does when finder is picked; in finder mode the same picture yields only the generic
        // no-objects text.
        TornedexApplication.CAMERA_TYPE = TornedexApplication.CAMERA_TYPE_FINDER;
        preview.findViewById(R.id.scan_text).performClick();
        waitForDialog(preview);
        assertEquals(preview.getString(R.string.no_objects), text(preview, R.id.preview_modal_text_dialog));
    }

    @Test
    public void withNoCurrentTokenThePreviewAsksForACollection() throws Exception {
        cameraSees(PICTURES + "poster.png");
        nextStarted(launch());
        // Only the launcher has run, so no collection has been chosen when this preview starts.
        PreviewActivity preview = preview(new Intent(), null);

        waitForDialog(preview);
        assertEquals("Please go settings and set one", text(preview, R.id.preview_modal_text_dialog));

        // The same, after another preview announced its collection.
        ReflectionHelpers.setStaticField(PreviewActivity.class, "lastCurrentCollectionToken", "posterstoken");
        // The static field outlives the previous preview, so this checks it is not taken as the
        // current token.
        waitForDialog(preview(new Intent(), null));
    }

    @Test
    public void aTokenOfNoCollectionOfTheAccountIsNoCollectionSelected() throws Exception {
        cameraSees(PICTURES + "poster.png");
        Intent opened = nextStarted(logIn());
        // A token no collection of the account has: the click only toasts and starts nothing.
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("nosuchtoken");
        PreviewActivity preview = preview(opened, null);

        preview.findViewById(R.id.scan_text).performClick();
        assertEquals("No collection selected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedPreviewTakesTheCameraFramesInsteadOfTheOldOne() throws Exception {
        // The same list object is read again after recreate, so its growth by exactly one shows
        // the recreated activity registered once more.
        List<?> consumers = ReflectionHelpers.getField(VideoCaptureConsumerHub.Instance(), "consumers");
        int before = consumers.size();
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, new Intent()).setup();
        controller.recreate();
        assertEquals(before + 1, consumers.size());
        controller.get().finish();
    }

    @Test
    public void anUnknownCurrentTokenIsAnErrorOnlineAndTheNoInternetNoticeOffline() throws Exception {
        cameraSees(PICTURES + "poster.png");
        nextStarted(launch());
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("nosuchtoken");
        preview(new Intent(), null);
        // The token is checked online and the refusal arrives later as a toast, so the test waits
        // for that exact text.
        waitFor("the error", () -> "Error: Token is not valid".equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the next preview starts
        // NoInternetActivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PreviewActivity offline = preview(new Intent(), null);
        assertEquals(NoInternetActivity.class.getName(), nextStarted(offline).getComponent().getClassName());
    }

    @Test
    public void aCameraThatFailsToOpenIsReported() throws Exception {
        // No picture is set after set-up cleared it, so the camera fails to open and the preview
        // reports it in a snackbar found by text.
        logIn();
        final PreviewActivity preview = preview(new Intent(), null);
        waitFor("the snackbar", () -> withText(preview.getWindow().getDecorView(), "Error opening camera") != null);
    }

    @Test
    public void aTokenTheCloudAcceptsIsSavedWithTheCurrentModes() throws Exception {
        launch();
        TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
        // Set before the token is added, so the saved entry must record finder mode and the API
        // mode still off.
        preferences.saveScanModePreferences(TornedexApplication.CAMERA_TYPE_FINDER);
        Activity add = start(AddNewTokenActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.dialog_token_edit_name)).setText("My posters");
        ((EditText) add.findViewById(R.id.dialog_token_edit_token)).setText("posterstoken");
        add.findViewById(R.id.dialog_token_button_ok).performClick();

        // The add screen finishes once the token is accepted, so isFinishing marks completion.
        waitFor("the token to be accepted", add::isFinishing);
        TornedexPreferences.SavedToken saved = null;
        for (TornedexPreferences.SavedToken token : preferences.getTokenList()) {
            // The last matching entry is kept; if none matches, saved stays null and the next line
            // throws NullPointerException.
            if (token.token.equals("posterstoken")) saved = token;
        }
        assertEquals("My posters", saved.collectionName);
        assertEquals(TornedexApplication.CAMERA_TYPE_FINDER, saved.ScanMode);
        assertEquals(TornedexApplication.API_OFF, saved.ApiMode);
    }

    @Test
    public void anEmptyFieldOrAnUnknownTokenIsRefused() throws Exception {
        launch();
        final Activity add = start(AddNewTokenActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.dialog_token_edit_name)).setText("Nothing");
        // With the token field empty the check fails locally: a toast appears and the loading
        // indicator stays gone.
        add.findViewById(R.id.dialog_token_button_ok).performClick();
        assertEquals(add.getString(R.string.invalid_token_or_name), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, add.findViewById(R.id.loading_add_token_dialog).getVisibility());

        ((EditText) add.findViewById(R.id.dialog_token_edit_token)).setText("nosuchtoken");
        add.findViewById(R.id.dialog_token_button_ok).performClick();
        // The unknown token is refused after a request, shown in the error text; the list keeps
        // its single entry and the screen stays open.
        waitFor("the refusal", () -> add.findViewById(R.id.dialog_token_text_error).isShown());
        assertEquals("Token is not valid", text(add, R.id.dialog_token_text_error));
        assertEquals(1, TornedexPreferences.shareTornedexPreferences().getTokenList().size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void checkOutDemosFromHelpWhileLoggedInScansTheDemo() throws Exception {
        cameraSees(PICTURES + "demo.png");
        nextStarted(logIn());
        Activity help = start(HelpPagerActivity.class, new Intent());
        // While logged in, help's demo button starts the preview on the demo collection, and the
        // bottom bar then scans.
        withText(help.getWindow().getDecorView(), "Check out demos").performClick();

        PreviewActivity preview = preview(nextStarted(help), "connect completed");
        preview.findViewById(R.id.bottom_bar).performClick();
        Intent web = nextStarted(preview);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.tornedex.example/sample", web.getStringExtra("url"));
    }

    @Test
    public void aSavedTokenOpensTheDemoPreviewWhoseBottomBarScans() throws Exception {
        cameraSees(PICTURES + "demo.png");
        nextStarted(launch());
        // Built and recreated, then the main looper is idled so posted fragment work runs; a
        // single fragment shows recreation did not add a second.
        Activity saved = Robolectric.buildActivity(SavedTokensActivity.class, new Intent()).setup().recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((FragmentActivity) saved).getSupportFragmentManager().getFragments().size());
        ListView list = (ListView) saved.findViewById(R.id.tokens_fragment_listview);
        View row = list.getChildAt(0);
        assertEquals("Sample cool demo", ((TextView) row.findViewById(R.id.tokens_fragment_detail_name)).getText().toString());
        // A leftward drag does not move this row, unlike the deletable row in ScreensTest.
        ScreensTest.drag(row, row.getWidth() - 5, 5);
        assertEquals(0f, row.findViewById(R.id.token_view).getTranslationX(), 0);

        // Choosing the row saves its token with finder mode and API on, then starts the demo
        // preview with trycraftar set to "yes".
        row.findViewById(R.id.token_view).performClick();
        assertEquals("YOUR_DEMO_COLLECTION_TOKEN", TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences());
        assertEquals(TornedexApplication.CAMERA_TYPE_FINDER, TornedexPreferences.shareTornedexPreferences().getScanModePreferences());
        assertEquals(TornedexApplication.API_ON, TornedexPreferences.shareTornedexPreferences().getApiModePreferences());
        Intent demo = nextStarted(saved);
        assertEquals("yes", demo.getStringExtra("trycraftar"));

        PreviewActivity preview = preview(demo, "connect completed");
        // The demo preview hides the settings and support buttons.
        assertFalse(preview.findViewById(R.id.preview_btn_settings).isShown());
        assertFalse(preview.findViewById(R.id.preview_btn_support).isShown());
        preview.findViewById(R.id.bottom_bar).performClick();
        // Finder mode shows the searching indicator; with API on the match goes to the results
        // list.
        assertTrue(preview.findViewById(R.id.searching).isShown());
        Intent results = nextStarted(preview);
        assertEquals(ResultsApiResponse.class.getName(), results.getComponent().getClassName());
    }
}
