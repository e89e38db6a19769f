/*
 * Builds a list of lyric titles from the settings. A tap replaces the activity's content with a
 * ContentFragment holding that lyric's HTML under CONTENT_KEY. The title list and the JSON array
 * share indexes, so the tapped position picks the matching entry. The transaction goes on the back
 * stack, so Back returns to the list.
 */
package com.galrotia.qori.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrotia.qori.R;
import com.galrotia.qori.business.JsonUtils;
import com.galrotia.qori.confs.constants;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The lyrics list of the settings. Tapping one shows its text in ContentFragment.
 */
public class LirikListSoundCFragment extends Fragment {

    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_container_layout, container, false);
        // Final so the click listener can read it. It is read once each time the view is created.
        final JSONArray liriks = new JsonUtils(getActivity()).getLiriks();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < liriks.length(); i++) {
            // A missing title shows as an empty row.
            titles.add(liriks.optJSONObject(i).optString("title"));
        }
        listView = view.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();
                // A missing content gives an empty string.
                args.putString(constants.CONTENT_KEY, liriks.optJSONObject(position).optString("content"));
                ContentFragment fragment = ContentFragment.newInstance();
                fragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment).addToBackStack(null).commit();
            }
        });
        return view;
    }
}
