package com.cyritor.primeplustv.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cyritor.primeplustv.R;

import java.util.List;

/** The TV screen's category list: a title a row. */
public class ChannelCustomArrayAdapter extends ArrayAdapter<String> {
    public ChannelCustomArrayAdapter(Context context, List<String> titles) {
        super(context, R.layout.text_item1, titles);
    }
}
