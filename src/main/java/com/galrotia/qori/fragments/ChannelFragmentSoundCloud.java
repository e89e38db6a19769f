/*
 * Shows a two-column grid of SoundCloud tracks for a search keyword supplied by JsonUtils.
 * onCreateView chooses the client id from one of two ManagementURL methods by comparing the
 * package name with a value from IklanClass. It then builds the query prefix, wires
 * pull-to-refresh and starts the loader task if a keyword exists. The task reads cached JSON from
 * data10.txt in the app data directory when that file exists, and otherwise requests it over the
 * network. parseTracksFrom turns the response into TrackSoundCloud items, passes the JSON to
 * JsonUtils for saving as data10.txt and installs a new adapter.
 */
package com.galrotia.qori.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galrotia.qori.NavigationDrawerMain;
import com.galrotia.qori.R;
import com.galrotia.qori.adapter.TracksSoundCloudAdapter;
import com.galrotia.qori.business.IklanClass;
import com.galrotia.qori.business.JsonUtils;
import com.galrotia.qori.business.ManagementURL;
import com.galrotia.qori.models.TrackSoundCloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFragmentSoundCloud extends Fragment {

    RecyclerView recyclerView;
    List<TrackSoundCloud> tracks;
    TracksSoundCloudAdapter tracksAdapter;
    ProgressBar progressBar;
    String baseUrl;
    String requestUrl;
    private boolean isLoading;
    private boolean loadingError;
    private String nmkCR;
    ManagementURL urlManager;

    private boolean awal = true;

    String defaultQuery = "";
    /**
     * onCreateView overwrites this with the keyword from JsonUtils before any load. The refresh
     * handler and the task read whatever value it holds when they run.
     */
    String searchKeyword = "nella kharisma";

    final int pageSize = 5;

    SwipeRefreshLayout swipeRefresh = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_channel_soundcloud, container, false);
        String packageName = getActivity().getPackageName();

        IklanClass iklan = new IklanClass(getActivity());
        String tesT = iklan.getSplash2();

        urlManager = new ManagementURL(getActivity());
        // Cuts the last two characters and appends "sx", so the length is unchanged. For example,
        // a name ending in ".ab" becomes one ending in ".sx".
        packageName = packageName.substring(0, packageName.length() - 2);
        packageName = packageName + "sx";
        String nmK;

        // True when the adjusted package name contains the IklanClass value with any "_Testing"
        // removed. Only this result decides which ManagementURL method supplies the client id.
        if (packageName.contains(tesT.replace("_Testing",""))) {
            nmK = urlManager.AESDecStringText12();
        } else {
            nmK = urlManager.AESDecStringText13();
        }


        nmkCR = nmK;

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        recyclerView = rootView.findViewById(R.id.tracks_recycler_view);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);

        tracks = new ArrayList<>();

        // Fixed prefix for the first page (offset 0) of up to 50 results, with linked partitioning
        // on. It ends with "q=" because the task appends the URL-encoded keyword directly.
        baseUrl = "https://api.soundcloud.com/tracks?linked_partitioning=1&client_id=" + nmkCR + "&offset=0&limit=50&q=";

        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1000 ms delay on the main thread, the spinner stops and clearData runs
                // on any adapter already installed. tracksAdapter is still null until the first
                // successful parse. A reload then starts.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        swipeRefresh.setRefreshing(false);
                        if (tracksAdapter != null) {
                            tracksAdapter.clearData();
                        }

                        // Reloads only with a keyword, matching the check in onCreateView, since
                        // URLEncoder.encode is called on it.
                        if(searchKeyword!=null){
                            new asynTask().execute("");
                        }
                    }
                }, 1000);
            }
        });

        JsonUtils jsonUtils = new JsonUtils(getActivity() );
        // With a null keyword no task starts and the grid stays empty until a refresh. The empty
        // branch does nothing.
        searchKeyword = jsonUtils.getData_tabUtama_SoundPage_KW_Search();
        if (searchKeyword == null)
        {

        }
        else
            new asynTask().execute("");

        return rootView;
    }

    private void parseTracksFrom(String jsonString) throws JSONException {

        String trackTitle,trackUri, tumbnail, trackDuration;

        JSONObject mainObject = new JSONObject(jsonString);

        // A missing "collection" key, or a missing field in any item, throws here. onPostExecute
        // catches the exception, so no new adapter is installed for that load.
        JSONArray collection = mainObject.getJSONArray("collection");

        for (int i=0; i<collection.length() ; i++) {

            JSONObject object = collection.getJSONObject(i);

            TrackSoundCloud track = new TrackSoundCloud();

            track.setName(object.getString("title"));

            track.setDuration(object.getString("duration"));

            String artwork = object.getString("artwork_url");
            // Swaps the "-large" size marker for "-t300x300", so an artwork address ending in
            // "x-large.jpg" becomes one ending in "x-t300x300.jpg".
            tumbnail = artwork.replace("-large", "-t300x300");

            track.setTumbnail(tumbnail);

            JSONObject user = object.getJSONObject("user");
            track.setUploader(user.getString("username"));

            track.setPlaybackCount(object.getString("playback_count"));

            // Appends the client id chosen in onCreateView after a "?", so every streaming URL
            // carries the same id.
            track.setStreamingUrl(object.getString("stream_url") + "?client_id=" + nmkCR);

            // tracks is the same list that doInBackground clears before each load, so it holds
            // only this response's items.
            tracks.add(track);
        }

        // Only a response that produced at least one track is passed on for saving. tracks is
        // never null here because onCreateView creates it.
        if(tracks != null && tracks.size()>0){
            try {
                // getBytes with a charset name declares UnsupportedEncodingException, hence the
                // outer catch. UTF-8 is always available on the platform.
                ByteArrayInputStream stream = new ByteArrayInputStream(jsonString.getBytes("UTF-8"));

                try {
                    JsonUtils jsonUtils = new JsonUtils(getActivity() );

                    jsonUtils.SaveStreamToAsset(stream,"data10.txt");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Passes the static ad helper held by NavigationDrawerMain, not a local IklanClass.
        tracksAdapter = new TracksSoundCloudAdapter(getActivity(), tracks,
                NavigationDrawerMain.iklan);
        recyclerView.setAdapter(tracksAdapter);
    }

    private class asynTask extends AsyncTask<String,Void ,String> {

        ProgressDialog loadingDialog;

        @Override
        protected String doInBackground(String... params) {
            String str = null;
            JsonUtils jsonUtils = new JsonUtils(getActivity() );


            // This cache is checked before any network call. When the file exists, its contents
            // are used and no request is made, whatever the current keyword.
            File file = new File(getActivity().getApplicationInfo().dataDir + "/data_xml/data10.txt");

            // Empties the shared list on the background thread, before parseTracksFrom appends the
            // new items.
            tracks.clear();

            if(file.exists()){
                str = jsonUtils.openFileToString(file);
            }else if(!file.exists()){
                try {
                    requestUrl = baseUrl + URLEncoder.encode(searchKeyword,"UTF-8");
                    // With no cached file and no network, str stays null and onPostExecute skips
                    // parsing.
                    if(jsonUtils.isNetworkAvailable(getActivity()) == true){
                        str =jsonUtils.getJSONStringSoundCloud(requestUrl);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first, whatever the result, so the non-cancelable dialog never outlives
            // the load.
            if (loadingDialog !=null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            // A null or empty result parses nothing and leaves the current grid as it is.
            if (result != null && result.length() > 0){

                try {
                    parseTracksFrom(result);

                } catch (Exception jsonEx) {

                    jsonEx.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created on the main thread before doInBackground starts. Because it is not
            // cancelable, the back button cannot close it while loading.
            loadingDialog = new ProgressDialog(getContext());
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();

        }
    }


}
