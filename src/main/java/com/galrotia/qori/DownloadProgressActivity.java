/*
 * Shows the downloader service's queue and keeps each row's percent current from the service's
 * broadcasts. onCreate registers the receiver for BROADCAST_ACTION, then starts the service with
 * an empty TRACKS_KEY string. A broadcast with TRACKS_KEY replaces the whole list, and one with
 * PERCENT_KEY records a percent under its DOWNLOAD_PATH value. Rows look their percent up by the
 * track's path, so that value must match DataMp3.path. A row's cancel button starts the service
 * again with STOP_ID_KEY, the row position and the track.
 */
package com.galrotia.qori;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotia.qori.confs.constants;
import com.galrotia.qori.models.DataMp3;
import com.galrotia.qori.services.AudioDownloaderService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The download queue with each track's percent; a row's button cancels its download.
 */
public class DownloadProgressActivity extends AppCompatActivity {

    /**
     * Backs the adapter directly. It is cleared and refilled in place, not replaced, so the
     * adapter keeps reading the same list object.
     */
    private ArrayList<DataMp3> tracks = new ArrayList<>();
    /**
     * Holds the latest percent per path. Entries are never removed here, so a path that comes back
     * shows its old percent until a new broadcast arrives.
     */
    private HashMap<String, Integer> percents = new HashMap<>();
    private ArrayAdapter<DataMp3> adapter;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(constants.TRACKS_KEY)) {
                // Replaces rather than appends, since each TRACKS_KEY broadcast carries the whole
                // queue.
                tracks.clear();
                tracks.addAll((ArrayList<DataMp3>) intent.getSerializableExtra(constants.TRACKS_KEY));
            }
            if (intent.hasExtra(AudioDownloaderService.PERCENT_KEY)) {
                // A broadcast without a percent value records 0.
                percents.put(intent.getStringExtra(AudioDownloaderService.DOWNLOAD_PATH),
                        intent.getIntExtra(AudioDownloaderService.PERCENT_KEY, 0));
            }
            // Redraws after every broadcast, even one that carries neither extra.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_container_layout);
        adapter = new ArrayAdapter<DataMp3>(this, R.layout.download_item_layout, tracks) {
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.download_item_layout, parent, false);
                }
                final DataMp3 track = getItem(position);
                // Looked up by path, the key the percent broadcasts are stored under. No entry yet
                // shows as 0 %.
                Integer percent = percents.get(track.getPath());
                ((TextView) view.findViewById(R.id.title)).setText(track.getTitle());
                ((TextView) view.findViewById(R.id.percent)).setText((percent == null ? 0 : percent) + " %");
                view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DownloadProgressActivity.this, AudioDownloaderService.class);
                        // Sends both the position captured at bind time and the track itself.
                        intent.putExtra(AudioDownloaderService.STOP_ID_KEY, position);
                        intent.putExtra(constants.TRACKS_KEY, track);
                        startService(intent);
                    }
                });
                return view;
            }
        };
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        // Registered before the service is started, so a broadcast sent in answer to that start is
        // not missed.
        registerReceiver(receiver, new IntentFilter(AudioDownloaderService.BROADCAST_ACTION));
        startService(new Intent(this, AudioDownloaderService.class).putExtra(constants.TRACKS_KEY, ""));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}

