/*
 * Tests the app's screens besides scanning under Robolectric: collection token list, help pager,
 * FAQ and support links, scanning settings, login page links, offline notices, an info overlay and
 * push notifications. Each test starts the screen it needs with the shared helpers, clicks views
 * found by id or visible text, and checks the next started intent, saved preferences, result codes
 * or finishing state. drag sends a scripted swipe and is reused by ScanTest; tokenRow idles the
 * main looper before scanning list rows, so posted list updates are in place.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tornedex.activity.ActiveCollectionActivity;
import com.tornedex.activity.AddNewTokenActivity;
import com.tornedex.activity.FAQSupportActivity;
import com.tornedex.activity.HelpPagerActivity;
import com.tornedex.activity.LoginFragmentActivity;
import com.tornedex.activity.NoInternetActivity;
import com.tornedex.activity.PreviewActivity;
import com.tornedex.activity.SavedTokensActivity;
import com.tornedex.activity.ScanningSettingsActivity;
import com.tornedex.activity.SetActiveCollectionActivity;
import com.tornedex.activity.TransparentActivity;
import com.tornedex.activity.WebActivity;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.craftarutil.DalteNixCaseView;
import com.tornedex.notifications.GcmIntentService;
import com.tornedex.servicerecognition.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    private static void assertStarted(Class<?> type, Intent intent) {
        // Compared by class name, as the intent holds only the component name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static View tokenRow(Activity tokens, String token) {
        // Idling applies list changes posted to the main looper; a null result, when no laid-out
        // row shows the token, is how deletion is confirmed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) tokens.findViewById(R.id.tokens_fragment_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (token.contentEquals(((TextView) row.findViewById(R.id.tokens_fragment_detail_token)).getText())) return row;
        }
        return null;
    }

    static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // Every event is at the vertical middle of the view.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Four MOVE events at even steps: from 95 to 5 they land at 72.5, 50, 27.5 and 5, each 20
        // ms apart, then UP at 100 ms.
        for (int step = 1; step <= 4; step++) {
            float x = fromX + (toX - fromX) * step / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void tokensTabListsChoosesDeletesAndAddsTokens() throws Exception {
        launch();
        TornedexPreferences preferences = TornedexPreferences.shareTornedexPreferences();
        preferences.saveTokenList(TornedexApplication.DEFAULT_TOKEN, "Tornedex Demo Collection", 1, 0);
        Intent tokensTab = new Intent().putExtra("SELECT_TOKENS_TAB", true);
        Activity tokens = start(SetActiveCollectionActivity.class, tokensTab);

        View demo = tokenRow(tokens, TornedexApplication.DEFAULT_TOKEN);
        assertEquals("Tornedex Demo Collection", ((TextView) demo.findViewById(R.id.tokens_fragment_detail_name)).getText().toString());
        assertNotNull(tokenRow(tokens, "YOUR_DEMO_COLLECTION_TOKEN"));

        View delete = demo.findViewById(R.id.delete_token);
        drag(demo, demo.getWidth() - 5, 5);
        // The leftward swipe slides the front view left by the delete button's width, revealing
        // it; 0.5 allows for rounding.
        assertEquals(-delete.getWidth(), demo.findViewById(R.id.token_view).getTranslationX(), 0.5);
        delete.performClick();
        // Deletion marks the key with "DELETED" rather than removing it, the row disappears and
        // one token remains.
        assertEquals("DELETED", TornedexApplication.preferencesTokenList.getString(TornedexApplication.DEFAULT_TOKEN, null));
        assertEquals(null, tokenRow(tokens, TornedexApplication.DEFAULT_TOKEN));
        assertEquals(1, preferences.getTokenList().size());

        tokens.findViewById(R.id.tokens_fragment_button_float).performClick();
        assertStarted(AddNewTokenActivity.class, nextStarted(tokens));

        // With the collection mode active, choosing a token returns result code 1 and finishes;
        // the same choice on a new screen below returns 0.
        preferences.saveActiveScanMode(TornedexApplication.ACTIVE_MODE_COLLECTION);
        tokenRow(tokens, "YOUR_DEMO_COLLECTION_TOKEN").findViewById(R.id.token_view).performClick();
        assertEquals(1, shadowOf(tokens).getResultCode());
        assertEquals(1, preferences.getActiveScanMode());
        assertTrue(tokens.isFinishing());

        Activity again = start(SetActiveCollectionActivity.class, tokensTab);
        tokenRow(again, "YOUR_DEMO_COLLECTION_TOKEN").findViewById(R.id.token_view).performClick();
        assertEquals(0, shadowOf(again).getResultCode());
    }

    @Test
    public void helpPagerShowsFourPagesFromTheAskedOneAndItsButtonsWork() throws Exception {
        launch();
        // Page extra 2 opens the third of the four pages.
        Activity help = start(HelpPagerActivity.class, new Intent().putExtra("page", 2));
        ViewPager pager = (ViewPager) help.findViewById(R.id.fragment_tab_helppager_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(help.findViewById(R.id.fragment_tab_helppager_indicator).isShown());
        // A second pager is built and recreated only to run its restore path without throwing.
        Robolectric.buildActivity(HelpPagerActivity.class, new Intent()).setup().recreate();

        // Not logged in, "Log in" just finishes help.
        withText(help.getWindow().getDecorView(), "Log in").performClick();
        assertTrue(help.isFinishing());

        // A saved user key counts as logged in: "Log in" now toasts and keeps help open, and the
        // demo button sets the demo token.
        TornedexPreferences.shareTornedexPreferences().saveKeyPreferences("key-user");
        Activity logged = start(HelpPagerActivity.class, new Intent());
        withText(logged.getWindow().getDecorView(), "Log in").performClick();
        assertFalse(logged.isFinishing());
        assertEquals("You're currently logged", ShadowToast.getTextOfLatestToast());
        withText(logged.getWindow().getDecorView(), "Check out demos").performClick();
        assertEquals("YOUR_DEMO_COLLECTION_TOKEN", TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences());
        Intent preview = nextStarted(logged);
        assertStarted(PreviewActivity.class, preview);
        assertEquals("yes", preview.getStringExtra("trycraftar"));

        Activity closed = start(HelpPagerActivity.class, new Intent());
        closed.findViewById(R.id.fragment_tab_helppager_close).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void signUpFromHelpShowsTheSignUpTab() throws Exception {
        Activity login = start(LoginFragmentActivity.class, nextStarted(launch()));
        login.findViewById(R.id.btn_help_about).performClick();

        // The help screen opened for a result clicks "Sign up"; the result moves the login pager
        // to tab 1, which loads the sign-up page.
        runForResult(login, help -> withText(help.getWindow().getDecorView(), "Sign up").performClick());

        assertEquals(1, ((ViewPager) login.findViewById(R.id.fragment_tab_view_pager)).getCurrentItem());
        WebView signUp = (WebView) login.findViewById(R.id.activity_web);
        assertEquals("https://my.daltenix.net/accounts/signup/", shadowOf(signUp).getLastLoadedUrl());
    }

    @Test
    public void faqOpensTheHelpPagesAndTheSupportAddresses() throws Exception {
        launch();
        Activity faq = start(FAQSupportActivity.class, new Intent());
        View root = faq.getWindow().getDecorView();
        String[] questions = {"What is DalteNix?", "What can I use the app for?", "How should I scan?", "How do on-device collections work?"};
        for (int page = 0; page < questions.length; page++) {
            withText(root, questions[page]).performClick();
            Intent help = nextStarted(faq);
            assertStarted(HelpPagerActivity.class, help);
            assertEquals(page, help.getIntExtra("page", -1));
        }
        String[][] links = {{"Send feedback", "http://support.example/customer/portal/questions/new"},
                {"Help centre", "http://support.example?utm_source=DalteNix%20App&utm_medium=&utm_campaign=SupportTornedex"},
                {"Blog", "http://blog.example/releases/?utm_source=DalteNix%20App&utm_medium=&utm_campaign=TornedexBlog"}};
        // Each link opens WebActivity, and the loaded address is compared exactly, query string
        // included.
        for (String[] link : links) {
            withText(root, link[0]).performClick();
            Intent web = nextStarted(faq);
            assertStarted(WebActivity.class, web);
            Activity page = start(WebActivity.class, web);
            assertEquals(link[1], shadowOf((WebView) page.findViewById(R.id.activity_web)).getLastLoadedUrl());
        }

        // Back from the FAQ starts the preview and finishes the FAQ.
        faq.onBackPressed();
        assertStarted(PreviewActivity.class, nextStarted(faq));
        assertTrue(faq.isFinishing());
    }

    @Test
    public void scanningSettingsSaveTheChoiceAndTheSettingsScreenShowsIt() throws Exception {
        launch();
        TornedexPreferences.shareTornedexPreferences().saveActiveScanMode(1);
        ActivityController<ActiveCollectionActivity> settings = Robolectric.buildActivity(ActiveCollectionActivity.class, new Intent()).setup();
        settings.get().findViewById(R.id.active_button_scan_mode).performClick();
        Intent scanIntent = nextStarted(settings.get());
        Activity scan = start(ScanningSettingsActivity.class, scanIntent);
        // Opened from the scan mode button, the screen shows only the scan mode group, with single
        // checked.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanning_layout_scan_mode).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.scanning_layout_api_mode).getVisibility());
        assertTrue(((RadioButton) scan.findViewById(R.id.scanning_layout_radiobutton_single)).isChecked());
        // Picking finder saves 1 and sets the static CAMERA_TYPE as well.
        scan.findViewById(R.id.scanning_layout_radiobutton_finder).performClick();
        assertEquals(1, TornedexPreferences.shareTornedexPreferences().getScanModePreferences());
        assertEquals(TornedexApplication.CAMERA_TYPE_FINDER, TornedexApplication.CAMERA_TYPE);

        settings.get().findViewById(R.id.active_button_api_response).performClick();
        Activity api = start(ScanningSettingsActivity.class, nextStarted(settings.get()));
        assertEquals(View.VISIBLE, api.findViewById(R.id.scanning_layout_api_mode).getVisibility());
        api.findViewById(R.id.scanning_layout_radiobutton_on).performClick();
        assertEquals(TornedexApplication.API_ON, TornedexPreferences.shareTornedexPreferences().getApiModePreferences());

        // After pause and resume the buttons show the saved choices, "Finder" and "On".
        settings.pause().resume();
        assertEquals("Finder", ((TextView) settings.get().findViewById(R.id.active_button_scan_mode)).getText().toString());
        assertEquals("On", ((TextView) settings.get().findViewById(R.id.active_button_api_response)).getText().toString());
    }

    @Test
    public void loginPageLinksToForgotPasswordHelpAndTheDemo() throws Exception {
        Activity login = start(LoginFragmentActivity.class, nextStarted(launch()));
        login.findViewById(R.id.btn_forgot_pass).performClick();
        Intent forgot = nextStarted(login);
        assertStarted(WebActivity.class, forgot);
        // The reset address travels as the "url" extra rather than being loaded here.
        assertEquals("https://my.daltenix.net/accounts/password/reset/", forgot.getStringExtra("url"));

        login.findViewById(R.id.btn_help_about).performClick();
        assertStarted(HelpPagerActivity.class, nextStarted(login));

        // Before another token is saved, the try button opens the demo preview on the default
        // token; after one is saved it opens SavedTokensActivity.
        login.findViewById(R.id.btn_try_daltenix).performClick();
        Intent demo = nextStarted(login);
        assertStarted(PreviewActivity.class, demo);
        assertEquals("yes", demo.getStringExtra("trycraftar"));
        assertEquals(TornedexApplication.DEFAULT_TOKEN, TornedexPreferences.shareTornedexPreferences().getCurrentTokenPreferences());

        TornedexPreferences.shareTornedexPreferences().saveTokenList("posterstoken", "Posters", 1, 0);
        login.findViewById(R.id.btn_try_daltenix).performClick();
        assertStarted(SavedTokensActivity.class, nextStarted(login));
    }

    @Test
    public void offlineTheLoginScreenSaysSoAndTheSignUpTabShowsItsOfflinePage() throws Exception {
        Activity splash = launch();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline before the login screen starts makes it start NoInternetActivity at once;
        // the notice's button finishes it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity login = start(LoginFragmentActivity.class, nextStarted(splash));

        Intent noInternet = nextStarted(login);
        assertStarted(NoInternetActivity.class, noInternet);
        Activity notice = start(NoInternetActivity.class, noInternet);
        notice.findViewById(R.id.no_internet_button).performClick();
        assertTrue(notice.isFinishing());

        ((ViewPager) login.findViewById(R.id.fragment_tab_view_pager)).setCurrentItem(1);
        // Idling lets the sign-up tab build its page before its offline text is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(withText(login.getWindow().getDecorView(), "Connect to the Internet to sign up."));
    }

    @Test
    public void theInfoButtonExplainsSharing() throws Exception {
        launch();
        TornedexPreferences.shareTornedexPreferences().saveActiveScanMode(1);
        Activity settings = start(ActiveCollectionActivity.class, new Intent());
        settings.findViewById(R.id.active_button_info_share).performClick();

        Activity info = start(TransparentActivity.class, nextStarted(settings));
        View explanation = withText(info.getWindow().getDecorView(), "Share these settings");
        assertTrue(explanation.isShown());
        // The explanation sits on a background of the app colour, and a newly built
        // DalteNixCaseView starts GONE.
        assertEquals(info.getResources().getColor(R.color.tornedex), ((ColorDrawable) ((View) explanation.getParent()).getBackground()).getColor());
        assertEquals(View.GONE, new DalteNixCaseView(info, "Title", "Text").getVisibility());
        ((View) explanation.getParent()).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsAddress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("data", "{\"news\": \"A new demo is out\", \"web\": \"https://www.tornedex.example/news\"}");
        // The push broadcast with a JSON "data" extra makes the receiver start GcmIntentService,
        // which is then built and run directly with handleIntent.
        app.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("A new demo is out", shadowOf(notification).getContentText());
        // The notification's tap opens a view intent for the "web" field of the payload.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.tornedex.example/news", opened.getDataString());

        // A payload without an address, or without news, still gives a notification.
        service.putExtra("data", "{\"news\": \"A new demo is out\"}");
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // Without a "web" field no tap action is attached.
        assertNull(shadowOf(notifications).getAllNotifications().get(0).contentIntent);
        service.putExtra("data", "{\"web\": \"https://www.tornedex.example/news\"}");
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // A "web" field alone still attaches the view intent.
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).contentIntent);
    }
}
