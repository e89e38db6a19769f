/*
 * Shows HTML text as plain text in a single TextView. The text comes either from the CONTENT_KEY
 * argument when the view is created or later through setContent, which touches the view only once
 * it exists.
 */
package com.galrotia.qori.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.qori.R;
import com.galrotia.qori.confs.constants;

public class ContentFragment extends Fragment {

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    private String content;

    int index = 0;

    public static final ContentFragment newInstance() {
        return new ContentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_fragment_layout, container, false);

        if (getArguments() != null){
            // Html.fromHtml(...).toString() keeps the text and drops the markup, so "<b>Hi</b>"
            // shows as "Hi".
            content = getArguments().getString(constants.CONTENT_KEY);
            TextView contentView = view.findViewById(R.id.content);
            contentView.setText(Html.fromHtml(content).toString());
        }

        return view;
    }

    // Update content
    public void setContent(String content){
        // Stored even before the view exists. onCreateView reads only the arguments, not this
        // field.
        this.content = content;
        if (getView() != null){
            TextView contentView = getView().findViewById(R.id.content);
            // A null content leaves whatever text is already shown.
            if (content != null &&  content != ""){
                contentView.setText(Html.fromHtml(content).toString());

            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

}
