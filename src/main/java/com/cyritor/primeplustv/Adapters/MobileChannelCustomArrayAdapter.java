package com.cyritor.primeplustv.Adapters;

import android.content.Context;

import java.util.List;

/** The touch screen's category list: a title a row, as on the TV screen. */
public class MobileChannelCustomArrayAdapter extends ChannelCustomArrayAdapter {
    public MobileChannelCustomArrayAdapter(Context context, List<String> titles) {
        super(context, titles);
    }
}
