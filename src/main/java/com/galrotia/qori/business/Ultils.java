/*
 * Static helpers shared by the screens: capitalization, a connectivity check, folder creation on
 * external storage, URL file names and the track-list wiring. sendTrackToPlayer fills a ListView
 * whose row taps go to playTracks. playTracks binds ExoPlayerService through the application
 * context and calls play once the service is connected. A row's download button hands the track to
 * AudioDownloaderService, and its bookmark button writes the track into TrackDal. The list passed
 * in is shared by reference with the adapter and the player.
 */
package com.galrotia.qori.business;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotia.qori.R;
import com.galrotia.qori.confs.constants;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.models.DataMp3;
import com.galrotia.qori.services.AudioDownloaderService;
import com.galrotia.qori.services.ExoPlayerService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class Ultils {

    /**
     * Upper-cases the first letter of each word: "nella kharisma" gives "Nella Kharisma".
     */
    public static String capitalizeds(String text) {
        // Sized to the input, since the output has the same length.
        StringBuilder builder = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            builder.append(startOfWord ? Character.toUpperCase(c) : c);
            // Only whitespace starts a word, so "rock-n roll" gives "Rock-n Roll". Other letters
            // are kept as they are, not lowered.
            startOfWord = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Makes the folder under external storage; true when it exists afterwards.
     */
    public static boolean createDirOnSDCard(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        // isDirectory is checked first, so an existing folder gives true without calling mkdirs. A
        // plain file of that name gives false.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * The last segment of the URL's path: ".../tracks/7/stream" gives "stream".
     */
    public static String getFileName(URL url) {
        String path = url.getPath();
        // With no slash, lastIndexOf gives -1 and the whole path is returned. A path ending in "/"
        // gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Binds the player service and plays the tracks from that position.
     */
    public static void playTracks(Context context, final ArrayList<DataMp3> tracks, final int position) {
        // The application context is used so the binding is not tied to the calling activity.
        Context app = context.getApplicationContext();
        // Every call makes a new connection, and none is unbound here.
        app.bindService(new Intent(app, ExoPlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((ExoPlayerService.PlayerBinder) service).getService().play(tracks, position);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows the tracks on the list in rows of that layout. Tapping a row plays the list from it;
     * its buttons download the track and bookmark it.
     */
    public static void sendTrackToPlayer(final Activity activity, final ArrayList<DataMp3> tracks, ListView listView,
                                         final int layout, IklanClass iklan) {
        listView.setAdapter(new ArrayAdapter<DataMp3>(activity, layout, tracks) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(activity).inflate(layout, parent, false);
                }
                // Captured on each bind, so the buttons of a recycled row act on the track it now
                // shows.
                final DataMp3 track = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(track.getTitle());
                view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, AudioDownloaderService.class);
                        // The download request carries the track under INDEX_KEY.
                        intent.putExtra(constants.INDEX_KEY, track);
                        activity.startService(intent);
                    }
                });
                view.findViewById(R.id.bookmark).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bookmarkTrack(activity, track);
                    }
                });
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plays the same list the rows show, starting from the tapped row.
                playTracks(activity, tracks, position);
            }
        });
    }

    private static void bookmarkTrack(Context context, DataMp3 track) {
        // Sets the flag on the shared object itself, so the list item is marked too.
        track.setBookmarked(1);
        TrackDal trackDal = new TrackDal(context);
        trackDal.getConnect();
        // Matched on downloadPath. An existing row gets only its bookmark flag updated, while a
        // new row is inserted with all fields, downloaded included.
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            trackDal.updateBookmarkedByDownloadPath(track);
        } else {
            trackDal.insertTrack(track);
        }
        // The helper is opened fresh for each bookmark and closed right after.
        trackDal.close();
    }
}
