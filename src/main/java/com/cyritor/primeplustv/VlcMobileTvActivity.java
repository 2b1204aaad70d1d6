/*
 * Runs the live-TV screen: a category list, a paged channel list, a small LibVLC video preview
 * that can switch to fullscreen, a short programme guide, favourites and PIN-locked categories and
 * channels. The category and channel data comes from the server through StalkerProtocol in
 * DownloadMovieList tasks. downloadMovieList queues these tasks and runs them one at a time, and
 * onMovieListDownloaded starts the next one when a task ends. Tuning goes through playChannel. It
 * either builds a LibVLC player at once, or first fetches a temporary stream link on a worker
 * thread (AsyncTuneRunnable) and then builds the player in asyncTune on the main thread. The
 * click, selection, download and key handlers all share currentChannels, whose positions match the
 * rows of chanList, together with playingChannelIndex, currentCategory and favoriteClicked.
 * releasePlayer must run before each new LibVLC instance is built.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.primeplustv.Adapters.CustomeFavoriteAdapter;
import com.cyritor.primeplustv.Adapters.MobileChannelCustomArrayAdapter;
import com.cyritor.primeplustv.Config.Constants;
import com.cyritor.primeplustv.Database.FavouriteDB;
import com.cyritor.primeplustv.Models.Category;
import com.cyritor.primeplustv.Models.Channel;
import com.cyritor.primeplustv.Models.ChannelEPG;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The activity registers itself as the video-output callback of every player it builds in
 * playChannel and asyncTune, and releasePlayer removes it again before the player is released.
 */
public class VlcMobileTvActivity extends Activity implements IVLCVout.Callback {
    static VlcMobileTvActivity currentInstance;
    private SurfaceView mSurface;
    private SurfaceHolder holder;
    /**
     * Non-null only while a player exists. playChannel and asyncTune create it together with
     * mMediaPlayer, and releasePlayer sets it back to null. releasePlayer and the channel click
     * handler test this field, not mMediaPlayer, because mMediaPlayer still points at the released
     * player afterwards.
     */
    private LibVLC libvlc;
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer mMediaPlayer = null;
    final String TAG = "MobileChannelListAct";

