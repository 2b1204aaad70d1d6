package com.cyritor.primeplustv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyritor.primeplustv.Config.Constants;
import com.cyritor.primeplustv.Models.Server;

/** The main screen: the portal to connect to, and a button for each screen. */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.tv_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(VlcMyTvPlayerActivity.class);
            }
        });
        findViewById(R.id.mobile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(VlcMobileTvActivity.class);
            }
        });
    }

    /** Makes the entered portal the active server and opens screen on it. */
    private void open(Class<? extends Activity> screen) {
        StalkerThread.setActiveServer(new Server(text(R.id.portal_url), text(R.id.mac),
                text(R.id.login), text(R.id.password)));
        Constants.connectedServerName = text(R.id.server_name);
        startActivity(new Intent(this, screen));
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /** Hides the action bar, where there is one, and the system bars. */
    public static void hideActionBar(Activity activity) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
