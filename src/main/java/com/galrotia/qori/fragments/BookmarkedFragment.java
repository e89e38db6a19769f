/*
 * Shows the tracks marked as bookmarked in a list. When the view is created, a background task
 * opens TrackDal, reads the bookmarked tracks into a field and closes the connection. Then, on the
 * main thread, it passes that list, the ListView, the track row layout and the ad helper to
 * Ultils.sendTrackToPlayer. Until the list holds items, the empty-state text view stands in for
 * it.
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

public class BookmarkedFragment extends Fragment {

    ListView listView;

    TextView emptyView;

    private Context context;

    private IklanClass iklan;

    private ArrayList<DataMp3> tracks;

    public static final BookmarkedFragment newInstance() {
        return new BookmarkedFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the attaching activity as the Context that the background task later gives to
        // TrackDal. onAttach runs before onCreateView, so the field is set before the task starts.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout attributes on the layout's root are not applied to
        // the returned view.
        View view = inflater.inflate(R.layout.listview_bookmark_layout,null);

        iklan = new IklanClass(getContext());

        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.emptyElementBookmark);
        emptyView.setText("Belum ada bookmark");

        // The ListView hides itself and shows emptyView while it has no adapter or an empty one.
        // This covers both the time before the load finishes and an empty result, with no explicit
        // check.
        listView.setEmptyView(emptyView);

         new asynTask().execute("");

        return view;
    }

    private class asynTask extends AsyncTask<String,Void ,String> {

        @Override
        protected String doInBackground(String... params) {

            TrackDal trackDal =new TrackDal(context);
            trackDal.getConnect();
            // Runs off the main thread. AsyncTask runs onPostExecute only after this method
            // returns, so the list written here is the one handed to the player there.
            tracks = trackDal.getTracksByBookmarked();
            // Closed right after the single query, so the connection is not held while the list is
            // shown.
            trackDal.close();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            Ultils.sendTrackToPlayer(getActivity(),tracks,listView, R.layout.track_item_layout,iklan);

        }
    }


}
