/*
 * Exercises AudioDownloaderService directly. onHandleIntent runs one download on the calling
 * thread, while onStartCommand returns as a download thread works. Results are read back from the
 * broadcasts the service sent, from Robolectric's record of started services, and from TrackDal.
 * Tracks come from PlayingTest.streamed, and downloads land in the QoriMP3 folder on external
 * storage. The tests cover a good and a failing URL, a response without a length, skipping a
 * stored download, cancelling from DownloadProgressActivity or from an outdated row, and the
 * bookmark button feeding the third tab.
 */
package com.galrotia.qori.services;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotia.qori.ActivityMp3Channel;
import com.galrotia.qori.DownloadProgressActivity;
import com.galrotia.qori.MainScreenTest;
import com.galrotia.qori.NavigationDrawerMain;
import com.galrotia.qori.R;
import com.galrotia.qori.SoundCloudTest;
import com.galrotia.qori.Wait;
import com.galrotia.qori.confs.constants;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.fragments.FragmentTabLayout;
import com.galrotia.qori.models.DataMp3;
import com.galrotia.qori.stubs.SoundCloudStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service writes downloads into this folder; the tests count its files to see what was
     * kept or deleted.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "QoriMP3");
    private AudioDownloaderService service;

    @Before
    public void setUp() throws Exception {
        SoundCloudStandIn.start();
        // Only create() is called, so every onStartCommand and onHandleIntent call is made by the
        // tests themselves, with start ids they choose.
        service = Robolectric.buildService(AudioDownloaderService.class).create().get();
    }

    private static Intent request(DataMp3 track) {
        // Puts the track under INDEX_KEY, the extra from which the service takes a download
        // request.
        return new Intent().putExtra(constants.INDEX_KEY, track);
    }

    /** The broadcasts so far, copied: the download thread may be adding to them meanwhile. */
    private List<Intent> sent() {
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        // Drops null entries so callers can read extras from every intent without checking for
        // null.
        sent.removeIf(Objects::isNull);
        return sent;
    }

    private boolean broadcast(int state) {
        for (Intent intent : sent()) {
            // A default of -1 means a broadcast without a state extra never matches the service's
            // codes.
            if (intent.getIntExtra(AudioDownloaderService.DOWNLOAD_STATE, -1) == state) {
                return true;
            }
        }
        return false;
    }

    private DataMp3 stored(DataMp3 track) {
        TrackDal dal = new TrackDal(app);
        dal.getConnect();
        // Returns null when no stored row has that download path, which the cancel test relies on.
        DataMp3 stored = dal.getTrackByDownloadPath(track.getDownloadPath());
        dal.close();
        return stored;
    }

    @Test
    public void downloadWritesFileAndBadUrlKeepsIt() {
        DataMp3 track = PlayingTest.streamed(4);
        // Runs on this thread, so its broadcasts and stored row can be asserted straight after.
        service.onHandleIntent(request(track));
        assertTrue(broadcast(AudioDownloaderService.OK_CODE));
        DataMp3 stored = stored(track);
        assertEquals(1, stored.getDownloaded());
        // The same length as stubs/track.mp3 shows the whole response body was written to the
        // stored path.
        assertEquals(new File("stubs/track.mp3").length(), new File(stored.getPath()).length());

        // Id 99 has no track behind it, so this download fails; the folder must still hold only
        // the first file.
        service.onHandleIntent(request(PlayingTest.streamed(99)));
        assertTrue(broadcast(AudioDownloaderService.FILE_NOT_FOUND_CODE));
        assertEquals(1, folder.list().length);
        assertTrue(new File(stored.getPath()).exists());
    }

    @Test
    public void downloadWithoutLengthReportsNoNegativePercent() throws Exception {
        byte[] audio = Files.readAllBytes(Paths.get("stubs/track.mp3"));
        // A loopback server on a free port, so this response can omit its content length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 in sendResponseHeaders sends a chunked body with no declared size, so
            // the service cannot know the total.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        DataMp3 track = PlayingTest.streamed(7);
        track.setDownloadPath("http://localhost:" + server.getAddress().getPort() + "/song.mp3");
        service.onHandleIntent(request(track));
        server.stop(0);
        assertTrue(broadcast(AudioDownloaderService.OK_CODE));
        for (Intent intent : sent()) {
            // Every progress value sent must be zero or more.
            assertTrue(intent.getIntExtra(AudioDownloaderService.PERCENT_KEY, 0) >= 0);
        }
    }

    @Test
    public void downloadedTrackIsSkipped() {
        DataMp3 track = PlayingTest.streamed(4);
        track.setPath("/sdcard/kept.mp3");
        track.setDownloaded(1);
        TrackDal dal = new TrackDal(app);
        dal.getConnect();
        // Stored as already downloaded under the same download path that the request below
        // carries.
        dal.insertTrack(track);
        dal.close();

        // A new track object with the same URL; the service must find the stored row and do
        // nothing.
        service.onHandleIntent(request(PlayingTest.streamed(4)));
        // No broadcast at all may be sent, not even a starting state.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(folder.exists() && folder.list().length > 0);
    }

    @Test
    public void cancelFromProgressScreenStopsDownload() throws Exception {
        DataMp3 track = PlayingTest.streamed(6);
        // Creating the progress screen starts the service to ask for the queue. That intent is
        // kept here and delivered later by hand.
        DownloadProgressActivity screen = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
        Intent askQueue = shadowOf(app).getNextStartedService();
        // Start id 1 begins the download on the service's thread.
        service.onStartCommand(request(track), 0, 1);
        // Waits up to about five seconds for the first progress broadcast, so the download is
        // under way before the lock is taken.
        for (int i = 0; i < 250 && sent().stream().noneMatch(sent -> sent.hasExtra(AudioDownloaderService.PERCENT_KEY)); i++) {
            Thread.sleep(20);
        }
        // The download takes the service's lock before each chunk, so holding it keeps the
        // download going, however slow this machine, until the screen has sent its cancel.
        synchronized (service) {
            // Delivers the screen's queue request so that its list shows the running download.
            service.onStartCommand(askQueue, 0, 2);
            ListView list = screen.findViewById(R.id.list);
            Wait.until(() -> list.getChildCount() == 1);
            assertEquals("Track 6", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());

            list.getChildAt(0).findViewById(R.id.cancel).performClick();
            Intent cancel = shadowOf(app).getNextStartedService();
            // The cancel carries the row's index, 0 for the only row.
            assertEquals(0, cancel.getIntExtra(AudioDownloaderService.STOP_ID_KEY, -1));
            service.onStartCommand(cancel, 0, 3);
        }
        Wait.until(() -> broadcast(AudioDownloaderService.CANCEL_DOWNLOAD_CODE));
        // Cancelling deletes the partial file and leaves no stored row for the track.
        assertEquals(0, folder.list().length);
        assertEquals(null, stored(track));

        // The same track can be requested again after a cancel, and this time it completes.
        service.onStartCommand(request(track), 0, 4);
        Wait.until(() -> broadcast(AudioDownloaderService.OK_CODE));
        assertEquals(1, stored(track).getDownloaded());
    }

    @Test
    public void cancelFromStaleRowRemovesThatTrack() throws Exception {
        // Two requests are queued in order: track 5 first, then track 6.
        service.onStartCommand(request(PlayingTest.streamed(5)), 0, 1);
        service.onStartCommand(request(PlayingTest.streamed(6)), 0, 2);
        // Row 0 was the first track's, which the screen had not yet updated.
        service.onStartCommand(new Intent().putExtra(AudioDownloaderService.STOP_ID_KEY, 0)
                .putExtra(constants.TRACKS_KEY, PlayingTest.streamed(6)), 0, 3);
        // Keeps the last broadcast that carries a queue, which reflects the state after the
        // cancel.
        ArrayList<DataMp3> queue = new ArrayList<>();
        for (Intent intent : sent()) {
            if (intent.hasExtra(constants.TRACKS_KEY)) {
                queue = (ArrayList<DataMp3>) intent.getSerializableExtra(constants.TRACKS_KEY);
            }
        }
        // The track named in TRACKS_KEY is removed, not whatever sits at row 0 now, so only track
        // 5 remains.
        assertEquals(1, queue.size());
        assertEquals("Track 5", queue.get(0).getTitle());
        // Track 5 still finishes after the removal.
        Wait.until(() -> broadcast(AudioDownloaderService.OK_CODE));
    }

    @Test
    public void bookmarkButtonFillsFavoritTab() throws Exception {
        ActivityMp3Channel channel = SoundCloudTest.openChannel(ActivityMp3Channel.class, "Sholawat",
                "https://api.soundcloud.com/tracks?linked_partitioning=1&offset=0&limit=50&q=sholawat");
        ListView tracks = SoundCloudTest.trackList(channel);
        Wait.until(() -> tracks.getChildCount() == 2);
        // Bookmarks the second track, the one expected in the third tab's list below.
        tracks.getChildAt(1).findViewById(R.id.bookmark).performClick();

        NavigationDrawerMain main = MainScreenTest.launch();
        // Page 2 exists only once the pager has made it, so the wait checks it for null before
        // reading its list.
        FragmentTabLayout.viewPager.setCurrentItem(2);
        Wait.until(() -> MainScreenTest.page(main, 2) != null
                && ((ListView) MainScreenTest.page(main, 2).findViewById(R.id.list)).getChildCount() == 1);
        ListView favorit = MainScreenTest.page(main, 2).findViewById(R.id.list);
        assertEquals("Sholawat Nariyah", ((DataMp3) favorit.getAdapter().getItem(0)).getTitle());
    }
}
