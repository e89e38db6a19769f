/*
 * Lists channels from JsonUtils.getChannels and opens ActivityMp3Channel for the one tapped. A
 * background task fills the channels field. Its onPostExecute, on the main thread, builds a
 * ChannelAdapter over that list, passing the boolean resource acak_warna as the last argument, and
 * installs the click listener. A tap sends the channel's title and URL as a two-element String
 * array under the extra "key". It hands the intent to the ad helper rather than starting the
 * activity itself.
 */
package com.galrotia.qori.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrotia.qori.ActivityMp3Channel;
import com.galrotia.qori.R;
import com.galrotia.qori.adapter.ChannelAdapter;
import com.galrotia.qori.business.IklanClass;
import com.galrotia.qori.business.JsonUtils;
import com.galrotia.qori.interfaces.TrackComunicator;
import com.galrotia.qori.models.Channel;

import java.util.ArrayList;

public class ChannelFragment extends Fragment {

    ListView listView;

    private ArrayList<Channel> channels;

    private TrackComunicator listener;

    private Context context;

    private IklanClass iklan;

    public static final ChannelFragment newInstance() {
        return new ChannelFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the background task, which builds JsonUtils from it. onAttach runs before
        // onCreateView starts that task.
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_container_layout, container, false);

        iklan = new IklanClass(getContext());

        listView = view.findViewById(R.id.list);


        // The background step reads the channels from the settings; the adapter is set up in
        // onPostExecute on the main thread, after this view has been returned.
        new asynTask().execute("");

        return view;
    }

    private class asynTask extends AsyncTask<String,Void ,String> {

        @Override
        protected String doInBackground(String... params) {
            // Written on the background thread and read in onPostExecute afterwards. The click
            // listener reads it again at tap time, so each position indexes the same list the
            // adapter shows.
            channels = new JsonUtils(context).getChannels();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            boolean acak = getActivity().getResources().getBoolean(R.bool.acak_warna);
            ChannelAdapter channelAdapter = new ChannelAdapter(getActivity(),R.layout.channel_item_layout, channels, acak);
            listView.setAdapter(channelAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The receiver gets index 0 as the title and index 1 as the URL. For a tap on
                    // row 2, both values come from channels.get(2).
                    String[] data={channels.get(position).getTitle(),channels.get(position).getUrl()};
                    Intent intent =new Intent(getContext(), ActivityMp3Channel.class);
                    intent.putExtra("key",data);
                    // The intent goes to IklanClass.showInterstial instead of startActivity, so
                    // opening the channel screen passes through the ad helper.
                    iklan.showInterstial(intent);
                }
            });
        }
    }


}
