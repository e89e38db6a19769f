/*
 * Shows the tracks recorded as downloaded in a list. A background task opens TrackDal, reads the
 * downloaded tracks into a field and closes the connection. On the main thread it then hands them,
 * with the ListView, the track row layout and the ad helper, to Ultils.sendTrackToPlayer. While
 * the list is empty, the empty-state text view takes its place.
 */
package com.galrotia.qori.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotia.qori.R;
import com.galrotia.qori.business.IklanClass;
import com.galrotia.qori.business.Ultils;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.models.DataMp3;

import java.util.ArrayList;

public class DownloadedFragment extends Fragment {

    ListView listView;

    TextView emptyView;

    private Context context;

    private IklanClass iklan;

    private ArrayList<DataMp3> tracks;

    public static final DownloadedFragment newInstance() {
        return new DownloadedFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The background task builds TrackDal from this Context. onAttach precedes onCreateView,
        // so it is set before the task runs.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout attributes on the layout's root are not applied.
        View view = inflater.inflate(R.layout.listview_container_layout,null);

        iklan = new IklanClass(getContext());

        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.emptyElementBookmark);
        emptyView.setText("Belum ada terdownload");


        // Shown whenever the ListView has no adapter or an empty one. That covers the time before
        // the load finishes as well as a result with no tracks.
        listView.setEmptyView(emptyView);


        new asynTask().execute("");

        return view;
    }

    private class asynTask extends AsyncTask<String,Void ,String> {

        @Override
        protected String doInBackground(String... params) {

            TrackDal trackDal =new TrackDal(context);
            trackDal.getConnect();
            // Runs on the background thread. onPostExecute runs only after this returns, so it
            // sees this list.
            tracks = trackDal.getTracksByDownloaded();
            // Closed right after the query, so the connection stays open only for the read.
            trackDal.close();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            Ultils.sendTrackToPlayer(getActivity(),tracks,listView, R.layout.track_item_layout,iklan);

        }
    }


}
