/*
 * Fetches a channel's track list in the background and shows it in a FeedTrackFragment. onCreate
 * reads the {title, query} pair from the intent and uses the first as the screen title. It then
 * starts the task on the query URL with the client key appended as client_id. Subclasses change
 * only the query, through requestUrl. The task parses the JSON "collection" array into DataMp3
 * items whose play and download paths are the same keyed stream URL, and onPostExecute hands the
 * list to the fragment unless the activity is finishing.
 */
package com.galrotia.qori;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrotia.qori.business.JsonUtils;
import com.galrotia.qori.business.ManagementURL;
import com.galrotia.qori.confs.constants;
import com.galrotia.qori.fragments.FeedTrackFragment;
import com.galrotia.qori.models.DataMp3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the tracks of a channel. The "key" extra holds {title, url}, url being a SoundCloud
 * tracks query.
 */
public class ActivityMp3Channel extends AppCompatActivity {

    /**
     * The client key, read once in onCreate. The background task reads it to build each stream
     * URL, so it must be set before the task starts.
     */
    private String nmkCR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] data = getIntent().getStringArrayExtra("key");
        setTitle(data[0]);
        nmkCR = new ManagementURL(this).AESDecStringText13();
        // requestUrl must return a URL that already has a query string, because the key is joined
        // with "&": "...tracks?q=x" becomes "...tracks?q=x&client_id=" followed by the key.
        new asynTask().execute(requestUrl(data) + "&client_id=" + nmkCR);
    }

    /**
     * Hook for subclasses that builds the request from the extras. Here it is the second element
     * as given.
     */
    protected String requestUrl(String[] data) {
        return data[1];
    }

    private class asynTask extends AsyncTask<String, Void, ArrayList<DataMp3>> {

        @Override
        protected ArrayList<DataMp3> doInBackground(String... params) {
            ArrayList<DataMp3> tracks = new ArrayList<>();
            String json = new JsonUtils(ActivityMp3Channel.this).getJSONStringSoundCloud(params[0]);
            try {
                // A null body, which any network or HTTP failure gives, becomes an empty array, so
                // the screen shows an empty list. A body without "collection" throws and is caught
                // below.
                JSONArray collection = json == null ? new JSONArray() : new JSONObject(json).getJSONArray("collection");
                for (int i = 0; i < collection.length(); i++) {
                    JSONObject object = collection.getJSONObject(i);
                    DataMp3 track = new DataMp3();
                    track.setTitle(object.getString("title"));
                    // A "?" is used because the key is appended as the first query parameter of
                    // stream_url. The same string becomes downloadPath, the key the track store
                    // matches on.
                    track.setPath(object.getString("stream_url") + "?client_id=" + nmkCR);
                    track.setDownloadPath(track.getPath());
                    tracks.add(track);
                }
            } catch (JSONException e) {
                // Tracks added before a parse error are kept, so a partly bad response gives a
                // partial list.
                e.printStackTrace();
            }
            return tracks;
        }

        @Override
        protected void onPostExecute(ArrayList<DataMp3> tracks) {
            // The result can arrive after the user has left the screen; no fragment is added then.
            if (isFinishing()) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable(constants.FEED_KEY, tracks);
            FeedTrackFragment fragment = FeedTrackFragment.newInstance();
            fragment.setArguments(args);
            // This runs after an asynchronous fetch and may land after the state is saved, where a
            // plain commit would throw.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
        }
    }
}
