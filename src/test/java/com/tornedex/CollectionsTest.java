/*
 * Checks the collection chooser after a login against the test server. It checks the rows shown
 * for each collection, that a tap on a cloud collection makes it current and closes the chooser
 * with result 1, and that a swipe fetches the list again. Helpers open the chooser and wait for
 * its first load, build a row view through the list's adapter, and read a text view from a row.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornedex.activity.SetActiveCollectionActivity;
import com.tornedex.activity.fragments.CollectionsFragment;
import com.tornedex.application.TornedexApplication;
import com.tornedex.application.TornedexPreferences;
import com.tornedex.classes.Collection;
import com.tornedex.servicerecognition.R;

import org.junit.Test;

import java.util.List;

public class CollectionsTest extends AppTest {

    static FragmentActivity chooser() throws Exception {
        final FragmentActivity chooser = start(SetActiveCollectionActivity.class, new Intent());
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) chooser.findViewById(R.id.swiperefresh);
        // The chooser is ready once its swipe-refresh indicator stops, which marks the end of its
        // first load.
        waitFor("the collections", () -> !refresh.isRefreshing());
        return chooser;
    }

    static View row(FragmentActivity chooser, int position) {
        ListView list = (ListView) chooser.findViewById(R.id.collections_fragment_listview);
        // No view is passed for reuse, so the adapter builds a new row. The tests keep reading
        // this same view, and its token and thumbnails are filled in after it is built.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheAccountsCollectionsAndATapOnACloudOneMakesItCurrent() throws Exception {
        logIn();
        // Position 1 is saved first, so the tap on row 0 has to change it.
        TornedexPreferences.shareTornedexPreferences().saveActiveCurrentPosition(1);
        final FragmentActivity chooser = chooser();

        final View posters = row(chooser, 0);
        assertEquals("Posters", text(posters, R.id.collection_detail_name));
        assertEquals(Collection.TYPE_CLOUD, text(posters, R.id.collection_detail_type));
        assertEquals("Ready", text(posters, R.id.collection_detail_status));
        waitFor("the token", () -> "posterstoken".equals(text(posters, R.id.collection_detail_token)));
        assertEquals(Collection.TYPE_DEVICE, text(row(chooser, 2), R.id.collection_detail_type));
        assertEquals("Not ready", text(row(chooser, 2), R.id.collection_detail_status));
        waitFor("the thumbnails", () -> ((ImageView) posters.findViewById(R.id.collection_detail_im4)).getDrawable() instanceof BitmapDrawable);

        ListView list = (ListView) chooser.findViewById(R.id.collections_fragment_listview);
        // The row view and its position are passed as the list would pass them on a real tap.
        list.performItemClick(posters, 0, 0);

        assertEquals(0, TornedexPreferences.shareTornedexPreferences().getActiveCurrentPosition());
        assertEquals(0, TornedexPreferences.shareTornedexPreferences().getActiveScanMode());
        assertEquals(1, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aSwipeReloadsTheList() throws Exception {
        logIn();
        FragmentActivity chooser = chooser();
        List<Collection> before = TornedexApplication.mListUserCollections;

        ((CollectionsFragment) chooser.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) chooser.findViewById(R.id.swiperefresh);
        // The reload swaps in a new list object, so a change of identity, not of size, shows that
        // it happened. The size check follows because the server still has three collections.
        waitFor("the reload", () -> TornedexApplication.mListUserCollections != before && !refresh.isRefreshing());

        assertNotSame(before, TornedexApplication.mListUserCollections);
        assertEquals(3, TornedexApplication.mListUserCollections.size());
    }
}
