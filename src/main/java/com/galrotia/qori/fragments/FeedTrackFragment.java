/*
 * Shows a ready-made list of tracks passed in under the FEED_KEY argument, handing it with the
 * ListView and an ad helper to Ultils.sendTrackToPlayer. Nothing is loaded here, so the caller
 * must put a serialized ArrayList of DataMp3 in the arguments before the view is created.
 */
package com.galrotia.qori.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrotia.qori.R;
import com.galrotia.qori.business.IklanClass;
import com.galrotia.qori.business.Ultils;
import com.galrotia.qori.confs.constants;
import com.galrotia.qori.models.DataMp3;

import java.util.ArrayList;

public class FeedTrackFragment extends Fragment {

    ArrayList<DataMp3> tracks;

    ListView listView;
    private IklanClass iklan;

    public static final FeedTrackFragment newInstance() {
        return new FeedTrackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_container_layout, container, false);

        iklan = new IklanClass(getContext());

        if (getArguments() != null){
            // An unchecked cast: a value of another type under this key fails with
            // ClassCastException at this line. Without arguments, the list is never set up.
            tracks = (ArrayList<DataMp3>) getArguments().getSerializable(constants.FEED_KEY);

            listView = view.findViewById(R.id.list);

            Ultils.sendTrackToPlayer(getActivity(), tracks, listView, R.layout.track_item_layout, iklan);

        }

        return view;
    }

}
