/*
 * Binds favourite channels to rows of a caller-given layout. The constructor copies the Vector
 * into the adapter's own list, so a screen clearing or refilling its Vector leaves the rows shown
 * unchanged until a new adapter is set. getView fills every view of a recycled row each time, so
 * nothing from the row's previous channel is left.
 */
package com.cyritor.primeplustv.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritor.primeplustv.Models.Channel;
import com.cyritor.primeplustv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The favourite channels, in the channel row layout it is given (name, number, logo, archive
 * clock, lock). It shows a copy of the list, since the screens clear theirs on a worker thread
 * while reloading the favourites.
 */
public class CustomeFavoriteAdapter extends ArrayAdapter<Channel> {
    private final int layout;

    public CustomeFavoriteAdapter(Context context, int layout, Vector<Channel> channels) {
        super(context, layout, new ArrayList<>(channels));
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Channel ch = getItem(position);
        ((TextView) row.findViewById(R.id.chan_name)).setText(ch.channelName());
        TextView number = (TextView) row.findViewById(R.id.chan_number);
        // An empty number hides the view, but the text is still set, so a reused row never keeps
        // an old number.
        number.setVisibility(ch.channelNumber().isEmpty() ? View.GONE : View.VISIBLE);
        number.setText(ch.number());
        // Channel.fromJson stores "0" when the portal omits tv_archive, so only a channel with
        // some other archive value shows the clock.
        row.findViewById(R.id.timeshift_clock).setVisibility(ch.getArchive().equals("0") ? View.GONE : View.VISIBLE);
        row.findViewById(R.id.movie_lock).setVisibility(ch.isCensored() ? View.VISIBLE : View.GONE);
        ImageView logo = (ImageView) row.findViewById(R.id.chan_logo);
        // Without a logo address the placeholder itself is loaded; both branches size the image to
        // 60 by 60.
        if (ch.logoUrl().isEmpty()) {
            Picasso.with(getContext()).load(R.drawable.placefinal2).resize(60, 60).into(logo);
        } else {
            Picasso.with(getContext()).load(ch.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).into(logo);
        }
        return row;
    }
}
