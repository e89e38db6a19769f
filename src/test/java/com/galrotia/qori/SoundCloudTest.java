/*
 * Checks how search results reach the screens while SoundCloudStandIn answers requests. It covers
 * the first tab's grid filled from the keyword search, that grid's cache file and its reuse, a
 * channel's track list, the search dialog, and a search with no matches. openChannel builds
 * ActivityMp3Channel or SoundCloudActivity from a key extra of title plus query or URL, and
 * trackList waits for that activity's list. DownloadTest and PlayingTest reuse both helpers.
 */
package com.galrotia.qori;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrotia.qori.models.DataMp3;
import com.galrotia.qori.stubs.SoundCloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {

    @Before
    public void setUp() throws Exception {
        // Started before every test, since the screens under test fetch their tracks from it.
        SoundCloudStandIn.start();
    }

    private static RecyclerView grid(NavigationDrawerMain activity) throws InterruptedException {
        RecyclerView grid = MainScreenTest.page(activity, 0).findViewById(R.id.tracks_recycler_view);
        // Waits until every item has a laid-out row so that name() can read children by position.
        // Page 0 must already exist when this runs, or findViewById is called on null.
        Wait.until(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getItemCount());
        return grid;
    }

    private static String name(RecyclerView grid, int position) {
        // Child index equals adapter position only while every row is on screen and none has been
        // recycled.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void firstTabShowsKeywordResultsAndCachesThem() throws Exception {
        NavigationDrawerMain activity = MainScreenTest.launch();
        RecyclerView grid = grid(activity);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Nella Kharisma - Jaran Goyang", name(grid, 0));
        assertEquals("Bojo Galak", name(grid, 2));
        // Results are cached as data10.txt in dataDir/data_xml, the same file the next test writes
        // beforehand.
        File cache = new File(activity.getApplicationInfo().dataDir + "/data_xml/data10.txt");
        assertTrue(cache.exists());
        // The first row's info text must include a value taken from that track's data in the
        // response.
        assertTrue(((TextView) grid.getChildAt(0).findViewById(R.id.info)).getText().toString().contains("1520"));
    }

    @Test
    public void cachedResultsMakeNoRequest() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "data_xml");
        folder.mkdirs();
        // Seeds the cache with one track in the response's collection format before launch reads
        // it.
        try (FileWriter writer = new FileWriter(new File(folder, "data10.txt"))) {
            writer.write("{\"collection\":[{\"title\":\"Cached\",\"duration\":61000,\"artwork_url\":\"a-large.jpg\","
                    + "\"user\":{\"username\":\"U\"},\"playback_count\":5,\"stream_url\":\"https://api.soundcloud.com/tracks/1/stream\"}]}");
        }
        // Request count taken before launch; the same count afterwards proves the grid came from
        // the cached file.
        int searches = SoundCloudStandIn.searches();
        NavigationDrawerMain activity = MainScreenTest.launch();
        RecyclerView grid = grid(activity);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Cached", name(grid, 0));
        assertEquals(searches, SoundCloudStandIn.searches());
    }

    public static ListView trackList(Activity activity) throws InterruptedException {
        // Waits because the list may not be in the layout right after setup.
        Wait.until(() -> activity.findViewById(R.id.list) != null);
        return activity.findViewById(R.id.list);
    }

    public static ActivityMp3Channel openChannel(Class<? extends ActivityMp3Channel> type, String... key) {
        // Both activity types read the string array extra named key: the first element is the
        // title, the second the query or URL.
        Intent intent = new Intent().putExtra("key", key);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void channelShowsItsTracks() throws Exception {
        ActivityMp3Channel activity = openChannel(ActivityMp3Channel.class, "Sholawat",
                "https://api.soundcloud.com/tracks?linked_partitioning=1&offset=0&limit=50&q=sholawat");
        assertEquals("Sholawat", activity.getTitle());
        ListView list = trackList(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sholawat Nariyah", ((DataMp3) list.getAdapter().getItem(1)).getTitle());
        // The track's path is the stream URL taken from the response.
        assertEquals("https://api.soundcloud.com/tracks/5/stream?client_id=",
                ((DataMp3) list.getAdapter().getItem(1)).getPath());
    }

    @Test
    public void searchDialogTextGivesItsResults() throws Exception {
        NavigationDrawerMain main = MainScreenTest.launch();
        main.findViewById(R.id.menu_item1).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Mixed-case input must become a capitalized title and a lower-case query, as the intent's
        // extras show below.
        dialog.getInputEditText().setText("Bojo GALAK");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SoundCloudActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"Bojo Galak", "bojo galak"}, intent.getStringArrayExtra("key"));
        // Builds the recorded intent into a real activity to check the title and results of the
        // search it runs.
        Activity search = Robolectric.buildActivity(SoundCloudActivity.class, intent).setup().get();
        assertEquals("Bojo Galak", search.getTitle());
        ListView list = trackList(search);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void searchWithNoMatchShowsEmptyList() throws Exception {
        // With no match, the list still receives an adapter, which simply holds zero items.
        ListView list = trackList(openChannel(SoundCloudActivity.class, "Zzz Qqq", "zzz qqq"));
        assertEquals(0, list.getAdapter().getCount());
    }
}
