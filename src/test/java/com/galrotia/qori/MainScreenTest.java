/*
 * Drives the main activity through its tab layout. launch starts SoundCloudStandIn and waits until
 * the static FragmentTabLayout.tabLayout holds three tabs. page finds a tab's fragment by the tag
 * its view pager gives it and returns that fragment's view. The tests check the tab titles,
 * opening a lyric and going back, a channel row starting ActivityMp3Channel with its name and URL,
 * and the empty-state texts on the third tab and on the downloaded-tracks screen. Started
 * activities are read from Robolectric's record of intents unless a test builds them itself.
 */
package com.galrotia.qori;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotia.qori.fragments.FragmentTabLayout;
import com.galrotia.qori.fragments.LirikListSoundCFragment;
import com.galrotia.qori.stubs.SoundCloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Shared with the other test classes. It returns once the tabs exist, though their pages may
     * still be loading data.
     */
    public static NavigationDrawerMain launch() throws Exception {
        SoundCloudStandIn.start();
        NavigationDrawerMain activity = Robolectric.buildActivity(NavigationDrawerMain.class).setup().get();
        // tabLayout is static, so this reads whichever instance assigned it last, here the one the
        // new activity created.
        Wait.until(() -> FragmentTabLayout.tabLayout.getTabCount() == 3);
        return activity;
    }

    @Test
    public void launcherShowsThreeTabs() throws Exception {
        launch();
        TabLayout tabs = FragmentTabLayout.tabLayout;
        String[] titles = {"MP3 LYRICS", "ALBUMS", "FAVORIT"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
    }

    @Test
    public void lyricTapShowsItsText() throws Exception {
        NavigationDrawerMain activity = launch();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new LirikListSoundCFragment()).commitNow();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tholaal Badru", list.getAdapter().getItem(1));

        // Opens the second lyric. Its detail view carries the id content, which is how the wait
        // below knows it has appeared.
        shadowOf(list).performItemClick(1);
        Wait.until(() -> activity.findViewById(R.id.content) != null);
        String text = ((TextView) activity.findViewById(R.id.content)).getText().toString();
        assertTrue(text, text.contains("min tsaniyyatil wada'"));
        // The lyric's markup must be rendered, not shown as raw tags.
        assertTrue(!text.contains("<p>"));

        // Back pops the detail: the content view must be gone and the list back.
        activity.onBackPressed();
        Wait.until(() -> activity.findViewById(R.id.content) == null && activity.findViewById(R.id.list) != null);
    }

    @Test
    public void channelOpensItsTracks() throws Exception {
        NavigationDrawerMain activity = launch();
        Wait.until(() -> channelList(activity).getAdapter() != null);
        // The second of the three channel rows is the one clicked.
        assertEquals(3, channelList(activity).getAdapter().getCount());
        shadowOf(channelList(activity)).performItemClick(1);

        // Robolectric records the intent instead of starting the activity. Its key extra holds the
        // channel title and its search URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMp3Channel.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"Murottal",
                        "https://api.soundcloud.com/tracks?linked_partitioning=1&offset=0&limit=50&q=murottal"},
                intent.getStringArrayExtra("key"));
    }

    private static ListView channelList(NavigationDrawerMain activity) {
        return (ListView) page(activity, 1).findViewById(R.id.list);
    }

    /** The view of the tab at that position, once the pager made it. */
    public static View page(NavigationDrawerMain activity, int position) {
        // Uses the tag a FragmentPagerAdapter gives its pages, android:switcher: plus the pager id
        // plus the position. It returns null until the pager has created that page.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        return fragment == null ? null : fragment.getView();
    }

    @Test
    public void localMp3ButtonOpensDownloadedListAndEmptyTextsShow() throws Exception {
        NavigationDrawerMain activity = launch();
        // Selects the third page so the pager creates it; the wait then reads that page's
        // empty-state text.
        FragmentTabLayout.viewPager.setCurrentItem(2);
        Wait.until(() -> "Belum ada bookmark".equals(visibleText(page(activity, 2))));

        // menu_item3 must start LocalMP3ShowActivity, which is then built from the recorded
        // intent.
        activity.findViewById(R.id.menu_item3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalMP3ShowActivity.class.getName(), intent.getComponent().getClassName());
        LocalMP3ShowActivity local = Robolectric.buildActivity(LocalMP3ShowActivity.class, intent).setup().get();
        Wait.until(() -> "Belum ada terdownload".equals(visibleText(local.getWindow().getDecorView())));
    }

    static String visibleText(View root) {
        // Both screens use the id emptyElementBookmark for their empty text. Returns null for a
        // missing root, a missing view or a hidden view, so the waits keep polling.
        TextView empty = root == null ? null : (TextView) root.findViewById(R.id.emptyElementBookmark);
        return empty != null && empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }
}