    ListView catsList;
    ListView chanList;
    ListView shortEPG;
    ArrayAdapter<String> epgAdapter;
    MovieAdapter adapter;
    /**
     * Holds channels in the same order as the rows of chanList, so a row position indexes it
     * directly. It holds the loaded pages of the category on screen. After the favourites task
     * finishes, it becomes the favourites vector itself.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    //stores playing channel index
    int playingChannelIndex = -1;
    Channel selectedChannel;
    /**
     * Row waiting behind the channel PIN dialog. showChannelLockDialog reads it only when OK is
     * pressed, so a later tap on a locked row replaces it.
     */
    int clickedChannelIndex = 0;
    String selectedChannelNumber;
    /**
     * reconnectHandler and replayRunnable tune playingChannel again. playChannel removes any
     * pending replayRunnable first, so a queued replay cannot follow a newer tune.
     */
    Handler reconnectHandler = new Handler();
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };
    boolean isErrorOccured;
    Channel playingChannel;
    /**
     * Static, so every instance of this activity shares it. onDestroy sets it and onCreate clears
     * it. While it is set, timerNumber stops rescheduling itself and onMovieListDownloaded returns
     * at once.
     */
    static boolean destroying;
    ImageView channelFullLogo;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullNumber;
    RelativeLayout mainBackLayout;
    private boolean goTofullScreenByKeyPad = false;
    /**
     * When set before a tune, the new player goes fullscreen. Each direct playChannel and each
     * asyncTune resets it at the end. The temporary-link path of playChannel returns before that
     * reset, so the flag survives until asyncTune uses it.
     */
    boolean playInFullscreen;
    /**
     * Set while the long-press dialog is open. onItemLongClick returns false, so the tap may still
     * reach the click handler, and this flag makes it return without tuning. Each button of that
     * dialog clears it.
     */
    boolean onLongClick = false;
    /**
     * True while the favourites row is open. Next and previous then step through the list plainly
     * with no paging or lock skipping, the option dialog offers removal, and downloaded category
     * pages no longer join currentChannels.
     */
    boolean favoriteClicked = false;
    /**
     * Static and created only once, so later instances reuse the first database helper.
     */
    static FavouriteDB fav = null;
    int urlRetry = 1;
    int channelsRetry = 1;
    int categoryChannelsRetry = 1;

    /**
     * Set only through MovieAdapter.setCategory. DownloadMovieList compares each finished page
     * against it by identity to decide whether the page joins currentChannels.
     */
    Category currentCategory;
    Category lastCat;
    boolean sizeKnown;
    int videoWidth;
    int videoHeight;
    String searchedMovie = null;
    String abcMovie = null;
    Category movieSearchList = new Category();

    /**
     * Pixel size handed to the VLC output as its window size. setPlayerSmallWidth and
     * setPlayerFullWidth compute it, and enterFullscreen, exitFullscreen and the tune methods pass
     * it on.
     */
    public int mWidth;
    public int mHeight;

    Animation animationFadeOut = null;
    Animation animationFadeIn = null;
    protected boolean isFullscreen;
    LinearLayout channelInfo;
    TextView currentChannelText;
    int lastIdx;

    ImageView next, prev;
    LinearLayout backArrowLayout;
    ImageView backArrowIV;
    TextClock textClock;
    /**
     * hideButtons must be posted on this one handler. Only then does removeCallbacks on the same
     * handler cancel a pending hide.
     */
    Handler handler = null;
    /**
     * Static values taken from the display in onCreate and snapped to common sizes. getScreenWidth
     * and getScreenHeight return them to other code.
     */
    static int displayWidth;
    static int displayHeight;

    CustomeFavoriteAdapter customeFavoriteAdapter;

    /**
     * Posted 5000 ms after the last touch or arrow tap. Outside fullscreen it does nothing,
     * because exitFullscreen has already hidden the same views.
     */
    private Runnable hideButtons = new Runnable() {
        @Override
        public void run() {
            //Hide only the navigation buttons, not the channel info layout
            Log.d("LEE", "here");
            if (isFullscreen) {
                next.startAnimation(animationFadeOut);
                prev.startAnimation(animationFadeOut);
                backArrowLayout.startAnimation(animationFadeOut);

                next.setVisibility(View.GONE);
                prev.setVisibility(View.GONE);
                backArrowLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Once set by channelInfoTimer, the polling stops. enterFullscreen and the next/previous
     * methods clear it only when they post a new timer.
     */
    boolean dismissChannelInfoLayout = false;
    /**
     * Polls once a second and hides the channel banner once more than 5000 ms have passed since
     * lastShowing. For example, shown at time 0, it checks at about 1000, 2000 and so on up to
     * 5000, when 5000 is not greater than 5000. It hides on the check near 6000. A new lastShowing
     * in between pushes that further on.
     */
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                long now = SystemClock.uptimeMillis();
                if (now - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null)
                        channelInfo.setVisibility(View.GONE);
                } else if (!dismissChannelInfoLayout)
                    new Handler().postDelayed(channelInfoTimer, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Taken from SystemClock.uptimeMillis, which does not jump when the wall clock changes. It
     * marks the last time the banner was shown or refreshed.
     */
    long lastShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_mobile_tv);

        try {
            mainBackLayout = (RelativeLayout) findViewById(R.id.main_rel);

            // Glide loads the background drawable and calls back later. When loading starts or
            // fails, the layout shows the plain settings colour instead.
            Glide.with(this).load(R.drawable.test1).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBackLayout.setBackground(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(VlcMobileTvActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(VlcMobileTvActivity.this, R.color.colorSettingBackground));
                }
            });
        } catch (Exception e) {
            // If the Glide call throws at once, the plain colour is set here in its place.
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(VlcMobileTvActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }


        // The window is fullscreen and keeps the screen on for the whole screen, not only while
        // video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSurface = (SurfaceView) findViewById(R.id.surface);
        holder = mSurface.getHolder();
        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;

        // Only the first instance creates the helper. Later ones reuse the static one.
        if(fav == null)
            fav = new FavouriteDB(this);

        favoriteClicked = false;

        next = (ImageView) findViewById(R.id.next);
        prev = (ImageView) findViewById(R.id.prev);
        backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_layout);
        backArrowIV = (ImageView) findViewById(R.id.back_arrow_iv);
        textClock = (TextClock) findViewById(R.id.text_clock);
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        handler = new Handler();

        backArrowIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(isFullscreen)
                        exitFullscreen();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Removing the pending hide before posting a new one keeps the arrows visible for a full
        // 5000 ms after each tap. Without the removal, an earlier post would hide them sooner.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(hideButtons);
                handler.postDelayed(hideButtons, 5000);
                playNextChannel();
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(hideButtons);
                handler.postDelayed(hideButtons, 5000);
                playPrevChannel();
            }
        });

        // Called for every touch event, not just once per tap. On a tap from the small preview,
        // ACTION_DOWN enters fullscreen. ACTION_UP then finds isFullscreen true and the arrows
        // hidden, so it fades them in and starts the 5000 ms hide. Returning true consumes each
        // event.
        mSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!isFullscreen) {
                    enterFullscreen();
                } else {
                    // Arrows already on screen only get their hide timer restarted.
                    if(next.isShown()) {
                        Log.d("LEE", "it is visible");
                        handler.removeCallbacks(hideButtons);
                        handler.postDelayed(hideButtons, 5000);
                    } else {
                        next.startAnimation(animationFadeIn);
                        prev.startAnimation(animationFadeIn);
                        backArrowLayout.startAnimation(animationFadeIn);
                        next.setVisibility(View.VISIBLE);
                        prev.setVisibility(View.VISIBLE);
                        backArrowLayout.setVisibility(View.VISIBLE);
                        handler.postDelayed(hideButtons, 5000);
                    }
                }
                return true;
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.d(TAG, "metrics density: " + dm.density);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        displayHeight = display.getHeight();  // deprecated
        Log.d(TAG, "Height: " + displayHeight);

        // Heights inside the open ranges 1000 to 1400 and 650 to 800 snap to 1080 and 720. For
        // example, a 1200 px display reports 1080, while 1400 or 900 keep their raw value.
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = display.getWidth();  // deprecated
        Log.d(TAG, "Width: " + displayWidth);


        // Widths between 1850 and 2000 become 1920, and widths between 1200 and 1350 become 1280.
        // For example, 1900 becomes 1920, while 2000 keeps 2000.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }

        // Starts the once-a-second programme guide refresh check. It keeps rescheduling itself
        // until destroying is set.
        new Handler().postDelayed(timerNumber, 1000);

        catsList = (ListView) findViewById(R.id.cat_list);
        chanList = (ListView) findViewById(R.id.chan_list);
        shortEPG = (ListView) findViewById(R.id.short_epg);
        epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item1);
        shortEPG.setAdapter(epgAdapter);
        // Not focusable, so D-pad navigation never lands on the programme rows.
        shortEPG.setFocusable(false);
        currentChannelText = (TextView) findViewById(R.id.viewing_channel_text);
        channelInfo = (LinearLayout) findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView) findViewById(R.id.channel_full_logo);
        channelFullText = (TextView) findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView) findViewById(R.id.channel_full_program);
        channelFullNumber = (TextView) findViewById(R.id.channel_full_number);
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // At 480 dpi the density is 3.0, so 200 dp becomes 600 px wide and the 395 dp margin
        // becomes 1185 px. setPlayerSmallWidth then makes mWidth and mHeight match the 200 by 106
        // dp preview. On densities other than 480 and 560, the XML sizes stay and mWidth and
        // mHeight keep 0 until the first fullscreen switch.
        if (dm.densityDpi == 480) {

            ViewGroup.LayoutParams params = chanList.getLayoutParams();
            params.width = (int) (200 * dm.density);
            chanList.setLayoutParams(params);


            RelativeLayout.LayoutParams textClockParam = (RelativeLayout.LayoutParams) textClock.getLayoutParams();
            textClockParam.width = (int) (200 * dm.density);
            textClockParam.leftMargin = (int) (395 * dm.density);
            textClock.setLayoutParams(textClockParam);

            RelativeLayout.LayoutParams surfaceParam = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
            surfaceParam.width = (int) (200 * dm.density);
            surfaceParam.height = (int) (106 * dm.density);
            surfaceParam.leftMargin = (int) (395 * dm.density);

            mSurface.setLayoutParams(surfaceParam);

            RelativeLayout.LayoutParams currentChannelTextParam = (RelativeLayout.LayoutParams) currentChannelText.getLayoutParams();
            currentChannelTextParam.width = (int) (200 * dm.density);
            currentChannelTextParam.leftMargin = (int) (395 * dm.density);
            currentChannelText.setLayoutParams(currentChannelTextParam);

            RelativeLayout.LayoutParams shortEPGParam = (RelativeLayout.LayoutParams) shortEPG.getLayoutParams();
            shortEPGParam.width = (int) (200 * dm.density);
            shortEPGParam.leftMargin = (int) (395 * dm.density);
            shortEPG.setLayoutParams(shortEPGParam);


            setPlayerSmallWidth(200, 106);
        }

        // At 560 dpi the density is 3.5, so the 270 by 136 dp preview measures 945 by 476 px. The
        // category and channel lists are also resized and shifted to fit beside it.
        if (dm.densityDpi == 560) {

            ViewGroup.LayoutParams catsListParams = catsList.getLayoutParams();
            catsListParams.width = (int) (190 * dm.density);
            catsList.setLayoutParams(catsListParams);

            RelativeLayout.LayoutParams textClockParam = (RelativeLayout.LayoutParams) textClock.getLayoutParams();
            textClockParam.width = (int) (270 * dm.density);
            textClockParam.leftMargin = (int) (500 * dm.density);
            textClock.setLayoutParams(textClockParam);


            RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) chanList.getLayoutParams();
            relative.width = (int) (275 * dm.density);
            relative.leftMargin = (int) (215 * dm.density);
            chanList.setLayoutParams(relative);

            RelativeLayout.LayoutParams surfaceParam = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
            surfaceParam.width = (int) (270 * dm.density);
            surfaceParam.height = (int) (136 * dm.density);
            surfaceParam.leftMargin = (int) (500 * dm.density);

            mSurface.setLayoutParams(surfaceParam);

            RelativeLayout.LayoutParams currentChannelTextParam = (RelativeLayout.LayoutParams) currentChannelText.getLayoutParams();
            currentChannelTextParam.width = (int) (270 * dm.density);
            currentChannelTextParam.leftMargin = (int) (500 * dm.density);
            currentChannelTextParam.topMargin = (int) (190 * dm.density);
            currentChannelText.setLayoutParams(currentChannelTextParam);

            RelativeLayout.LayoutParams shortEPGParam = (RelativeLayout.LayoutParams) shortEPG.getLayoutParams();
            shortEPGParam.width = (int) (270 * dm.density);
            shortEPGParam.leftMargin = (int) (500 * dm.density);
            shortEPGParam.topMargin = (int) (220 * dm.density);
            shortEPG.setLayoutParams(shortEPGParam);

            setPlayerSmallWidth(270, 136);
        }

        // These caches are emptied before the first download. DownloadMovieList appends a page
        // only when the held list has exactly start × page size entries, so the counts must start
        // at zero.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();
        ChannelManager.censoredMap.clear();
        catsList = (ListView) findViewById(R.id.cat_list);
        chanList = (ListView) findViewById(R.id.chan_list);
        // Row 0 opens category 0, row 1 opens the favourites, and any row i from 2 up opens
        // category i − 1. For example, row 3 opens category 2.
        catsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Before the genre list arrives, the category rows are not filled yet, so taps are
                // ignored.
                if (catsListEmpty)
                    return;

                if(isFullscreen)
                    return;

                try {
                    // Cleared first and then refilled from pages already cached, so the rows and
                    // currentChannels start out in the same order.
                    currentChannels.clear();

                    if(i == 0) {
                        favoriteClicked = false;
                        Category c = ChannelManager.getCategories().get(i);
                        if (adapter == null) {
                            adapter = new MovieAdapter(VlcMobileTvActivity.this);
                        }

                        adapter.setCategory(c);

                        // A category with id "*" keeps its pages in ChannelManager's shared
                        // channel list instead of in its own getChannels().
                        if(c.getId().equalsIgnoreCase("*")){
                            if(c != null && ChannelManager.getChannelList().size() > 0) {
                                currentChannels.addAll(ChannelManager.getChannelList());
                            }
                        } else {
                            if(c != null && c.getChannels().size() > 0) {
                                currentChannels.addAll(c.getChannels());
                            }
                        }

                        // Page 0 is fetched when less than one full page is cached. For example,
                        // with 14 items per page and 5 cached, downloadMovieList(c, 0, 1) runs.
                        // The queue drops it if the same request is already waiting.
                        if(c.getId().equalsIgnoreCase("*")){
                            if(ChannelManager.getChannelList().size() < c.getMaxPageItems())
                                downloadMovieList(c, 0, 1);
                        }
                        else {
                            if(c.getTotalItems() == 0 || c.getChannels().size() < c.getMaxPageItems())
                                downloadMovieList(c, 0, 1);
                        }

                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);

                    } else if(i == 1) {
                        // The adapter is removed so the old category rows disappear until
                        // getAllFavChannelsTask fills the list.
                        try {
                            favoriteClicked = true;
                            chanList.setAdapter(null);
                            getAllFavChannelsTask gtask = new getAllFavChannelsTask();
                            gtask.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        favoriteClicked = false;
                        Category c = ChannelManager.getCategories().get(i - 1);

                        // A locked category loads nothing here. showLockDialog loads it only after
                        // the right PIN.
                        if (c.getCensored() == 0) {
                            if (adapter == null) {
                                adapter = new MovieAdapter(VlcMobileTvActivity.this);
                            }

                            adapter.setCategory(c);
                            if(c.getId().equalsIgnoreCase("*")){
                                if(c != null && ChannelManager.getChannelList().size() > 0) {
                                    currentChannels.addAll(ChannelManager.getChannelList());
                                }
                            } else {
                                if(c != null && c.getChannels().size() > 0) {
                                    currentChannels.addAll(c.getChannels());
                                }
                            }

                            if(c.getId().equalsIgnoreCase("*")){
                                if(ChannelManager.getChannelList().size() < c.getMaxPageItems())
                                    downloadMovieList(c, 0, 1);
                            }
                            else {
                                if(c.getTotalItems() == 0 || c.getChannels().size() < c.getMaxPageItems())
                                    downloadMovieList(c, 0, 1);
                            }

                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);

                        } else {
                            //Show Dialog
                            showLockDialog(c);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // In fullscreen a tap on the list only leaves fullscreen and tunes nothing.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (isFullscreen) {
                        exitFullscreen();
                        return;
                    }

                    if (onLongClick) {
                        return;
                    }

                    // A row still showing Loading... lies past the end of currentChannels, so get
                    // throws and the catch below ignores the tap.
                    Channel c = currentChannels.get(i);

                    playingChannelIndex = i;
                    // The clicked channel counts as the playing one when the numbers match
                    // ignoring case and the playing name contains the clicked name, or when the
                    // names match ignoring case. Then it goes fullscreen, resumes if the player is
                    // not playing, or tunes it again once the player is released.
                    if (c != null && playingChannel != null &&
                            ((playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(c.channelNumber())
                                    && playingChannel.channelName().toLowerCase().contains(c.channelName().toLowerCase())) ||
                                    (playingChannel.channelName().equalsIgnoreCase(c.channelName())))) {

                        // For the channel already tuned: a released player (libvlc null) tunes
                        // again, a playing one goes fullscreen, and a stopped one resumes.
                        if(libvlc == null)
                            playChannel(c);
                        else if(mMediaPlayer.isPlaying())
                            enterFullscreen();
                        else
                            mMediaPlayer.play();
                        return;
                    } else {
                        Log.d("Bala", "ijkVideoView Starts ");
                        Channel playChan = currentChannels.get(i);
                        // A locked channel needs the PIN. clickedChannelIndex tells the dialog
                        // which row to play.
                        if (playChan.isCensored()) {
                            clickedChannelIndex = i;
                            showChannelLockDialog();
                        } else {
                            playChannel(playChan);
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }


            }
        });


        mSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // The long press opens the options dialog for the row's channel, and onLongClick keeps the
        // tap that may follow from tuning.
        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    onLongClick = true;
                    Channel c = currentChannels.get(i);
                    showTVOptionDialog(c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Runs as D-pad focus moves across rows and fills the short guide for the focused channel,
        // not the playing one.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Channel c = currentChannels.get(i);
                    selectedChannel = c;
                    // A guide loaded less than 5 × 60 × 1000 = 300000 ms ago is reused. For
                    // example, one loaded 4 minutes ago is shown at once, while one loaded 6
                    // minutes ago is fetched again.
                    if (c.epg != null && System.currentTimeMillis() - c.epg.getCreated().getTime() <= 5 * 60 * 1000) {
                        updateShortEPG(c.epg);
                        return;
                    }
                    //get epg data from server
                    Thread th = new Thread(new FetchShortEpgRunnable(VlcMobileTvActivity.this, "" + c.channelId(), c));
                    th.start();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // A null category means: fetch the genre list, then the first page of the first genre.
        downloadMovieList(null, 0, 1);

        destroying = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Detect when the navigation bar is about to be on screen.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ||
                                (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                }
                            }, 2000);
                        }
                    }
                });
    }

    /**
     * Full-screen size in pixels. The navigation bar height is added because the reported display
     * metrics leave it out. For example, 1794 px plus a 126 px bar gives 1920.
     */
    private void setPlayerFullWidth() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWidth = dm.widthPixels;
            mHeight = dm.heightPixels;
            try {
                mHeight += getNavigationBarHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to pixels with the display density. For example, 230 × 116 dp at density 3.0
     * gives 690 × 348 px.
     */
    private void setPlayerSmallWidth(int width, int height) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mWidth = (int) (width * dm.density);
            mHeight = (int) (height * dm.density);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the framework dimension up by name and returns 0 when the platform defines none.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }


    /**
     * True until the first genre list fills catsList in onMoviesListUpdate. Category taps are
     * ignored until then.
     */
    boolean catsListEmpty = true;

    /**
     * Only one error dialog is shown at a time. onMovieListDownloaded skips building a new one
     * while this one is showing.
     */
    AlertDialog errorDialog = null;

    /**
     * setCancelable(false) means only the three buttons close the dialog, and every button clears
     * onLongClick, so taps on the list work again afterwards. The first button adds or removes a
     * favourite, and the second opens the programme guide screen for the channel.
     */
    private void showTVOptionDialog(Channel curCh){
        try {
            final Dialog dialog = new Dialog(VlcMobileTvActivity.this);
            LayoutInflater inflater =  getLayoutInflater();
            View customView = inflater.inflate(R.layout.custom_tv_dialog, null);

            //Setting the basic stuff for the Dialog
            Button moviesButton = (Button) customView.findViewById(R.id.movies_button);
            Button seriesButton = (Button) customView.findViewById(R.id.series_button);
            Button cancelButton = (Button) customView.findViewById(R.id.cancel_button);

            // While favourites are open, the same button removes instead of adds.
            if(favoriteClicked)
                moviesButton.setText("Remove From Favourites");
            else
                moviesButton.setText("Add To Favourites");

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(customView);
            dialog.setCancelable(false);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            }  catch (Exception e) {
                e.printStackTrace();
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLongClick = false;
                    if (dialog.isShowing() && dialog != null)
                        dialog.dismiss();
                }
            });


            moviesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(!curCh.isCensored()) {
                        // FavouriteDB entries are the server name followed by the channel id, so
                        // the same id on two servers stays separate.
                        selectedChannelNumber = String.valueOf(curCh.channelId());
                        if(favoriteClicked) {
                            // After removal, the ids for this server are rebuilt into a comma
                            // list. With server name "A" and entries "A12", "A34" and "B7", the
                            // list becomes "12,34," and the trailing comma is cut to "12,34".
                            fav.removeChannel(Constants.connectedServerName + selectedChannelNumber);
                            List<String> favoriteChannels = fav.allChannels();
                            Iterator it = favoriteChannels.iterator();
                            String movieList = "";
                            while (it.hasNext()) {
                                String channel = it.next().toString();
                                // The length is checked first so substring cannot throw on an
                                // entry shorter than the server name.
                                if(channel.length() >= Constants.connectedServerName.length() && Constants.connectedServerName.equals(channel.substring(0, Constants.connectedServerName.length()))) {
                                    Log.d(TAG, "onClick: "+channel.substring(0, Constants.connectedServerName.length()));
                                    movieList += channel.substring(Constants.connectedServerName.length()) + ",";
                                }
                            }

                            // With no ids left, an empty string is sent. Both branches then reload
                            // the favourites, and onPostExecute redraws the list because
                            // favoriteClicked is still true.
                            if(movieList.isEmpty()) {
                                new sendFavChannelsInfoTask().execute("");
                                new getAllFavChannelsTask().execute();
                            }
                            else {
                                Log.d(TAG, "onClick: "+ movieList.substring(0, movieList.length()-1));
                                new sendFavChannelsInfoTask().execute(movieList.substring(0, movieList.length()-1));
                                new getAllFavChannelsTask().execute();
                            }
                            onLongClick = false;
                        } else {
                            if (fav.allChannels().contains(Constants.connectedServerName + selectedChannelNumber)) {
                                Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                            } else {
                                // movieList always holds at least the id just added, so cutting
                                // its last character cannot fail.
                                fav.addChannel(Constants.connectedServerName + selectedChannelNumber);
                                List<String> favoriteChannels = fav.allChannels();
                                Iterator it = favoriteChannels.iterator();
                                String movieList = "";
                                while (it.hasNext()) {
                                    String channel = it.next().toString();
                                    if(channel.length() >= Constants.connectedServerName.length() && Constants.connectedServerName.equals(channel.substring(0, Constants.connectedServerName.length()))) {
                                        Log.d(TAG, "onClick: "+channel.substring(0, Constants.connectedServerName.length()));
                                        movieList += channel.substring(Constants.connectedServerName.length()) + ",";
                                    }
                                }
                                Log.d(TAG, "onClick: "+ movieList.substring(0, movieList.length()-1));
                                new sendFavChannelsInfoTask().execute(movieList.substring(0, movieList.length()-1));
                                Toast.makeText(getBaseContext(), "Channel Added to Favourites.", Toast.LENGTH_LONG).show();
                            }
                            onLongClick = false;
                        }
                    } else {
                        onLongClick = false;
                        Toast.makeText(VlcMobileTvActivity.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                    }

                    if (dialog.isShowing() && dialog != null){
                        dialog.dismiss();
                    }
                }
            });

            // The player is released before the guide screen opens. onActivityResult for request 7
            // tunes playingChannel again 2000 ms after the guide returns.
            seriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onLongClick = false;
                        if(curCh != null) {
                            Toast.makeText(VlcMobileTvActivity.this, ""+curCh.channelName(), Toast.LENGTH_SHORT).show();
                            releasePlayer();
                            Intent i = new Intent(VlcMobileTvActivity.this, TvGuideActivity.class);
                            i.putExtra("currentChannelObj", curCh);
                            startActivityForResult(i, 7);
                        }

                        if (dialog.isShowing() && dialog != null){
                            dialog.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The PIN is compared with StalkerProtocol.getParentPassword(). A match loads the category
     * exactly as an unlocked tap does. A wrong or empty PIN shows a toast and leaves the dialog
     * open.
     */
    public void showLockDialog(Category cat) {
        try {
            final Dialog dialog = new Dialog(VlcMobileTvActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View customView = inflater.inflate(R.layout.lock_dialog, null);

            //Setting the basic stuff for the Dialog
            EditText reqET = (EditText) customView.findViewById(R.id.lock_et);
            Button okButton = (Button) customView.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) customView.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(customView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            }  catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!reqET.getText().toString().equals("") && !reqET.getText().toString().isEmpty()) {
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {
                            if (adapter == null) {
                                adapter = new MovieAdapter(VlcMobileTvActivity.this);
                            }

                            adapter.setCategory(cat);
                            if(cat.getId().equalsIgnoreCase("*")){
                                if(cat != null && ChannelManager.getChannelList().size() > 0)
                                    currentChannels.addAll(ChannelManager.getChannelList());
                            } else {
                                if(cat != null && cat.getChannels().size() > 0)
                                    currentChannels.addAll(cat.getChannels());
                            }

                            if(cat.getId().equalsIgnoreCase("*")){
                                if(ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                    downloadMovieList(cat, 0, 1);
                            }
                            else {
                                if(cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                    downloadMovieList(cat, 0, 1);
                            }

                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);

                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Toast.makeText(VlcMobileTvActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(VlcMobileTvActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same PIN check, but a match plays the row saved in clickedChannelIndex instead of opening a
     * category.
     */
    public void showChannelLockDialog() {
        try {
            final Dialog dialog = new Dialog(VlcMobileTvActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View customView = inflater.inflate(R.layout.lock_dialog, null);

            //Setting the basic stuff for the Dialog
            EditText reqET = (EditText) customView.findViewById(R.id.lock_et);
            Button okButton = (Button) customView.findViewById(R.id.lock_ok_button);
            Button cancelButton = (Button) customView.findViewById(R.id.lock_cancel_button);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(customView);

            try {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            }  catch (Exception e) {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!reqET.getText().toString().equals("") && !reqET.getText().toString().isEmpty()) {
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {
                            Channel playChan = currentChannels.get(clickedChannelIndex);

                            playChannel(playChan);

                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Toast.makeText(VlcMobileTvActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(VlcMobileTvActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    static boolean isConnecting = false;
    static boolean isConnectRead = false;

    /**
     * Stretches the surface over the whole layout and tells the VLC output the new full pixel size
     * so the video scales with it. The channel banner is then shown, or kept showing.
     */
    void enterFullscreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.alignWithParent = true;
        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        mSurface.setLayoutParams(params);
        mSurface.setFocusable(true);
        mSurface.requestFocus();

        isFullscreen = true;
        setPlayerFullWidth();
        if (mMediaPlayer != null)
            mMediaPlayer.getVLCVout().setWindowSize(mWidth, mHeight);

        // A banner already visible only gets a new lastShowing, so the timer that is already
        // running waits again. A second timer is posted only when the banner was hidden, so only
        // one poll runs.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the preview layout with the same per-density sizes as onCreate plus a 50 dp top
     * margin, then shrinks the VLC window to match. On 480 and 560 dpi the banner is left to its
     * timer, while other densities hide it at once.
     */
    void exitFullscreen() {
        if (!goTofullScreenByKeyPad) {
            // Selecting the playing row again lets D-pad browsing continue from the channel on
            // screen.
            chanList.setSelection(playingChannelIndex);
        }
        goTofullScreenByKeyPad = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.densityDpi == 480) {

            ViewGroup.LayoutParams layoutParams = chanList.getLayoutParams();
            layoutParams.width = (int) (200 * dm.density);
            chanList.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
            params.width = (int) (200 * dm.density);
            params.height = (int) (106 * dm.density);
            params.leftMargin = (int) (395 * dm.density);
            params.topMargin = (int) (50 * dm.density);

            mSurface.setLayoutParams(params);


            RelativeLayout.LayoutParams currentChannelTextParam = (RelativeLayout.LayoutParams) currentChannelText.getLayoutParams();
            currentChannelTextParam.width = (int) (200 * dm.density);
            currentChannelTextParam.leftMargin = (int) (395 * dm.density);
            currentChannelText.setLayoutParams(currentChannelTextParam);

            RelativeLayout.LayoutParams shortEPGParam = (RelativeLayout.LayoutParams) shortEPG.getLayoutParams();
            shortEPGParam.width = (int) (200 * dm.density);
            shortEPGParam.leftMargin = (int) (395 * dm.density);
            shortEPG.setLayoutParams(shortEPGParam);

            setPlayerSmallWidth(200, 106);
            if (mMediaPlayer != null)
                mMediaPlayer.getVLCVout().setWindowSize(mWidth, mHeight);

        } else if (dm.densityDpi == 560) {

            ViewGroup.LayoutParams catsListParams = catsList.getLayoutParams();
            catsListParams.width = (int) (190 * dm.density);
            catsList.setLayoutParams(catsListParams);

            RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) chanList.getLayoutParams();
            relative.width = (int) (275 * dm.density);
            relative.leftMargin = (int) (215 * dm.density);
            chanList.setLayoutParams(relative);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
            params.width = (int) (270 * dm.density);
            params.height = (int) (136 * dm.density);
            params.leftMargin = (int) (500 * dm.density);
            params.topMargin = (int) (50 * dm.density);

            mSurface.setLayoutParams(params);


            RelativeLayout.LayoutParams currentChannelTextParam = (RelativeLayout.LayoutParams) currentChannelText.getLayoutParams();
            currentChannelTextParam.width = (int) (270 * dm.density);
            currentChannelTextParam.leftMargin = (int) (500 * dm.density);
            currentChannelTextParam.topMargin = (int) (190 * dm.density);
            currentChannelText.setLayoutParams(currentChannelTextParam);

            RelativeLayout.LayoutParams shortEPGParam = (RelativeLayout.LayoutParams) shortEPG.getLayoutParams();
            shortEPGParam.width = (int) (270 * dm.density);
            shortEPGParam.leftMargin = (int) (500 * dm.density);
            shortEPGParam.topMargin = (int) (220 * dm.density);
            shortEPG.setLayoutParams(shortEPGParam);

            setPlayerSmallWidth(270, 136);
            if (mMediaPlayer != null)
                mMediaPlayer.getVLCVout().setWindowSize(mWidth, mHeight);

        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
            params.width = (int) (230 * dm.density);
            params.height = (int) (116 * dm.density);
            params.leftMargin = (int) (430 * dm.density);
            params.topMargin = (int) (50 * dm.density);
            channelInfo.setVisibility(View.GONE);

            mSurface.setLayoutParams(params);
            setPlayerSmallWidth(230, 116);
            if (mMediaPlayer != null)
                mMediaPlayer.getVLCVout().setWindowSize(mWidth, mHeight);
        }

        // Focus moves from the surface to the channel list, so the D-pad moves through rows again.
        mSurface.clearFocus();
        mSurface.setFocusable(false);
        isFullscreen = false;
        chanList.requestFocus();
        // The arrows hide at once. A pending hideButtons then finds isFullscreen false and does
        // nothing.
        if (next != null && prev != null && backArrowLayout != null){
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
            backArrowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A channel with a temporary link only updates its labels here. A worker fetches the real URL,
     * and asyncTune builds the player. Any other channel is played directly: the old player is
     * released, a new LibVLC and MediaPlayer are built, the view is attached and play() is called.
     * Then the guide and a play log follow. A null channel only resets playInFullscreen.
     */
    void playChannel(Channel c) {
        if (c != null) {
            Log.d("Bala", "inside play channel ");
            reconnectHandler.removeCallbacks(replayRunnable);
            isErrorOccured = false;

            String cmd = c.streamUrl();

            // The stream command may carry a prefix before its first space, and only the part
            // after that space is kept. For example, "abc def" becomes "def". A string with no
            // space, or one starting with a space (pos 0), is used as it is.
            int pos = cmd.indexOf(" ");
            if (pos > 0) {
                cmd = cmd.substring(pos + 1);
            }

            if (c.useTmpLink()) {
                currentChannelText.setText(c.channelName());
                channelFullText.setText(c.channelName());
                try {
                    if (c.logoUrl().isEmpty())
                        Picasso.with(this).load(R.drawable.placefinal2).resize(60,60).into(channelFullLogo);
                    else
                        Picasso.with(this).load(c.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channelFullNumber.setText(c.channelNumber());
                Log.d("Bala", "Use temp link ");
                // The return below skips the playInFullscreen reset, so asyncTune still sees the
                // flag.
                Thread th = new Thread(new AsyncTuneRunnable(this, cmd, c));
                th.start();

                return;
            }
            // Any previous player is released first, so only one LibVLC instance and one attached
            // output exist at a time.
            releasePlayer();
            final ArrayList<String> options = new ArrayList<>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch"); // time stretching
            options.add("-vvv"); // verbosity
            libvlc = new LibVLC(this, options);
            holder.setKeepScreenOn(true);
            libvlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            libvlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");

            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(mPlayerListener);
            mMediaPlayer.setAspectRatio("16:9");
            // The output gets its view, the current window size and this activity as callback. The
            // views are attached before play(), so the first frames have a surface.
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mSurface);
            vout.setWindowSize(mWidth, mHeight);
            vout.addCallback(this);
            vout.attachViews();

            Media m = new Media(libvlc, Uri.parse(cmd));
            mMediaPlayer.setMedia(m);
            // setMedia keeps its own reference to the media, so the local one is released at once.
            m.release();
            mMediaPlayer.play();
            Log.d("Bala", "ijkVideoView Actually Starts ");
            playingChannel = c;
            currentChannelText.setText(c.channelName());
            channelFullText.setText(c.channelName());
            try {
                if (c.logoUrl().isEmpty())
                    Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
                else
                    Picasso.with(this).load(c.logoUrl()).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelFullNumber.setText(c.channelNumber());

            if (playInFullscreen) {
                enterFullscreen();
            }

            Log.d("Bala", "at the end of play channel ");
            // The same 300000 ms freshness rule as on selection. A stale or missing guide is
            // fetched through FetchTunedShortEpgRunnable.
            if (c.epg != null && System.currentTimeMillis() - c.epg.getCreated().getTime() <= 5 * 60 * 1000) {
                updateTunedShortEPG(c.epg);
            } else {
                //get epg data from server
                Thread th = new Thread(new FetchTunedShortEpgRunnable(this, "" + c.channelId(), c));
                th.start();
            }
            try {
                setLogPlayTask setLogPlayTask = new setLogPlayTask();
                setLogPlayTask.execute(c.channelId(), c.getChannelLinkId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        playInFullscreen = false;
    }

    /**
     * In favourites it steps forward with no paging, and at the last row it replays the current
     * channel. In a category it steps forward, asks for the next page when reaching the last
     * loaded row, skips locked channels, and falls back to the current index when none can be
     * reached.
     */
    void playNextChannel() {
        try {
            if(favoriteClicked) {
                if (playingChannelIndex + 1 < currentChannels.size()) {
                    playingChannelIndex++;
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            } else {
                // center remembers the starting index so the skip loop can return to it.
                int center = playingChannelIndex;
                if (playingChannelIndex + 1 < currentChannels.size()) {
                    playingChannelIndex++;

                    Log.d(TAG, "playNextChannel: " + playingChannelIndex+" "+currentCategory.getMaxPageItems());
                    Log.d(TAG, "playNextChannel: " + currentCategory.getTitle()+" "+currentChannels.size()+" "+currentCategory.getTotalItems());
                    // Example with 14 items per page, 28 loaded and 50 in total: stepping to index
                    // 27 makes 27 + 1 equal 28. Index 28 / 14 gives page 2, so
                    // downloadMovieList(cat, 2, 3) runs, and DownloadMovieList appends it because
                    // 28 equals 2 × 14.
                    if (currentChannels.size() < currentCategory.getTotalItems()) {
                        if (playingChannelIndex + 1 == currentChannels.size()) {
                            int index = playingChannelIndex + 1;
                            Log.d(TAG, "playNextChannel: load data....." + " " + index+" "+currentCategory.getMaxPageItems());
                            int start = index / currentCategory.getMaxPageItems();
                            downloadMovieList(currentCategory, start, start + 1);
                        }
                    }

                    // skip locked channels
                    while (playingChannelIndex < currentChannels.size() && currentChannels.get(playingChannelIndex).isCensored()) {
                        // Reaching the category's last item while it is still locked returns to
                        // center, so the current channel replays.
                        if (playingChannelIndex == currentCategory.getTotalItems() - 1) {
                            playingChannelIndex = center;
                            break;
                        } else {
                            playingChannelIndex++;
                            if (currentChannels.size() < currentCategory.getTotalItems()) {
                                if (playingChannelIndex + 1 == currentChannels.size()) {
                                    int index = playingChannelIndex + 1;
                                    Log.d(TAG, "playNextChannel: load data....." + " " + index+" "+currentCategory.getMaxPageItems());
                                    int start = index / currentCategory.getMaxPageItems();
                                    downloadMovieList(currentCategory, start, start + 1);
                                }
                            }
                        }
                    }
                    // Skipping reached rows still being fetched: the current channel replays.
                    if (playingChannelIndex >= currentChannels.size())
                        playingChannelIndex = center;
                    // Fetched pages arrive later. Rows asked for here are not there yet during
                    // this call.
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    // At the last loaded row the current channel is tuned again, so the player
                    // restarts.
                    playChannel(playingChannel);
                }
            }
            // In fullscreen each channel change shows the banner again, or extends it, in the same
            // way as enterFullscreen.
            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps backward. Earlier rows are always loaded, so there is no page fetch. Example: from
     * index 3 with rows 2, 1 and 0 locked, the loop reaches 0 while it is still locked, goes back
     * to 3 and replays that channel.
     */
    void playPrevChannel() {
        try {
            if(favoriteClicked) {
                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex--;
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            } else {
                if (playingChannelIndex - 1 >= 0) {
                    int center = playingChannelIndex;
                    playingChannelIndex--;

                    // skip locked channels
                    while (playingChannelIndex >= 0 && currentChannels.get(playingChannelIndex).isCensored()) {
                        if (playingChannelIndex == 0) {
                            playingChannelIndex = center;
                            break;
                        } else {
                            playingChannelIndex--;
                        }
                    }

                    playChannel(currentChannels.get(playingChannelIndex));
                } else {
                    playChannel(playingChannel);
                }
            }
            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Once a second, it fetches the guide again for the playing channel when its stored guide is
     * older than 300000 ms. A channel whose guide has never been loaded is skipped here, because
     * playChannel fetches that one itself.
     */
    Runnable timerNumber = new Runnable() {
        @Override
        public void run() {
            try {
                if (playingChannel != null && playingChannel.epg != null && System.currentTimeMillis() - playingChannel.epg.getCreated().getTime() > 5 * 60 * 1000) {//each five minute
                    Thread th = new Thread(new FetchShortEpgRunnable(VlcMobileTvActivity.this, "" + playingChannel.channelId(), playingChannel));
                    th.start();
                }

                if (!destroying)
                    new Handler().postDelayed(timerNumber, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches the short guide for a channel id on the calling thread. It stores the result on the
     * channel as a cache for the 300000 ms checks and then posts the view update to the main
     * thread. A null result changes nothing.
     */
    class FetchShortEpgRunnable implements Runnable {
        VlcMobileTvActivity context;
        String cmd;
        ChannelEPG epg;
        Channel ch;

        public FetchShortEpgRunnable(VlcMobileTvActivity context, String cmd, Channel c) {
            this.context = context;
            this.cmd = cmd;
            this.ch = c;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null) {
                return;
            }
            ch.epg = epg;

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String epgName = updateShortEPG(epg);
                    // The banner programme is set only while this is still the playing channel,
                    // compared by object identity, so a slow fetch for a channel tuned away from
                    // cannot overwrite it.
                    if (ch == playingChannel && epgName != null) {
                        Log.d(TAG, "run: fetch short epg    ");
                        channelFullProgram.setText(epgName);
                    }
                }
            });
        }
    }

    /**
     * Refills the guide list with "time - name" rows, where time is the part after the first
     * space, and returns the first programme's name. For example, a time "X 20:00" with name
     * "News" gives "20:00 - News". A time without a space throws, and the catch returns "". An
     * empty programme list blanks the banner and returns null.
     */
    String updateShortEPG(ChannelEPG epg) {
        try {
            Vector<ChannelEPG.Program> pr = epg.getPrograms();
            String programName = null;
            epgAdapter.clear();
            int ii = 0;
            for (ChannelEPG.Program p : pr) {
                String[] s = p.time.split(" ");
                epgAdapter.add(s[1] + " - " + p.name);
                if (ii == 0) {
                    programName = p.name;
                }
                ii++;
            }
            epgAdapter.notifyDataSetChanged();
            shortEPG.invalidate();

            if (channelFullProgram != null && programName != null) {
                channelFullProgram.setText(programName);
            } else {
                channelFullProgram.setText("");
            }
            return programName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Same flow as FetchShortEpgRunnable, but routed through updateTunedShortEPG. The tune methods
     * start it after a channel is played.
     */
    class FetchTunedShortEpgRunnable implements Runnable {
        VlcMobileTvActivity context;
        String cmd;
        ChannelEPG epg;
        Channel ch;

        public FetchTunedShortEpgRunnable(VlcMobileTvActivity context, String cmd, Channel c) {
            this.context = context;
            this.cmd = cmd;
            this.ch = c;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null) {
                return;
            }
            ch.epg = epg;

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String epgName = updateTunedShortEPG(epg);
                    if (ch == playingChannel && epgName != null) {
                        Log.d(TAG, "run: fetch short epg    ");
                        channelFullProgram.setText(epgName);
                    }
                }
            });
        }
    }

    /**
     * Same list and banner update as updateShortEPG, with the same return values and exceptions.
     */
    String updateTunedShortEPG(ChannelEPG epg) {
        try {
            Vector<ChannelEPG.Program> pr = epg.getPrograms();
            String programName = null;
            epgAdapter.clear();
            int ii = 0;
            for (ChannelEPG.Program p : pr) {
                String[] s = p.time.split(" ");
                epgAdapter.add(s[1] + " - " + p.name);
                if (ii == 0) {
                    programName = p.name;
                }
                ii++;
            }
            epgAdapter.notifyDataSetChanged();
            shortEPG.invalidate();

            if (channelFullProgram != null && programName != null) {
                channelFullProgram.setText(programName);
            } else {
                channelFullProgram.setText("");
            }
            return programName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //tune in a new thread to ensure not stuck in gui
    class AsyncTuneRunnable implements Runnable {
        VlcMobileTvActivity context;
        String cmd;
        Channel ch;
        /**
         * Written on the worker thread and read in the runnable posted to the main thread after
         * the worker's last write.
         */
        String streamUrl;

        public AsyncTuneRunnable(VlcMobileTvActivity context, String cmd, Channel c) {
            this.context = context;
            this.cmd = cmd;
            this.ch = c;
        }

        /**
         * The session is renewed when no auth token exists or a retry is due, and then the
         * temporary URL is requested. A 403 gives one more full pass: retryCount becomes 1, 1 < 2
         * allows it, and the next check fails at 2 < 2. Every exit from the loop, including the
         * breaks, still posts asyncTune, which checks StalkerProtocol.getLastError() before
         * playing.
         */
        @Override
        public void run() {
            streamUrl = "";
            boolean shouldRetry = false;
            int retryCount = 0;
            do {
                if (shouldRetry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth); //save it

                    int result = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    // A profile result of 2 with stored credentials leads to a login and a second
                    // profile request. Any nonzero result after that, or any other nonzero first
                    // result, ends the loop.
                    if (result == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean loggedIn = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (loggedIn) {
                            int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (status != 0)
                                break;

                        } else {
                            break;
                        }
                    } else if (result != 0) {
                        break;
                    }

                }

                // An empty URL is asked for at most twice more. After the first call, the retry at
                // urlRetry 1 raises it to 2, and the retry at 2 breaks, for three calls in all.
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                urlRetry = 1;
                while (streamUrl.isEmpty()) {
                    Log.d(TAG, "run: send request again. " + urlRetry);
                    streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                    if (urlRetry > 1)
                        break;
                    urlRetry++;
                }

                //if its invalid session, retry once
                shouldRetry = StalkerProtocol.getLastError() == 403 && ++retryCount < 2;
            } while (shouldRetry);

            // LibVLC setup and views need the main thread, so the result is handed back through
            // runOnUiThread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);

                }
            });
        }
    }

    /**
     * Returns the snapped width saved by the latest onCreate, or 0 before any onCreate.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    //called when some activity returns here
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        // For request 100 the lists are downloaded again only if no categories are cached. Request
        // 7 comes back from the guide screen, which was opened after releasePlayer, so the last
        // channel is tuned again after a 2000 ms delay.
        if (requestCode == 100) {
            if (ChannelManager.getCategories().isEmpty()) {
                downloadMovieList(null, 0, 1);
            }
        } else if (requestCode == 7) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playChannel(playingChannel);
                }
            }, 2000);
        }
    }

    /**
     * Starting or stopping a connection also clears isConnectRead. Both fields are static and
     * shared.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
    }


    //key event handler
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search and Menu are consumed. In fullscreen, Up plays the next channel and Down the
        // previous one, while outside fullscreen they fall through so the list moves. Back in
        // fullscreen leaves fullscreen and is consumed. Every other key gets default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // left and right go to the default handling
        } else if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            if (isFullscreen && keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Queues a page request unless an equal DownloadItem is already waiting or running, then tries
     * to start the queue. For example, getView for rows 14 to 27 each asks for (cat, 1, 2), but
     * only the first call adds it.
     */
    public void downloadMovieList(Category c, int start, int end) {
        DownloadItem d = new DownloadItem(c, start, end);
        boolean found = false;
        for (DownloadItem di : downloads) {
            if (di.equals(d)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found)
            downloads.add(d);
        dequeueDownload();
    }

    /**
     * FIFO queue. Its head is the item currently downloading and stays in place until
     * onMovieListDownloaded removes it, so duplicate checks also cover the running request.
     */
    List<DownloadItem> downloads = new ArrayList<>();


    /**
     * gettingMovieList keeps this to one task at a time. The head item is started, and removing it
     * is left to onMovieListDownloaded.
     */
    void dequeueDownload() {
        if (downloads.isEmpty() || gettingMovieList)
            return;
        DownloadItem di = downloads.get(0);
        gettingMovieList = true;
        // Cancel only sets the task's own flag, which ends its retry loop at the next check. It
        // does not stop the task.
        if (currentDownloadTask != null)
            currentDownloadTask.Cancel();
        currentDownloadTask = new DownloadMovieList(this, di.cat, di.start, di.end);
        currentDownloadTask.execute();
    }

    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;

    /**
     * Set when a task starts, and cleared in onMovieListDownloaded just before the next item is
     * started.
     */
    boolean gettingMovieList;

    /**
     * Reports the category's full server total as its row count, so the list can scroll past what
     * is loaded. A row at position p belongs to page p / maxPageItems. Reaching an unloaded row
     * queues that page and shows a placeholder.
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        Category cat;
        int lastId = -1;
        private LayoutInflater inflater;

        public MovieAdapter(Context appContext) {
            context = appContext;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also sets the activity's currentCategory, which page downloads and next-channel paging
         * rely on.
         */
        public void setCategory(Category cat) {
            this.cat = cat;
            currentCategory = cat;
        }

        public Category getCategory() {
            return cat;
        }

        /**
         * Last position passed to getItemId. Before KitKat, the refresh code uses it to restore
         * the selection after setting the adapter again.
         */
        public int getLastId() {
            return lastId;
        }

        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        /**
         * Returns null for negative positions and for rows not yet loaded, and queues the missing
         * page. For example, with 14 per page and 20 loaded, position 25 queues page 25 / 14 = 1.
         */
        @Override
        public Object getItem(int position) {
            if (position < 0)
                return null;
            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if " + start);
                    downloadMovieList(cat, start, start + 1);
                    return null;
                } else
                    return ChannelManager.getChannelList().get(position);
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if " + start);
                    downloadMovieList(cat, start, start + 1);
                    return null;
                } else
                    return cat.getChannels().get(position);
            }
        }

        /**
         * Before KitKat, it also calls getItem, so asking for an id triggers the same page fetch.
         */
        @Override
        public long getItemId(int position) {
            lastId = position;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getItem(lastId);
            }
            return position;
        }

        /**
         * Every branch sets the text and the visibility of the number, archive and lock views, so
         * a recycled row keeps nothing from the channel it showed before. The "*" branch reads
         * ChannelManager's list, and the other branch reads the category's own channels.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mview = convertView;
            if (mview == null)
                mview = inflater.inflate(R.layout.text_item49, parent, false);
            TextView name = (TextView) mview.findViewById(R.id.chan_name);
            TextView number = (TextView) mview.findViewById(R.id.chan_number);
            ImageView logo = (ImageView) mview.findViewById(R.id.chan_logo);
            ImageView archive = (ImageView) mview.findViewById(R.id.timeshift_clock);
            ImageView censored = (ImageView) mview.findViewById(R.id.movie_lock);
            if (cat.getId().equalsIgnoreCase("*"))
            {

                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: if " + position+" "+cat.getMaxPageItems());
                    downloadMovieList(cat, start, start + 1);
                    name.setText("Loading...");
                    // a recycled row shows nothing of its previous channel
                    number.setVisibility(View.GONE);
                    archive.setVisibility(View.GONE);
                    censored.setVisibility(View.GONE);
                    Picasso.with(VlcMobileTvActivity.this).load(R.drawable.placefinal2).resize(60, 60).into(logo);
                } else {
                    Channel c = ChannelManager.getChannelList().get(position);
                    name.setText(c.channelName());
                    // The number view appears only when channelNumber() is non-empty. Its text
                    // comes from number().
                    if (c.channelNumber() != null && !c.channelNumber().isEmpty()) {
                        number.setVisibility(View.VISIBLE);
                        number.setText(c.number());
                    } else number.setVisibility(View.GONE);
                    // An archive value of "0" hides the clock icon, and any other value shows it.
                    if (!c.getArchive().equals("0")) {
                        archive.setVisibility(View.VISIBLE);
                    } else archive.setVisibility(View.GONE);
                    try {
                        if (c.logoUrl().isEmpty())
                            Picasso.with(VlcMobileTvActivity.this).load(R.drawable.placefinal2).resize(60, 60).into(logo);
                        else
                            Picasso.with(VlcMobileTvActivity.this).load(c.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).into(logo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (c.isCensored()) {
                        censored.setVisibility(View.VISIBLE);
                    } else censored.setVisibility(View.GONE);

                }
            } else {
                // Same row rules as the branch above, applied to cat.getChannels().
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int start = position / cat.getMaxPageItems();
                    Log.d(TAG, "getView: else " + start);
                    downloadMovieList(cat, start, start + 1);
                    name.setText("Loading...");
                    // a recycled row shows nothing of its previous channel
                    number.setVisibility(View.GONE);
                    archive.setVisibility(View.GONE);
                    censored.setVisibility(View.GONE);
                    Picasso.with(VlcMobileTvActivity.this).load(R.drawable.placefinal2).resize(60, 60).into(logo);
                } else {
                    Channel c = cat.getChannels().get(position);
                    name.setText(c.channelName());
                    if (c.channelNumber() != null && !c.channelNumber().isEmpty()) {
                        number.setVisibility(View.VISIBLE);
                        number.setText(c.number());
                    } else number.setVisibility(View.GONE);
                    if (!c.getArchive().equals("0")) {
                        archive.setVisibility(View.VISIBLE);
                    } else {
                        archive.setVisibility(View.GONE);
                    }

                    try {
                        if (c.logoUrl().isEmpty())
                            Picasso.with(VlcMobileTvActivity.this).load(R.drawable.placefinal2).resize(60,60).into(logo);
                        else
                            Picasso.with(VlcMobileTvActivity.this).load(c.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).into(logo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (c.isCensored()) {
                        censored.setVisibility(View.VISIBLE);
                    } else censored.setVisibility(View.GONE);
                }
            }

            return mview;
        }

    }

    /**
     * Fetches either one page range of a category, or the genre list plus the first genre's first
     * page, in the background. onProgressUpdate fills the category list as soon as the genres are
     * stored, and onPostExecute hands over to onMovieListDownloaded, which moves the queue on.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {

        VlcMobileTvActivity context;
        Category cat;
        int start;
        int end;
        boolean canceled;

        /**
         * A flag of its own, separate from AsyncTask.cancel. Only the retry loop condition reads
         * it.
         */
        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(VlcMobileTvActivity context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... params) {
            context.gettingMovieList = true;
            boolean shouldRetry = false;
            int retryCount = 0;
            do {
                // Same session renewal as AsyncTuneRunnable. Here every failure returns null, and
                // onPostExecute still runs after that, so the queue keeps moving.
                if (shouldRetry || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth); //save it

                    int result = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (result == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean loggedIn = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (loggedIn) {
                            int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (status != 0) return null;
                        } else return null;
                    } else if (result != 0) return null;
                }

                // The category branch never sets shouldRetry, so a category page is fetched in a
                // single pass.
                if (cat != null) {
                    Log.d(TAG, "doInBackground: " + start + " " + end);

                    Vector<Channel> result = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    categoryChannelsRetry = 1;
                    // An empty page is asked for again up to four more times:
                    // categoryChannelsRetry goes 1, 2, 3, 4, and the call made at 4 is the last.
                    // The result can still be empty, which adds nothing.
                    while (result.isEmpty()) {
                        Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + categoryChannelsRetry);
                        result = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        if (categoryChannelsRetry > 3)
                            break;
                        else categoryChannelsRetry++;

                    }

                    // Only a page of the category shown that follows the rows already listed
                    // joins them, and only the ALL pages in order join ChannelManager's list.
                    if (!favoriteClicked && cat == currentCategory && currentChannels.size() == start * cat.getMaxPageItems())
                        currentChannels.addAll(result);

                    // Both conditions ask that the page follow exactly on what is already held.
                    // With 14 per page, page 2 is accepted only when 28 channels are already
                    // there.
                    if (cat.getTitle().equalsIgnoreCase("ALL") && ChannelManager.getChannelList().size() == start * cat.getMaxPageItems())
                        ChannelManager.updateChannelList(result);
                } else {

                    Vector<Category> genres = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    //if its invalid session, retry
                    shouldRetry = StalkerProtocol.getLastError() == 403 && ++retryCount < 3;
                    // An empty genre list under a 403 renews the session and tries again.
                    // retryCount values 1 and 2 pass the < 3 test, so there are at most three
                    // attempts. A non-empty list returns after its first page.
                    if (!genres.isEmpty()) {
                        ChannelManager.updateCategories(genres, VlcMobileTvActivity.this);
                        // publishProgress runs onMoviesListUpdate on the main thread, so the
                        // category rows appear before the first page comes back.
                        publishProgress(params);

                        Log.d(TAG, "doInBackground: " + start + " " + end);

                        Vector<Channel> result = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), genres.get(0), start, end);
                        channelsRetry = 1;
                        // Same retry count as the category branch: up to four more requests for an
                        // empty first page.
                        while (result.isEmpty()) {
                            Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry);
                            result = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), genres.get(0), start, end);
                            if (channelsRetry > 3)
                                break;
                            else channelsRetry++;

                        }

                        // unless another category was chosen meanwhile
                        if (currentCategory == null || currentCategory == genres.get(0))
                            currentChannels.addAll(result);

                        // The first genre's first page goes straight into ChannelManager's list,
                        // without the size check used for category pages.
                        ChannelManager.updateChannelList(result);
                        return null;
                    }
                }
            } while (shouldRetry && !canceled);

            return null;
        }

        @Override
        protected final void onProgressUpdate(String... params) {
            VlcMobileTvActivity.this.onMoviesListUpdate(cat);
        }

        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * Two items are equal when both categories are null, or when the category ids match ignoring
     * case and both page bounds match. Items with null categories are equal whatever their range.
     */
    class DownloadItem {
        public Category cat;
        public int start;
        public int end;

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem item = (DownloadItem) o;
                if (item.cat == null && cat == null) {
                    return true;
                }
                if (item.cat == null || cat == null) {
                    return false;
                }
                if (item.cat.getId().equalsIgnoreCase(cat.getId()) && item.start == start && item.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The first call fills catsList from the category names and focuses row 0. Later calls refresh
     * the channel list, creating the adapter for the first category if none exists yet.
     */
    public void onMoviesListUpdate(Category cat) {
        if (catsListEmpty) {
            catsList.setAdapter(new MobileChannelCustomArrayAdapter(this, ChannelManager.getCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            catsList.requestFocus();

            catsList.setSelection(0);
        } else {
            if (cat == null) cat = ChannelManager.getCategories().get(0);
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                // Before KitKat, the adapter is set again and the selection restored from lastId.
                // Newer versions only redraw.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {
                    chanList.invalidate();
                }
            }
        }

    }

    /**
     * Ends one queued download: it creates or refreshes the channel adapter, removes the finished
     * head item and starts the next. If the server reported an error and no error dialog is
     * showing, it opens one. Dismissing that dialog closes the activity.
     */
    public void onMovieListDownloaded(Category cat) {
        if (destroying)
            return;
        try {
            if (adapter == null) {
                if (cat == null && !ChannelManager.getCategories().isEmpty()) cat = ChannelManager.getCategories().get(0);
                if (cat != null) {
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                }
            } else {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {
                    chanList.invalidate();
                }
            }
            // downloads.get(0) was the item this task ran, so removing index 0 pops exactly that
            // one.
            downloads.remove(0);
            gettingMovieList = false;
            dequeueDownload();
            if (StalkerProtocol.getLastError() == 0 || (errorDialog != null && errorDialog.isShowing())) {
                return;
            }
            // A protocol status of 1 shows the expired-account text. Any other status shows the
            // connection text.
            if (Constants.stalkerProtocolStatus == 1) {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Account Expired");
                errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // cancel() dismisses the dialog, so OK also reaches the dismiss listener
                        // and finishes the activity.
                        dialog.cancel();
                    }
                });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error ");
                errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();
                    }
                });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }

            // Showing can throw when the window is already gone, and that exception is ignored.
            try {
                errorDialog.show();
            } catch (Exception e) {

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Main-thread end of a temporary-link tune. It returns if the link request left an error.
     * Otherwise it builds the player the same way as playChannel, with the URL fetched by the
     * worker, and then applies the fullscreen flag, the guide and the play log. The labels were
     * already set before the worker started.
     */
    public void asyncTune(Channel ch, String streamURl) {
        if (StalkerProtocol.getLastError() != 0) {
            playInFullscreen = false;
            return;
        }
        // The screen was destroyed while the link was asked for: there is no surface to play on.
        if (holder == null)
            return;
        releasePlayer();
        final ArrayList<String> options = new ArrayList<>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch"); // time stretching
        options.add("-vvv"); // verbosity
        libvlc = new LibVLC(this, options);
        holder.setKeepScreenOn(true);
        libvlc.setUserAgent("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        libvlc.setUserAgent("X-User-Agent", "Model: MAG250; Link: Ethernet");

        mMediaPlayer = new MediaPlayer(libvlc);

        mMediaPlayer.setEventListener(mPlayerListener);
        mMediaPlayer.setAspectRatio("16:9");
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(mSurface);
        vout.setWindowSize(mWidth, mHeight);

        vout.addCallback(this);

        vout.attachViews();
        Media m = new Media(libvlc, Uri.parse(streamURl));
        mMediaPlayer.setMedia(m);
        m.release();
        mMediaPlayer.play();
        playingChannel = ch;

        if (playInFullscreen) {
            enterFullscreen();
        }

        if (playingChannel.epg != null && System.currentTimeMillis() - playingChannel.epg.getCreated().getTime() <= 5 * 60 * 1000) {
            updateTunedShortEPG(playingChannel.epg);

        } else {
            //get epg data from server
            Thread th = new Thread(new FetchTunedShortEpgRunnable(this, "" + playingChannel.channelId(), playingChannel));
            th.start();
        }

        try {
            setLogPlayTask setLogPlayTask = new setLogPlayTask();
            setLogPlayTask.execute(ch.channelId(), ch.getChannelLinkId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        playInFullscreen = false;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    @Override
    public void onDestroy() {
        // holder is set to null below, so an asyncTune still in flight returns without building a
        // player. The download task is cancelled with interruption before the player is released.
        destroying = true;
        if (currentDownloadTask != null)
            currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();
        currentDownloadThread = null;
        holder = null;
        destroying = true;
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The player is released whenever the activity leaves the foreground, and a stop log is sent.
     * Playback returns only through a later tune call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            releasePlayer();
            setLogStopTask setLogStopTask = new setLogStopTask();
            setLogStopTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it stops playback before taking the output
     * apart, and it clears the stored video size.
     */
    private void releasePlayer() {
        if (libvlc == null)
            return;
        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        // The callback is removed, views detached and the player released, with its media, before
        // libvlc is released, the reverse of the setup order.
        vout.removeCallback(this);
        vout.detachViews();
        mMediaPlayer.release();
        libvlc.release();
        libvlc = null;

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mVideoWidth * mVideoHeight <= 1) return;

        if (holder == null || mSurface == null) return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * A static nested class that holds the activity only through a WeakReference, so the player's
     * listener does not keep a finished activity alive.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<VlcMobileTvActivity> mOwner;

        public MyPlayerListener(VlcMobileTvActivity owner) {
            mOwner = new WeakReference<VlcMobileTvActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VlcMobileTvActivity player = mOwner.get();

            switch(event.type) {
                // At end of stream the player is released; the surface stays empty until a channel
                // is played.
                case MediaPlayer.Event.EndReached:
                    player.releasePlayer();
                    break;
                // A stream error only shows a toast. The player is neither released nor tuned
                // again here.
                case MediaPlayer.Event.EncounteredError:
                    Toast.makeText(player, "Stream Error.........", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears and refills ChannelManager's favourites from the server in the background. It then
     * swaps currentChannels for the fetched vector and shows it with its own adapter on the main
     * thread.
     */
    public class getAllFavChannelsTask extends AsyncTask<String, String, String> {
        Vector<Channel> favourites;

        @Override
        protected String doInBackground(String... strings) {
            try {
                ChannelManager.favoriteChannels.clear();
                favourites = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(favourites);

                Log.d(TAG, "doInBackground: "+favourites.size()+" "+ChannelManager.getfavoriteChannels().size());


            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // A category chosen while the favourites were fetched keeps its list. Otherwise the
            // favourites replace currentChannels, so list positions index favourites while
            // favoriteClicked is true.
            if (!favoriteClicked)
                return;
            currentChannels.clear();
            currentChannels = favourites;
            customeFavoriteAdapter = new CustomeFavoriteAdapter(VlcMobileTvActivity.this, R.layout.text_item49, currentChannels);
            customeFavoriteAdapter.notifyDataSetChanged();

            chanList.setAdapter(customeFavoriteAdapter);

        }
    }

    /**
     * Sends one comma-separated list of channel ids for the connected server, built in the options
     * dialog, from the first argument.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public  class setLogStopTask extends AsyncTask<Integer, String, String>{

        @Override
        protected String doInBackground(Integer... integers) {
            try {
                StalkerProtocol.setTvStopLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Expects the channel id first and its link id second, as passed by playChannel and asyncTune.
     */
    public class setLogPlayTask extends AsyncTask<Integer, String, String>{

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.setTvPlayLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), params[0], params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }
}
