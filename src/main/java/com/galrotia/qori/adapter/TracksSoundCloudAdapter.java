/*
 * Binds TrackSoundCloud items to cards in a RecyclerView. A tap turns the whole list into DataMp3
 * items and has the player service play them from the tapped position. The list is the caller's
 * own object, and clearData empties it in place, so the caller sees the change. Each card shows
 * the name, the uploader and a line with the duration as minutes:seconds plus the play count.
 */
package com.galrotia.qori.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.qori.R;
import com.galrotia.qori.business.IklanClass;
import com.galrotia.qori.business.Ultils;
import com.galrotia.qori.models.DataMp3;
import com.galrotia.qori.models.TrackSoundCloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of SoundCloud tracks. Tapping one plays the list from that card.
 */
public class TracksSoundCloudAdapter extends RecyclerView.Adapter<TracksSoundCloudAdapter.TrackHolder> {

    private Context context;
    /**
     * Held by reference, not copied. Every bind and every tap reads its current contents.
     */
    private List<TrackSoundCloud> tracks;

    public TracksSoundCloudAdapter(Context context, List<TrackSoundCloud> tracks, IklanClass iklan) {
        this.context = context;
        this.tracks = tracks;
    }

    public void clearData() {
        tracks.clear();
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.soundcloud_track_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        TrackSoundCloud track = tracks.get(position);
        holder.name.setText(track.getName());
        holder.uploader.setText(track.getUploader());
        // Duration is text holding milliseconds: "215000" gives 215 seconds.
        long seconds = Long.parseLong(track.getDuration()) / 1000;
        // 215 seconds formats as "3:35" followed by the play symbol and the count. %02d pads the
        // seconds, so 65 seconds reads "1:05".
        holder.info.setText(String.format("%d:%02d  \u25B6 %s", seconds / 60, seconds % 60, track.getPlaybackCount()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at tap time from the current list, so the player gets every track, not
                // only the tapped one. Each streaming URL serves as both play path and download
                // path.
                ArrayList<DataMp3> list = new ArrayList<>();
                for (TrackSoundCloud item : tracks) {
                    DataMp3 mp3 = new DataMp3();
                    mp3.setTitle(item.getName());
                    mp3.setPath(item.getStreamingUrl());
                    mp3.setDownloadPath(item.getStreamingUrl());
                    list.add(mp3);
                }
                // position is the value captured when this card was bound.
                Ultils.playTracks(context, list, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView uploader;
        TextView info;

        TrackHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            uploader = view.findViewById(R.id.uploader);
            info = view.findViewById(R.id.info);
        }
    }
}
