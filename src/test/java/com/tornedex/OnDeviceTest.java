/*
 * Exercises collections stored on the device. The tests download, generate, sync and delete
 * bundles from the chooser, load the current one at start and at login, scan with it offline, make
 * one collection wait while another is prepared, and check AR tracking and the ready notice. They
 * read the app's state through the static collection list, the preferences, the SDK's on-device
 * manager, the app's broadcasts and, by reflection, the test server's data and private preview
 * fields. A chooser step is a tap on a freshly built row, a confirmation in the latest alert
 * dialog, and a wait for the chooser to finish, which marks the end of the work.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixTracking;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.ResultsApiResponse;
import com.tornedex.activity.SetActiveCollectionActivity;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.CollectionStatus;
import com.tornedex.classes.OnDeviceCollection;
import com.tornedex.craftarutil.EventHandler;
import com.tornedex.servicerecognition.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OnDeviceTest extends AppTest {

    /**
     * Positions of the three collections in the list the server sends, used both as list indexes
     * and as expected current positions.
     */
    private static final int POSTERS = 0, CATALOGUE = 1, BROCHURES = 2;

    private static OnDeviceCollection collection(int position) {
        // The cast holds only for on-device entries; the tests call it with CATALOGUE and
        // BROCHURES.
        return (OnDeviceCollection) TornedexApplication.mListUserCollections.get(position);
    }

    private static void tap(FragmentActivity chooser, int position) {
        ListView list = (ListView) chooser.findViewById(R.id.collections_fragment_listview);
        // The row comes from the adapter and its position is passed along, so the list's click
        // listener sees the tap as one on that row.
        list.performItemClick(CollectionsTest.row(chooser, position), position, 0);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the confirmation posts to the main thread before the test goes
        // on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean broadcast(String token) {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Searches every broadcast the application has sent for a ready notice that carries
            // this token.
            if ("com.tornedex.action.collection_ready".equals(sent.getAction()) && token.equals(sent.getStringExtra("token"))) return true;
        }
        return false;
    }

    /** Downloads and loads the Catalogue from the chooser, as the user does. */
    private static FragmentActivity downloadCatalogue() throws Exception {
        final FragmentActivity chooser = CollectionsTest.chooser();
        // Precondition: the Catalogue starts as generated, so the tap leads to a download with a
        // dialog to confirm.
        assertEquals(CollectionStatus.STATUS_GENERATED, collection(CATALOGUE).getInternalStatus());
        tap(chooser, CATALOGUE);
        confirm();
        // The chooser finishes once the collection is loaded.
        waitFor("the download", chooser::isFinishing);
        return chooser;
    }

    @Test
    public void generatingABundleMakesTheCollectionReadyAndClosesTheChooser() throws Exception {
        logIn();
        final FragmentActivity chooser = CollectionsTest.chooser();
        // Brochures starts as not ready, so the tap asks to generate its bundle.
        assertEquals(CollectionStatus.STATUS_NOT_READY, collection(BROCHURES).getInternalStatus());
        final View row = CollectionsTest.row(chooser, BROCHURES);

        tap(chooser, BROCHURES);
        confirm();
        // Right after the confirmation, the row already shows the waiting status.
        assertEquals("Waiting", CollectionsTest.text(row, R.id.collection_detail_status));
        // The chooser closes once the bundle has been generated and loaded.
        waitFor("the bundle", chooser::isFinishing);

        assertEquals("Ready", CollectionsTest.text(row, R.id.collection_detail_status));
        assertEquals(CollectionStatus.STATUS_READY, collection(BROCHURES).getInternalStatus());
        assertEquals(1, shadowOf(chooser).getResultCode());
        assertEquals(BROCHURES, TornedexPreferences.shareTornedexPreferences().getActiveCurrentPosition());
        assertTrue(broadcast("brochurestoken"));
        // The SDK's own list now holds the generated collection as coll-brochures.
        assertTrue(DalteNixOnDeviceCollectionManager.Instance().listCollections().contains("coll-brochures"));
    }

    @Test
    public void aBundleThatTheServerLosesWhileItIsGeneratedFails() throws Exception {
        logIn();
        final FragmentActivity chooser = CollectionsTest.chooser();
        final View row = CollectionsTest.row(chooser, BROCHURES);
        tap(chooser, BROCHURES);
        confirm();
        // The bundles are removed only once generation is under way.
        waitFor("the generation", () -> "Generating bundle".equals(CollectionsTest.text(row, R.id.collection_detail_status)));
        // Once the bundles list is emptied, the bundle being generated is no longer on the server.
        synchronized (server) {
            ((JSONObject) ReflectionHelpers.getField(server, "data")).put("bundles", new JSONArray());
        }

        // The failure shows as the event handler going idle, because the chooser stays open.
        waitFor("the failure", () -> !EventHandler.getInstance().isProcessing());
        assertEquals("Bundle generated", CollectionsTest.text(row, R.id.collection_detail_status));
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void startWithoutTheSdkVersionMarksTheOnDeviceCollectionsNotReady() throws Exception {
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-user");
        TornedexPreferences.shareTornedexPreferences().saveEmailPreferences("user@tornedex.example");
        JSONObject data = (JSONObject) ReflectionHelpers.getField(server, "data");
        // The server lists no version of the app's SDK; then its version request fails.
        for (JSONArray versions : new JSONArray[] {new JSONArray(), new JSONArray().put(new JSONObject())}) {
            // Each round puts one of the two cases into the server's versions list.
            data.put("versions", versions);
            // Cleared so that the statuses checked come from this launch's fetch.
            TornedexApplication.mListUserCollections.clear();

            // In both cases the app still opens the preview; only the on-device collection's
            // status changes.
            assertEquals(PreviewActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());
            assertEquals(CollectionStatus.STATUS_NOT_READY, collection(CATALOGUE).getInternalStatus());
        }
    }

    @Test
    public void aBundleIsDownloadedOrSynced() throws Exception {
        logIn();
        downloadCatalogue();
        assertEquals(CollectionStatus.STATUS_READY, collection(CATALOGUE).getInternalStatus());
        assertTrue(broadcast("cataloguetoken"));

        final FragmentActivity again = CollectionsTest.chooser();
        assertEquals(CollectionStatus.STATUS_DOWNLOADED, collection(CATALOGUE).getInternalStatus());
        // A downloaded collection needs no confirmation, so the tap alone starts the sync.
        tap(again, CATALOGUE);
        waitFor("the sync", again::isFinishing);
        assertEquals(CollectionStatus.STATUS_READY, collection(CATALOGUE).getStatus());
        assertEquals(CollectionStatus.STATUS_READY, collection(CATALOGUE).getInternalStatus());
    }

    @Test
    public void whileOneCollectionIsPreparedAnotherWaits() throws Exception {
        logIn();
        FragmentActivity chooser = CollectionsTest.chooser();
        tap(chooser, CATALOGUE);
        // The confirmation is clicked without idling, so the preparation cannot run ahead of the
        // test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (!EventHandler.getInstance().isProcessing()) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        // The loop above stops as soon as processing starts, so this tap lands while the Catalogue
        // is still being prepared.
        tap(chooser, BROCHURES);
        assertEquals("Please wait: Brochures can be prepared once the current collection is ready.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressDeletesACollectionFromTheDevice() throws Exception {
        logIn();
        downloadCatalogue();
        FragmentActivity chooser = CollectionsTest.chooser();
        ListView list = (ListView) chooser.findViewById(R.id.collections_fragment_listview);

        // The long-click listener is called directly with the Catalogue's row and position.
        list.getOnItemLongClickListener().onItemLongClick(list, CollectionsTest.row(chooser, CATALOGUE), CATALOGUE, 0);
        confirm();
        // Deletion ends with the collection back at generated, the status it had before the
        // download.
        waitFor("the deletion", () -> collection(CATALOGUE).getInternalStatus() == CollectionStatus.STATUS_GENERATED);

        assertEquals(CollectionStatus.STATUS_NOT_READY, collection(CATALOGUE).getStatus());
        assertFalse(DalteNixOnDeviceCollectionManager.Instance().listCollections().contains("coll-catalogue"));
        assertNull(DalteNixOnDeviceCollectionManager.Instance().get("cataloguetoken"));
    }

    @Test
    public void startAndLoginLoadTheCurrentOnDeviceCollection() throws Exception {
        // Saved before login so the login loads the Catalogue as the current collection.
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("cataloguetoken");
        Intent preview = nextStarted(logIn());
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(CollectionStatus.STATUS_READY, collection(CATALOGUE).getStatus());
        assertEquals(CollectionStatus.STATUS_NOT_READY, collection(BROCHURES).getStatus());
        // The current position follows the saved token, not the first collection.
        assertEquals(CATALOGUE, TornedexPreferences.shareTornedexPreferences().getActiveCurrentPosition());

        // The second half repeats the check on a plain launch. The list is emptied and the token
        // saved again so that the launch starts from the same state.
        TornedexApplication.mListUserCollections.clear();
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("cataloguetoken");
        assertEquals(PreviewActivity.class.getName(), nextStarted(launch()).getComponent().getClassName());
        assertEquals(CollectionStatus.STATUS_READY, collection(CATALOGUE).getInternalStatus());
        assertEquals(CollectionStatus.STATUS_NOT_READY, collection(BROCHURES).getInternalStatus());
    }

    @Test
    public void anOnDeviceCollectionIsScannedWithoutTheNetwork() throws Exception {
        cameraSees(ScanTest.PICTURES + "shoe.png");
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("cataloguetoken");
        Intent opened = nextStarted(logIn());
        // Saved again after the login so the preview opened next has the Catalogue as current.
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("cataloguetoken");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on there is no active network, so the scan has to use the on-device
        // collection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The preview counts as ready once the app logs that the on-device collection is ready.
        PreviewActivity preview = preview(opened, "On-device collection ready");

        preview.findViewById(R.id.scan_text).performClick();
        Intent results = nextStarted(preview);
        // Reaching the results screen means the scan completed without any network.
        assertEquals(ResultsApiResponse.class.getName(), results.getComponent().getClassName());
    }

    @Test
    public void aCurrentCollectionThatGetsReadyWhileThePreviewIsOpenIsScanned() throws Exception {
        cameraSees(ScanTest.PICTURES + "shoe.png");
        Intent opened = nextStarted(logIn());
        // The Catalogue is downloaded, then Brochures is generated: the recognizer holds Brochures.
        for (int position : new int[] {CATALOGUE, BROCHURES}) {
            ActivityController<SetActiveCollectionActivity> chooser = chooser();
            tap(chooser.get(), position);
            confirm();
            waitFor("the collection", chooser.get()::isFinishing);
            // The finished chooser is stopped before the next one opens.
            chooser.pause().stop();
        }
        ActivityController<SetActiveCollectionActivity> chooser = chooser();
        final PreviewActivity preview;
        // The user syncs the Catalogue, leaves the chooser, makes the Catalogue current and is back
        // on the preview before the sync ends.
        synchronized (server) {
            // The Catalogue is already downloaded, so this tap starts its sync at once, with no
            // dialog.
            tap(chooser.get(), CATALOGUE);
            chooser.pause().stop();
            TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("cataloguetoken");
            // No collection message is awaited, because the preview opens while the sync is still
            // pending.
            preview = preview(opened, null);
        }
        // The notice appears on the open preview once the sync finishes.
        waitFor("the notice", () -> withText(preview.getWindow().getDecorView(), "Your collection: Catalogue is now ready to use.") != null);

        preview.findViewById(R.id.scan_text).performClick();
        // A scan that reaches the results screen shows the Catalogue, not Brochures, is now being
        // used.
        assertEquals(ResultsApiResponse.class.getName(), nextStarted(preview).getComponent().getClassName());
    }

    private static ActivityController<SetActiveCollectionActivity> chooser() throws Exception {
        // Unlike CollectionsTest.chooser, this returns the controller so the tests can pause and
        // stop the chooser.
        ActivityController<SetActiveCollectionActivity> chooser = Robolectric.buildActivity(SetActiveCollectionActivity.class, new Intent()).setup();
        waitFor("the collections", () -> !((SwipeRefreshLayout) chooser.get().findViewById(R.id.swiperefresh)).isRefreshing());
        return chooser;
    }

    @Test
    public void aCollectionThatIsNotReadyIsNotScanned() throws Exception {
        cameraSees(ScanTest.PICTURES + "card.png");
        Intent opened = nextStarted(logIn());
        // Brochures has no bundle yet, so the current collection is not ready.
        TornedexPreferences.shareTornedexPreferences().saveCurrentTokenPreferences("brochurestoken");
        final PreviewActivity preview = preview(opened, null);

        preview.findViewById(R.id.scan_text).performClick();
        assertNotNull(withText(preview.getWindow().getDecorView(),
                "Your current collection is not ready. Go to settings to generate a bundle for the collection or select a different one"));
        // The searching indicator stays hidden because no search starts.
        assertFalse(preview.findViewById(R.id.searching).isShown());
    }

    @Test
    public void anArItemIsTrackedWhileTheCameraSeesItsPicture() throws Exception {
        final PreviewActivity preview = ScanTest.postersPreview(ScanTest.PICTURES + "arposter.png");
        preview.findViewById(R.id.scan_text).performClick();

        waitFor("the scene", () -> preview.findViewById(R.id.close_scene).isShown());
        // itemsOnTracking is a private preview field read by reflection; a value of 1 means the AR
        // item is being tracked.
        waitFor("the item to be tracked", () -> (int) ReflectionHelpers.getField(preview, "itemsOnTracking") == 1);
        preview.findViewById(R.id.close_scene).performClick();
        assertTrue(preview.findViewById(R.id.scan_text).isShown());

        preview.findViewById(R.id.scan_text).performClick();
        waitFor("the scene", () -> preview.findViewById(R.id.close_scene).isShown());
        // The camera now sees the plain poster, so the AR item's picture is gone from view.
        cameraSees(ScanTest.PICTURES + "poster.png");
        waitFor("the tracking lost dialog", () -> preview.findViewById(R.id.preview_layout_modal_dialog).isShown());
        assertEquals("Tracking lost", ScanTest.text(preview, R.id.preview_modal_title_dialog));
        assertTrue(preview.findViewById(R.id.scan_text).isShown());
    }

    @Test
    public void aModelThatCannotBeDownloadedIsReported() throws Exception {
        // The item at index 3 of the first collection gets models/missing.obj as the file of its
        // first content.
        JSONObject arPoster = ((JSONObject) ReflectionHelpers.getField(server, "data")).getJSONArray("collections")
                .getJSONObject(0).getJSONArray("items").getJSONObject(3);
        arPoster.getJSONObject("content").getJSONArray("contents").getJSONObject(0).put("file", "models/missing.obj");
        final PreviewActivity preview = ScanTest.postersPreview(ScanTest.PICTURES + "arposter.png");
        preview.findViewById(R.id.scan_text).performClick();

        // The missing model is reported by a toast, and the scene still opens.
        waitFor("the toast", () -> "Error loading some contents".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the scene", () -> preview.findViewById(R.id.close_scene).isShown());

        // Leaving the preview while the item is tracked ends the tracking.
        preview.finish();
        assertFalse(DalteNixTracking.Instance().isTracking());
    }

    @Test
    public void unityContentIsRefused() throws Exception {
        final PreviewActivity preview = ScanTest.postersPreview(ScanTest.PICTURES + "unity.png");
        preview.findViewById(R.id.scan_text).performClick();

        // The refusal appears in the preview's modal dialog.
        ScanTest.waitForDialog(preview);
        assertEquals("This app can't renderer unity items", ScanTest.text(preview, R.id.preview_modal_text_dialog));
    }

    @Test
    public void theReadyNoticeIsASnackbarOnThePreviewElseANotification() throws Exception {
        cameraSees(ScanTest.PICTURES + "poster.png");
        Context app = RuntimeEnvironment.getApplication();
        final PreviewActivity preview = preview(nextStarted(logIn()), null);
        Intent ready = new Intent("com.tornedex.action.collection_ready").putExtra("name", "Catalogue").putExtra("token", "cataloguetoken");
        // An ordered broadcast for the Catalogue, built by hand with the same action the app uses
        // for its ready notice.
        app.sendOrderedBroadcast(ready, null);
        waitFor("the snackbar", () -> withText(preview.getWindow().getDecorView(), "Your collection: Catalogue is now ready to use.") != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the preview is open, the notice is only the snackbar.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        preview.finish();
        // The same broadcast, sent after the preview has finished, becomes a notification.
        app.sendOrderedBroadcast(ready, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your collection: Catalogue is now ready to use.", shadowOf(notification).getContentText());
        // For the Catalogue, the notification opens the chooser.
        assertEquals(SetActiveCollectionActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // For the Posters token, the notification opens the preview instead.
        app.sendOrderedBroadcast(new Intent(ready).putExtra("token", "posterstoken"), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(PreviewActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
