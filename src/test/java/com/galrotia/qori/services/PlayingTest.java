/*
 * Drives ExoPlayerService. A new service is set up before each test and destroyed after it. Tests
 * call its playback methods directly, send actions through onStartCommand, or use a channel screen
 * bound to the service. Tracks from streamed point at stream URLs, and stored TrackDal rows make a
 * track play from its local file instead. The tests cover row taps, next, previous and shuffle,
 * end-of-track behaviour under replay settings 2 and 1, pause and resume including phone-state
 * broadcasts, the notification's intent and stop action, release after a playback error, and
 * stored downloads.
 */
package com.galrotia.qori.services;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galrotia.qori.ActivityMp3Channel;
import com.galrotia.qori.R;
import com.galrotia.qori.SoundCloudTest;
import com.galrotia.qori.Wait;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.models.DataMp3;
import com.galrotia.qori.stubs.SoundCloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ExoPlayerService service;

    @Before
    public void setUp() throws Exception {
        SoundCloudStandIn.start();
        service = Robolectric.setupService(ExoPlayerService.class);
    }

    /** isPlaying is static: a player left running would answer for the next test's. */
    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * Shared with DownloadTest; path and download path start as the same stream URL, so a stored
     * row can later be matched by either.
     */
    static DataMp3 streamed(int id) {
        DataMp3 track = new DataMp3();
        track.setTitle("Track " + id);
        track.setPath("https://api.soundcloud.com/tracks/" + id + "/stream?client_id=");
        track.setDownloadPath(track.getPath());
        return track;
    }

    private static ArrayList<DataMp3> tracks(int count) {
        ArrayList<DataMp3> tracks = new ArrayList<>();
        // Ids start at 1, so position i holds Track i+1; for example, position 1 holds Track 2.
        for (int i = 1; i <= count; i++) {
            tracks.add(streamed(i));
        }
        return tracks;
    }

    private String notificationTitle() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the last foreground notification's RemoteViews to read the track title it
        // shows.
        return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.status_bar_track_name))
                .getText().toString();
    }

    @Test
    public void tappingRowPlaysThatTrack() throws Exception {
        // Routes bindService for ExoPlayerService to this service's binder, so the tapped row
        // plays on the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExoPlayerService.class), service.onBind(new Intent()));
        ActivityMp3Channel channel = SoundCloudTest.openChannel(ActivityMp3Channel.class, "Murottal",
                "https://api.soundcloud.com/tracks?linked_partitioning=1&offset=0&limit=50&q=murottal");
        // Taps the second row, position 1, which must become the playing index.
        shadowOf(SoundCloudTest.trackList(channel)).performItemClick(1);
        Wait.until(() -> service.getTrack() != null && service.isPlay());
        assertEquals("Murottal Ar-Rahman", service.getTrack().getTitle());
        assertEquals("Murottal Ar-Rahman", notificationTitle());
        assertEquals(Integer.valueOf(1), service.getPosindexlagu());
    }

    @Test
    public void nextAndPrevWrapAndShufflePicksAnother() {
        service.play(tracks(3), 0);
        // Previous from position 0 wraps to 2, the last of three; next from 2 wraps back to 0.
        service.prevSong();
        assertEquals(Integer.valueOf(2), service.getPosindexlagu());
        service.nextSong();
        assertEquals(Integer.valueOf(0), service.getPosindexlagu());
        // The notification's next action sent as an intent: from position 0 it moves to Track 2
        // and refreshes the notification.
        service.onStartCommand(new Intent(app, ExoPlayerService.class).setAction("com.galrotia.qori.services.next"), 0, 1);
        assertEquals("Track 2", service.getTrack().getTitle());
        assertEquals("Track 2", notificationTitle());

        service.setShuffle(true);
        // With three tracks and shuffle on, each of eight nexts must land on a position different
        // from the one before.
        for (int i = 0; i < 8; i++) {
            int before = service.getPosindexlagu();
            service.nextSong();
            assertNotEquals(before, (int) service.getPosindexlagu());
        }
    }

    @Test
    public void endOfTrackFollowsReplaying() throws Exception {
        // With replay setting 2, the first track must restart when it ends: elapsed time passes
        // 1.5 s, then drops below 1 s while the index stays 0.
        service.setReplaying(2);
        service.play(tracks(2), 0);
        Wait.until(() -> service.getElapsedTime() > 1500);
        Wait.until(() -> service.isPlay() && service.getElapsedTime() < 1000);
        assertEquals(Integer.valueOf(0), service.getPosindexlagu());

        // With setting 1, playback moves on to the next track when the current one ends.
        service.setReplaying(1);
        Wait.until(() -> service.getPosindexlagu() == 1);
        assertEquals("Track 2", service.getTrack().getTitle());
    }

    @Test
    public void playStopPauseResumeAndPhoneCalls() throws Exception {
        service.play(tracks(1), 0);
        Wait.until(() -> service.isPlay());
        // playStop toggles: here it pauses, and further down it resumes.
        service.playStop();
        assertFalse(service.isPlay());
        // Seeking while paused must not start playback once buffering ends.
        service.seek(500);
        Wait.until(() -> !service.isBuffering());
        assertFalse(service.isPlay());
        service.playStop();
        assertTrue(service.isPlay());

        service.pause();
        assertFalse(service.isPlay());
        // pause also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.resume();
        Wait.until(() -> service.isPlay());

        // A ringing phone-state broadcast must pause playback and an idle one resume it, so the
        // service has to be registered for PHONE_STATE.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        Wait.until(() -> !service.isPlay());
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
        Wait.until(() -> service.isPlay());
    }

    @Test
    public void notificationOpensAppStopReleasesPlayerAndRestartIsQuiet() throws Exception {
        // A null intent, as a sticky restart delivers, is accepted and answered with START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        service.play(tracks(1), 0);
        Wait.until(() -> service.isPlay());
        // The notification's content intent must resolve to an activity.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertNotNull(app.getPackageManager().resolveActivity(open, 0));

        // After the stopforeground action, playStop must leave playback stopped rather than toggle
        // it back on.
        service.onStartCommand(new Intent(app, ExoPlayerService.class)
                .setAction("com.galrotia.qori.services.stopforeground"), 0, 2);
        service.playStop();
        assertFalse(service.isPlay());
    }

    @Test
    public void playbackErrorReleasesPlayerAndWifiLock() throws Exception {
        // Counts player threads first, so the wait below can see the failed player's thread go
        // away.
        long players = playbackThreads();
        File notAudio = new File(app.getFilesDir(), "notes.mp3");
        Files.write(notAudio.toPath(), "not audio".getBytes());
        ArrayList<DataMp3> list = tracks(1);
        // Points the track at a local file of plain text, which the player cannot decode.
        list.get(0).setPath(notAudio.getPath());
        service.play(list, 0);
        Wait.until(() -> service.getErrorLink());
        // No wifi lock may stay held after the error.
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).getActiveLockCount());
        Wait.until(() -> playbackThreads() <= players);
    }

    private static long playbackThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void storedDownloadPlaysFromItsFileAndMissingFileStaysUnprepared() throws Exception {
        File local = new File(app.getFilesDir(), "local.mp3");
        Files.copy(Paths.get("stubs/track.mp3"), local.toPath());
        DataMp3 downloaded = streamed(1);
        downloaded.setPath(local.getPath());
        downloaded.setDownloaded(1);
        DataMp3 missing = streamed(2);
        missing.setPath(new File(app.getFilesDir(), "gone.mp3").getPath());
        missing.setDownloaded(1);
        TrackDal dal = new TrackDal(app);
        dal.getConnect();
        dal.insertTrack(downloaded);
        dal.insertTrack(missing);
        dal.close();

        // Tracks 1 and 2 match the stored rows by download path, so the service plays their stored
        // local paths instead of the streams.
        service.play(tracks(2), 0);
        assertEquals(local.getPath(), service.getTrack().getPath());
        // A total time over 1.5 s shows the local file was actually prepared.
        Wait.until(() -> service.isPlay() && service.getTotalTime() > 1500);

        service.nextSong();
        assertEquals(missing.getPath(), service.getTrack().getPath());
        // Runs the main looper a few times; a stored file that is missing must leave the service
        // neither playing nor buffering.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(app.getMainLooper()).idle();
        }
        assertFalse(service.isPlay());
        assertFalse(service.isBuffering());
    }
}
