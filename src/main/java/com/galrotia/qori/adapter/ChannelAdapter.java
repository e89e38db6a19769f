/*
 * Fills channel rows from a layout the caller picks, which must contain a TextView with id title.
 * With acak set, each bind paints the row in one of the four palette colours, chosen at random.
 */
package com.galrotia.qori.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrotia.qori.R;
import com.galrotia.qori.models.Channel;

import java.util.ArrayList;
import java.util.Random;

/**
 * Rows of channel titles. With acak, each row gets a random colour of the palette.
 */
public class ChannelAdapter extends ArrayAdapter<Channel> {

    /**
     * Colour resource ids, passed to setBackgroundResource.
     */
    private static final int[] PALETTE = {R.color.orange, R.color.green, R.color.blue, R.color.red};

    private int layout;
    private boolean acak;
    private Random random = new Random();

    public ChannelAdapter(Context context, int layout, ArrayList<Channel> channels, boolean acak) {
        super(context, layout, channels);
        this.layout = layout;
        this.acak = acak;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        TextView title = view.findViewById(R.id.title);
        title.setText(getItem(position).getTitle());
        // The colour is drawn anew on every bind, so a row scrolled away and back can return in
        // another colour.
        if (acak) {
            // nextInt(4) gives 0 to 3, a valid index into PALETTE.
            view.setBackgroundResource(PALETTE[random.nextInt(PALETTE.length)]);
        }
        return view;
    }
}
