/*
 * Checks the track store and the settings and file helpers against the Robolectric application.
 * TrackDal is tested on lookups by download path, bookmarked and downloaded filters, and an update
 * that must still be there after closing and reopening a connection. JsonUtils is tested on its
 * bundled settings, on saving a stream into the data_xml folder and reading it back, and on a
 * failed fetch. Ultils is tested on its string and path helpers.
 */
package com.galrotia.qori;

import android.content.Context;

import com.galrotia.qori.business.JsonUtils;
import com.galrotia.qori.business.Ultils;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.models.DataMp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a track whose path and download path are the same URL, with no flags set; TrackDal's
     * lookups key on the download path.
     */
    static DataMp3 track(String title, String url) {
        DataMp3 track = new DataMp3();
        track.setTitle(title);
        track.setPath(url);
        track.setDownloadPath(url);
        return track;
    }

    @Test
    public void storeMatchesOnDownloadPathAndFlags() {
        TrackDal dal = new TrackDal(context);
        // getConnect must be called before any insert or query on this TrackDal.
        dal.getConnect();
        DataMp3 a = track("A", "https://x/a");
        a.setBookmarked(1);
        dal.insertTrack(a);
        dal.insertTrack(track("B", "https://x/b"));

        assertTrue(dal.checkExistTrackByDownloadPath("https://x/a"));
        assertFalse(dal.checkExistTrackByDownloadPath("https://x/c"));
        assertNull(dal.getTrackByDownloadPath("https://x/c"));
        // B was inserted without a downloaded flag, so it matches flag 0 and not flag 1.
        assertTrue(dal.checkExisTrackByDownloadPathAndDownloadFlag("https://x/b", 0));
        assertFalse(dal.checkExisTrackByDownloadPathAndDownloadFlag("https://x/b", 1));
        assertEquals(1, dal.getTracksByBookmarked().size());
        assertEquals("A", dal.getTracksByBookmarked().get(0).getTitle());
        // Neither track has been marked downloaded yet, so this list is empty.
        assertTrue(dal.getTracksByDownloaded().isEmpty());

        DataMp3 b = dal.getTrackByDownloadPath("https://x/b");
        b.setPath("/sdcard/b.mp3");
        b.setDownloaded(1);
        // The row is found by its download path, which stays the URL, while path now points at the
        // local file.
        dal.updateDownloadedByDownloadPath(b);
        dal.close();

        // A new TrackDal opened after close shows that the update was written to storage, not only
        // held by the first connection.
        dal = new TrackDal(context);
        dal.getConnect();
        assertTrue(dal.checkExisTrackByDownloadPathAndDownloadFlag("https://x/b", 1));
        assertEquals("/sdcard/b.mp3", dal.getTracksByDownloaded().get(0).getPath());
        assertEquals("https://x/b", dal.getTracksByDownloaded().get(0).getDownloadPath());
        dal.close();
    }

    @Test
    public void settingsAndFiles() throws Exception {
        JsonUtils json = new JsonUtils(context);
        assertTrue(json.getIsData_tabUtama_SoundPage());
        assertEquals("nella kharisma", json.getData_tabUtama_SoundPage_KW_Search());
        assertEquals("Sholawat", json.getChannels().get(0).getTitle());
        assertTrue(json.getChannels().get(0).getUrl().startsWith("https://api.soundcloud.com/tracks?"));
        assertEquals("Sholawat Badar", json.getLiriks().getJSONObject(0).getString("title"));

        // Writes the stream into dataDir/data_xml under the given name; the following lines read
        // that same file back.
        json.SaveStreamToAsset(new ByteArrayInputStream("{\"a\":1}".getBytes("UTF-8")), "data10.txt");
        File saved = new File(context.getApplicationInfo().dataDir + "/data_xml/data10.txt");
        assertEquals("{\"a\":1}", json.openFileToString(saved));
        // An unreachable host yields null rather than an exception.
        assertNull(json.getJSONStringSoundCloud("https://unreachable.invalid/tracks"));

        assertEquals("Nella Kharisma Live", Ultils.capitalizeds("nella kharisma live"));
        // Keeps the last path segment of the URL and drops the query string.
        assertEquals("stream", Ultils.getFileName(new URL("https://api.soundcloud.com/tracks/7/stream?client_id=")));
        assertTrue(Ultils.createDirOnSDCard("QoriTest"));
        // Called a second time: when the folder already exists, the call still returns true.
        assertTrue(Ultils.createDirOnSDCard("QoriTest"));
    }
}
