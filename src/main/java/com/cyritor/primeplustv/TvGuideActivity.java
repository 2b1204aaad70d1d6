/*
 * Shows the short EPG of the channel passed in the intent, one "time - name" row per programme.
 * The fetch runs on a worker thread, since Android does not allow network calls on the main
 * thread, and the rows are added back on the UI thread.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritor.primeplustv.Models.Channel;
import com.cyritor.primeplustv.Models.ChannelEPG;

/** The programmes of the channel in the extra "currentChannelObj". Back returns to the screen that opened it. */
public class TvGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_guide);
        // The extra is required: without it the next line fails.
        final Channel channel = (Channel) getIntent().getSerializableExtra("currentChannelObj");
        ((TextView) findViewById(R.id.guide_channel_name)).setText(channel.channelName());
        final ArrayAdapter<String> programmes = new ArrayAdapter<String>(this, R.layout.text_item1);
        ((ListView) findViewById(R.id.guide_list)).setAdapter(programmes);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ChannelEPG epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), "" + channel.channelId());
                // A failed fetch leaves the list empty and shows no message.
                if (epg == null) {
                    return;
                }
                // ArrayAdapter.add must run on the UI thread, and each add refreshes the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ChannelEPG.Program p : epg.getPrograms()) {
                            programmes.add(p.time + " - " + p.name);
                        }
                    }
                });
            }
        }).start();
    }
}
