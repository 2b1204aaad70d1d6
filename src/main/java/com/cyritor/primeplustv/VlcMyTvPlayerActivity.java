/*
 * Runs a live TV screen with a category list, a paged channel list, a short EPG list and a video
 * surface that LibVLC plays into, either in a small window or fullscreen. On start it clears
 * ChannelManager's caches and queues a download with no category, which loads the genres and then
 * the first category's channels. DownloadMovieList tasks run one at a time from the downloads
 * queue, fetch pages through StalkerProtocol with re-authentication after a 403, and report back
 * on the UI thread to onMoviesListUpdate and onMovieListDownloaded. A channel click calls
 * playChannel, which either builds a LibVLC player at once or first asks the server for a
 * temporary link on a worker thread and then calls asyncTune. currentChannels, playingChannelIndex
 * and playingChannel are shared by the click handlers, the next/previous keys, the PIN dialogs and
 * the download tasks.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyritor.primeplustv.Adapters.ChannelCustomArrayAdapter;
import com.cyritor.primeplustv.Adapters.CustomeFavoriteAdapter;
import com.cyritor.primeplustv.Config.Constants;
import com.cyritor.primeplustv.Database.FavouriteDB;
import com.cyritor.primeplustv.Models.Category;
import com.cyritor.primeplustv.Models.Channel;
import com.cyritor.primeplustv.Models.ChannelEPG;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implements IVLCVout.Callback so each new player's video output can register this activity. Both
 * callbacks are empty, so what matters is the registration in playChannel and asyncTune and its
 * removal in releasePlayer.
 */
public class VlcMyTvPlayerActivity extends Activity implements IVLCVout.Callback {

    /**
     * Current LibVLC player, replaced on every tune and released together with libvlc.
     * releasePlayer clears libvlc but not this field, and the channel-click handler uses libvlc ==
     * null as its test for "no player".
     */
    private MediaPlayer mMediaPlayer=null;
    final String TAG = "StalkerProtocol";
    private SurfaceView mSurface;
    private SurfaceHolder holder;
    private LibVLC libvlc;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Size in pixels passed to the video output's setWindowSize. In the small window it is 500 by
     * 276 density-independent pixels; in fullscreen it is the display metrics with the navigation
     * bar height added.
     */
    public int mWidth;
    public int mHeight;
    int videoWidth;
    int videoHeight;
    /**
     * True while the surface fills the screen. It changes what clicks on the surface and the
     * channel list do, and how the up, down and back keys behave.
     */
    protected boolean isFullscreen;
    boolean sizeKnown;
    RelativeLayout mainBackLayout;

    ListView catsList;
    ListView chanList;
    ListView shortEPG;
    ArrayAdapter<String> epgAdapter;
    TextView currentChannelText;
    Category currentCategory;

    LinearLayout channelInfo;
    Channel playingChannel;
    ImageView channelFullLogo;
    TextView channelFullText;

    TextView channelFullProgram;
    TextView channelFullNumber;
    RelativeLayout coloredButtonLayout;


    /**
     * Uptime in milliseconds when the channel info bar was last shown or refreshed.
     * channelInfoTimer hides the bar once more than 5000 ms have passed since then.
     */
    long lastShowing;
    Category lastCat;
    int lastIdx;

    Thread currentDownloadThread;
    /**
     * Set while a DownloadMovieList task runs. dequeueDownload starts nothing while it is set, and
     * onMovieListDownloaded clears it before starting the next queued request.
     */
    boolean gettingMovieList;
    /**
     * Most recently started download task. Starting another marks this one canceled, which only
     * stops its 403 retry loop; onDestroy cancels it through AsyncTask.cancel.
     */
    DownloadMovieList currentDownloadTask;

    /**
     * Channel last highlighted in the channel list by focus movement. The menu key opens the TV
     * guide for it, and getSelectedChannel returns it.
     */
    Channel selectedChannel;
    String selectedChannelNumber;
    boolean isErrorOccured;
    /**
     * When set, the next tune also enters fullscreen. playChannel and asyncTune clear it at the
     * end of each call, so it applies to one tune only.
     */
    boolean playInFullscreen;
    /**
     * Channels behind the visible channel list's positions: either the rows of the chosen category
     * loaded so far, or the favourites. Click, long click, selection and next/previous all index
     * into it by list position, and download tasks append pages to it from a worker thread.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    /**
     * Static, so it outlives a single instance. Set in onDestroy to stop timerNumber from
     * re-posting itself and to make onMovieListDownloaded ignore late results.
     */
    static boolean destroying;

    /**
     * Position in currentChannels of the channel being played, or -1 before any click.
     * Next/previous step from it, and exitFullscreen scrolls the list back to it.
     */
    int playingChannelIndex = -1;
    /**
     * Row of a locked channel that is waiting for its PIN. showChannelLockDialog plays this row
     * once the entered PIN matches.
     */
    int clickedChannelIndex = 0;
    Handler reconnectHandler = new Handler();
    MovieAdapter adapter;

    /**
     * Replays playingChannel. playChannel removes any pending post of it from reconnectHandler
     * before every tune, so an older replay cannot override a newer channel.
     */
    Runnable replayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            playChannel(playingChannel);
        }
    };

    CustomeFavoriteAdapter customeFavoriteAdapter;
    /**
     * Static and created only by the first onCreate that finds it null; later instances share the
     * same database object.
     */
    static FavouriteDB fav = null;
    /**
     * When true, exitFullscreen does not scroll the list back to the playing row. It is reset to
     * false on every exit.
     */
    private boolean goTofullScreenByKeyPad = false;
    /**
     * Name and id string of the channel a long-click dialog acts on. They are kept in fields
     * because the dialog's button listeners run later, after the click handler has returned.
     */
    String selectedChannelName = "";
    /**
     * Set by a long click so that the item click which may follow the same press is ignored. Each
     * dialog button clears it, and so does the locked-channel branch.
     */
    boolean onLongClick = false;
    /**
     * True while the favourites are shown instead of a category. It switches next/previous to
     * plain stepping and the long-click dialog from add to remove, and it stops download tasks
     * from appending pages.
     */
    boolean favoriteClicked = false;

    /**
     * Intent extra key under which the highlighted channel is passed to TvGuideActivity.
     */
    static final String CURRENT_CHANNEL = "currentChannelObj";
    /**
     * Display size from the last onCreate, snapped to common TV heights and widths.
     * getScreenHeight and getScreenWidth read it.
     */
    static int displayHeight, displayWidth;
    static boolean isConnectRead, isConnecting;


    /**
     * Counter for AsyncTuneRunnable's temporary-link retries. It is reset to 1 before each round.
     */
    int urlRetry = 1;
    /**
     * Counters for DownloadMovieList's empty-page retries: one for a chosen category, one for the
     * first category after the genre list. Each is reset to 1 before its loop.
     */
    int channelsRetry = 1, categoryChannelsRetry = 1;
    /**
     * Set when channelInfoTimer has hidden the info bar. It is cleared whenever the bar is shown
     * again, so the timer keeps re-posting itself until the bar has been idle for five seconds.
     */
    boolean dismissChannelInfoLayout = false;
    static VlcMyTvPlayerActivity currentInstance;

    /**
     * Builds the screen and wires the list listeners. It clears ChannelManager and the Category
     * and Channel caches, then queues the first download with a null category. It also starts the
     * one-second timerNumber loop, which runs until destroying is set.
     */
    protected void onCreate(Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the platform rejects the
        // request afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_vlc_my_tv_player);

        try
        {
            mainBackLayout = (RelativeLayout) findViewById(R.id.top_relative_layout);
            // Glide loads the background drawable asynchronously. The setting background colour
            // shows while it loads and stays if the load fails.
            Glide
                    .with(this)
                    .load(R.drawable.test1)
                    .into(new CustomTarget<Drawable>() {
                              @Override
                              public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                  mainBackLayout.setBackground(resource);
                              }

                              @Override
                              public void onLoadCleared(@Nullable Drawable placeholder) {
                              }

                              @Override
                              public void onLoadStarted(@Nullable Drawable placeholder) {
                                  mainBackLayout.setBackgroundColor(ContextCompat.getColor(VlcMyTvPlayerActivity.this, R.color.colorSettingBackground));
                              }

                              @Override
                              public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                  mainBackLayout.setBackgroundColor(ContextCompat.getColor(VlcMyTvPlayerActivity.this, R.color.colorSettingBackground));
                              }
                          }
                    );

        }
        catch (Exception e)
        {
            // If setting up the Glide load throws, the plain colour is used instead.
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(VlcMyTvPlayerActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        HomeActivity.hideActionBar(this);
        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;
        if (fav == null) {
            fav = new FavouriteDB(this);

        }
        favoriteClicked = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "metrics density: " +  metrics.density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The raw display height is snapped to a nominal value: anything from 1001 to 1399 becomes
        // 1080, and anything from 651 to 799 becomes 720. For example, 1104 becomes 1080; heights
        // outside both ranges are kept as they are.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " +  displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;

        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }
        // The width is snapped the same way: 1851 to 1999 becomes 1920, and 1201 to 1349 becomes
        // 1280. For example, 1904 becomes 1920 and 1280 stays 1280.
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " +  displayWidth);
        if (displayWidth> 1850 && displayWidth < 2000) {
            displayWidth = 1920;

        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }
        // Starts the EPG refresh loop; timerNumber re-posts itself every second from then on.
        new Handler().postDelayed(timerNumber, 1000);

        // The screen starts in the small window, so the window size given to the first player
        // matches the embedded surface.
        setPlayerSmallWidth();
        mSurface = (SurfaceView) findViewById(R.id.surface);

        holder = mSurface.getHolder();

        // A click on the surface toggles between the small window and fullscreen.
        mSurface.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isFullscreen == false)
                {
                    enterFullscreen();

                } else {
                    exitFullscreen();
                }

            }
        });

        catsList = (ListView) findViewById(R.id.cat_list);
        chanList = (ListView) findViewById(R.id.chan_list);
        shortEPG = (ListView) findViewById(R.id.short_epg);
        // The short EPG list shows one string per programme. It is refilled by updateShortEPG and
        // updateTunedShortEPG.
        epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item1);

        shortEPG.setAdapter(epgAdapter);

        // Not focusable, so D-pad focus moves only between the category list and the channel list.
        shortEPG.setFocusable(false);



        currentChannelText = (TextView) findViewById(R.id.viewing_channel_text);

        channelInfo = (LinearLayout)findViewById(R.id.channel_info_layout);
        channelFullLogo = (ImageView)findViewById(R.id.channel_full_logo);
        channelFullText = (TextView)findViewById(R.id.channel_full_name);
        channelFullProgram = (TextView)findViewById(R.id.channel_full_program);
        channelFullNumber = (TextView)findViewById(R.id.channel_full_number);
        coloredButtonLayout = (RelativeLayout) findViewById(R.id.app_bottom_layout);

        // Everything loaded before is dropped ahead of the first download, so the lists are built
        // only from data fetched by this screen.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();
        ChannelManager.censoredMap.clear();



        catsList = (ListView) findViewById(R.id.cat_list);
        chanList = (ListView) findViewById(R.id.chan_list);

        // Maps category-list rows to categories: row 0 is category 0, row 1 opens the favourites,
        // and row n of 2 or more is category n−1, so row 3 shows category 2. Clicks are ignored
        // until the category list has been filled, and while in fullscreen.
        catsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (catsListEmpty) {
                    return;
                }
                if(isFullscreen == true)
                {
                    return;
                }
                try {
                    // Cleared before every branch, so the favourites task and the PIN dialog both
                    // start from an empty list.
                    currentChannels.clear();
                    if (position == 0) {

                            favoriteClicked = false;
                            Category cl = ChannelManager.getCategories().get(position);

                            if(adapter == null)
                            {
                                adapter = new MovieAdapter(VlcMyTvPlayerActivity.this);
                            }

                        // setCategory also sets currentCategory, which download tasks compare
                        // against before they append pages.
                        adapter.setCategory(cl);
                        // The category with id * shows ChannelManager's shared channel list
                        // instead of its own channels.
                        if (cl.getId().equalsIgnoreCase("*")) {
                            if (cl != null && ChannelManager.getChannelList().size() > 0) {
                                currentChannels.addAll(ChannelManager.getChannelList());

                            }
                        } else {
                            if (cl != null && cl.getChannels().size() > 0) {
                                currentChannels.addAll(cl.getChannels());

                            }
                        }


                        // Page 0 is requested when fewer channels are loaded than one page holds.
                        // For other categories it is also requested when the total is still 0; for
                        // example, 10 loaded with pages of 14 triggers a request.
                        // downloadMovieList drops a request equal to one already queued.
                        if (cl.getId().equalsIgnoreCase("*")) {
                            if (ChannelManager.getChannelList().size() < cl.getMaxPageItems()) {
                                downloadMovieList(cl, 0, 1);
                            }

                        } else {
                            if (cl.getTotalItems() == 0 || cl.getChannels().size() < cl.getMaxPageItems()) {

                                downloadMovieList(cl, 0, 1);
                            }

                        }

                            // The adapter is set on the list again after notify, so the list picks
                            // up the new category even when the same adapter object is reused.
                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);

                    } else if (position == 1) {

                        // The channel list is emptied at once. getAllFavChannelsTask fills it with
                        // the server's favourites when it finishes, provided no category was
                        // chosen meanwhile.
                        try {
                            favoriteClicked = true;
                            chanList.setAdapter(null);
                            new getAllFavChannelsTask().execute();
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    } else {

                        favoriteClicked = false;

                        Category cl = ChannelManager.getCategories().get(position - 1);
                        // A category whose censored value is not 0 opens the PIN dialog, which
                        // does the same loading once the PIN matches.
                        if (cl.getCensored() == 0) {

                            if (adapter == null) {
                                adapter = new MovieAdapter(VlcMyTvPlayerActivity.this);

                            }
                            adapter.setCategory(cl);



                            if (cl.getId().equalsIgnoreCase("*")) {
                                if (cl != null && ChannelManager.getChannelList().size() > 0) {
                                    currentChannels.addAll(ChannelManager.getChannelList());

                                }
                            } else {
                                if (cl != null && cl.getChannels().size() > 0) {
                                    currentChannels.addAll(cl.getChannels());

                                }
                            }


                            if (cl.getId().equalsIgnoreCase("*")) {
                                if (ChannelManager.getChannelList().size() < cl.getMaxPageItems()) {
                                    downloadMovieList(cl, 0, 1);
                                }

                            } else {
                                if (cl.getTotalItems() == 0 || cl.getChannels().size() < cl.getMaxPageItems()) {

                                    downloadMovieList(cl, 0, 1);
                                }

                            }

                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);

                        } else {

                            showLockDialog(cl);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A click in fullscreen only leaves fullscreen. Otherwise the clicked row becomes
        // playingChannelIndex before any branch runs, the locked branch included.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try {
                    if(isFullscreen == true)
                    {
                        exitFullscreen();
                        return;
                    }

                    if (onLongClick) {
                        return;
                    }

                    final Channel cl = currentChannels.get(position);
                    playingChannelIndex = position;
                    // The clicked channel counts as the playing one when the names match ignoring
                    // case. It also counts when the numbers match and the playing name contains
                    // the clicked one. A click on the playing channel goes fullscreen if it is
                    // playing, resumes it if not, and tunes it again once the player is released.
                    if(cl != null && playingChannel != null
                            && (playingChannel.channelNumber() != null
                            && playingChannel.channelNumber().equalsIgnoreCase(cl.channelNumber())
                                        &&   playingChannel.channelName().toLowerCase().contains(cl.channelName().toLowerCase())
                            || playingChannel.channelName().equalsIgnoreCase(cl.channelName())))
                    {
                        if(libvlc == null)
                        {
                            playChannel(cl);
                        }
                        else if(mMediaPlayer.isPlaying() == true)
                        {
                            enterFullscreen();

                        } else {
                            mMediaPlayer.play();
                        }
                    }
                    else if (cl.isCensored()) {
                        // A locked channel plays only after the PIN dialog, which plays this row.
                        clickedChannelIndex = position;
                        showChannelLockDialog();
                    }
                    else {

                        Log.d("PlayerDebug", "ijkVideoView Starts ");
                        playChannel(cl);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Opens a confirmation dialog for the long-clicked channel: remove from favourites while
        // the favourites are shown, add otherwise. Locked channels cannot be added. Returning
        // false leaves the press unconsumed, which is why onLongClick guards the click listener.
        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onLongClick = true;
                final Channel ch = currentChannels.get(position);
                if (!ch.isCensored()) {

                    selectedChannelName = ch.channelName();
                    selectedChannelNumber = String.valueOf(ch.channelId());
                    Log.d(TAG, "onItemLongClick: " + ch.channelId());
                    // Built with the app's alert theme and made not cancelable, so onLongClick is
                    // cleared only by one of the dialog's buttons.
                    AlertDialog deleteDialog = new AlertDialog.Builder(
                            VlcMyTvPlayerActivity.this,R.style.AlertDialogTheme).create();
                    if (favoriteClicked) {
                        deleteDialog.setTitle("Remove Channel");
                        deleteDialog.setMessage("Do you want to remove channel "
                                + selectedChannelName + " from Favorite?");
                        deleteDialog.setCancelable(false);
                        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Remove",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Favourites are stored per server as connectedServerName
                                        // followed by the channel id, so the same id on two
                                        // servers gives two separate entries.
                                        fav.removeChannel(Constants.connectedServerName + selectedChannelNumber);

                                        // Rebuilds this server's full list from every stored entry
                                        // that starts with the server name, strips that prefix and
                                        // joins the ids with commas. With server name "A:" and
                                        // entries "A:10", "A:25" and "B:7", the result is "10,25,"
                                        // before the trailing comma is cut.
                                        String listTobeSend = "";
                                        for (String checkedData : fav.allChannels()) {

                                            if (checkedData.length() >= Constants.connectedServerName.length()) {
                                                if (Constants.connectedServerName.equals(checkedData.substring(0, Constants.connectedServerName.length()))) {

                                                    Log.d(TAG, "onClick: " + checkedData.substring(0, Constants.connectedServerName.length()));
                                                    listTobeSend = listTobeSend
                                                            + checkedData.substring(Constants.connectedServerName.length())
                                                            + ",";

                                                }
                                            }

                                        }
                                        // When the last favourite of this server was removed, an
                                        // empty string is sent. In both cases the favourites are
                                        // fetched again, so the shown list reflects the removal.
                                        if (listTobeSend.isEmpty()) {
                                            new sendFavChannelsInfoTask().execute("");
                                            new getAllFavChannelsTask().execute();

                                        } else {
                                            Log.d(TAG, "onClick: " + listTobeSend.substring(0, listTobeSend.length() - 1));
                                            new sendFavChannelsInfoTask().execute(listTobeSend.substring(0, listTobeSend.length() - 1));
                                            new getAllFavChannelsTask().execute();
                                        }
                                        onLongClick = false;
                                        HomeActivity.hideActionBar(VlcMyTvPlayerActivity.this);


                                    }
                                });

                        // In this dialog Remove is the negative button and Cancel the positive
                        // one.
                        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {


                                        onLongClick = false;
                                        HomeActivity.hideActionBar(VlcMyTvPlayerActivity.this);
                                    }
                                });
                        deleteDialog.show();
                    } else {
                        deleteDialog.setTitle("Add Channel");
                        deleteDialog.setMessage("Do you want to add channel "
                                + selectedChannelName
                                + " to Favourite?");
                        deleteDialog.setCancelable(false);
                        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // The check compares the exact prefixed key, so an id
                                        // already stored under another server name is still added.
                                        boolean contains = fav.allChannels().contains(Constants.connectedServerName + selectedChannelNumber);
                                        if (contains) {
                                            Toast.makeText(getBaseContext(),
                                                    "Channel Already Added.",
                                                    Toast.LENGTH_LONG).show();
                                        } else {

                                            // After an add, this server's list holds at least the
                                            // new entry, so the trailing comma is cut without an
                                            // empty check. The shown list is not refetched here,
                                            // because this branch runs only outside the favourites
                                            // view.
                                            fav.addChannel(Constants.connectedServerName + selectedChannelNumber);
                                            String listTobeSend = "";
                                            for (String checkedData : fav.allChannels()) {
                                                if (checkedData.length() >= Constants.connectedServerName.length()) {
                                                    if (Constants.connectedServerName.equals(checkedData.substring(0, Constants.connectedServerName.length()))) {

                                                        Log.d(TAG, "onClick: " + checkedData.substring(0, Constants.connectedServerName.length()));
                                                        listTobeSend = listTobeSend
                                                                + checkedData.substring(Constants.connectedServerName.length())
                                                                + ",";
                                                    }
                                                }
                                            }
                                            Log.d(TAG, "onClick: " + listTobeSend.substring(0, listTobeSend.length() - 1));
                                            new sendFavChannelsInfoTask().execute(listTobeSend.substring(0, listTobeSend.length() - 1));
                                        }
                                        onLongClick = false;
                                        HomeActivity.hideActionBar(VlcMyTvPlayerActivity.this);


                                    }

                                });
                        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        onLongClick = false;
                                        HomeActivity.hideActionBar(VlcMyTvPlayerActivity.this);
                                    }
                                });
                        deleteDialog.show();
                    }
                } else {
                    onLongClick = false;

                    Toast.makeText(VlcMyTvPlayerActivity.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }

        });
        // Fires as D-pad focus moves along the channel list. It records the highlighted channel
        // and shows its short EPG, reusing a cached one younger than 300000 ms (five minutes).
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                try {
                    final Channel cl = currentChannels.get(position);

                    selectedChannel = cl;
                    if (cl.epg == null || (System.currentTimeMillis() - cl.epg.getCreated().getTime()) > 1000 * 60 * 5) {
                        // Fetched on a plain thread. FetchShortEpgRunnable caches the result on
                        // the channel and posts the list update to the UI thread.
                        new Thread(new FetchShortEpgRunnable(VlcMyTvPlayerActivity.this, "" + cl.channelId(), cl)).start();

                    } else {
                        updateShortEPG(cl.epg);
                    }


                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // With a null category the task fetches the genre list first, then the first category's
        // channels.
        downloadMovieList(null, 0, 1);


        // Cleared here because destroying is static and may still be set by a previous instance.
        destroying = false;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // re-hide the system bars a moment after they were shown
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideActionBar(VlcMyTvPlayerActivity.this);
                        }
                    }, 2000);
                }

            }
        });

    }
    /**
     * Fullscreen output size: the display metrics with the navigation bar height added to the
     * height. For example, a reported height of 1032 with a 48-pixel bar gives 1080. A failure
     * while reading the bar height keeps the metrics height.
     */
    private void setPlayerFullWidth(){
        try{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
            try
            {
                    mHeight  = mHeight + getNavigationBarHeight();

            }catch (Exception e)
            {
                e.printStackTrace();
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Small-window output size: 500 by 276 density-independent pixels converted with the screen
     * density. For example, density 1.5 gives 750 by 414 pixels; exitFullscreen sizes the surface
     * with the same numbers.
     */
    private void setPlayerSmallWidth(){
        try{
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            mWidth =(int) (500 * metrics.density);
            mHeight = (int) (276  * metrics.density);

        }catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Reads the platform's navigation_bar_height dimension from the "android" package. Returns 0
     * when that resource does not exist.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }




    //category lock dialog
    public void showLockDialog(final Category cl){
        // Uses the shared lock_dialog layout without a title and with a transparent window, so
        // only the layout's own background shows.
        try
        {
            final Dialog lockDialog = new Dialog(this);
            View lockView = this.getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText reqET = (EditText) lockView.findViewById(R.id.lock_et);
            Button ok = (Button) lockView.findViewById(R.id.lock_ok_button);
            Button cancel = (Button) lockView.findViewById(R.id.lock_cancel_button);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setContentView(lockView);
            try
            {
                lockDialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }


            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The first test already rejects an empty entry. A non-empty entry must equal
                    // StalkerProtocol's parent password exactly, with case and whitespace
                    // counting.
                    if(!(reqET.getText().toString().equals("")) && !(reqET.getText().toString().isEmpty()))
                    {
                        if(StalkerProtocol.getParentPassword().equals(reqET.getText().toString()))
                        {
                            // On a match the category is loaded exactly as a click on an unlocked
                            // one would load it. currentChannels was already cleared by the click
                            // that opened this dialog. After a wrong PIN the dialog stays open for
                            // another try.
                            if(adapter == null)
                            {
                                adapter = new MovieAdapter(VlcMyTvPlayerActivity.this);
                            }

                            adapter.setCategory(cl);

                            if (cl.getId().equalsIgnoreCase("*")) {
                                if (cl != null && ChannelManager.getChannelList().size() > 0) {
                                    currentChannels.addAll(ChannelManager.getChannelList());

                                }
                            } else {
                                if (cl != null && cl.getChannels().size() > 0) {
                                    currentChannels.addAll(cl.getChannels());

                                }
                            }


                            if (cl.getId().equalsIgnoreCase("*")) {
                                if (ChannelManager.getChannelList().size() < cl.getMaxPageItems()) {
                                    downloadMovieList(cl, 0, 1);
                                }

                            } else {
                                if (cl.getTotalItems() == 0 || cl.getChannels().size() < cl.getMaxPageItems()) {

                                    downloadMovieList(cl, 0, 1);
                                }

                            }

                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);

                            if (lockDialog.isShowing()) {
                                lockDialog.dismiss();
                            }

                        }
                        else {
                            Toast.makeText(VlcMyTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }


                    }
                    else {
                        Toast.makeText(VlcMyTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            // Cancel only closes the dialog; the category stays unloaded.
            cancel.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (lockDialog.isShowing()) {
                        lockDialog.dismiss();
                    }
                }

            });
            lockDialog.show();
        }catch (Exception e){
            e.printStackTrace();

        }
    }


    //channel lock dialog
    public void showChannelLockDialog(){
        try
        {
            // Same dialog as the category lock, but a matching PIN plays the row saved in
            // clickedChannelIndex.
            final Dialog lockDialog = new Dialog(this);
            View lockView = this.getLayoutInflater().inflate(R.layout.lock_dialog, null);
            final EditText reqET = (EditText) lockView.findViewById(R.id.lock_et);
            Button ok = (Button) lockView.findViewById(R.id.lock_ok_button);
            Button cancel = (Button) lockView.findViewById(R.id.lock_cancel_button);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setContentView(lockView);
            try
            {
                lockDialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }


            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!(reqET.getText().toString().equals("")) && !(reqET.getText().toString().isEmpty()))
                    {
                        if(StalkerProtocol.getParentPassword().equals(reqET.getText().toString()))
                        {
                            // The row is read from currentChannels when OK is pressed, so the
                            // saved index must still refer to the same list at that moment.
                            final Channel cl = currentChannels.get(clickedChannelIndex);
                            playChannel(cl);

                            if (lockDialog.isShowing()) {
                                lockDialog.dismiss();
                            }

                        }
                        else {
                            Toast.makeText(VlcMyTvPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }

                    }
                    else {
                        Toast.makeText(VlcMyTvPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (lockDialog.isShowing()) {
                        lockDialog.dismiss();
                    }
                }

            });
            lockDialog.show();
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Sends the comma-separated id list in params[0] to the server on a worker thread, using the
     * current MAC, host and auth token. Failures are only printed.
     */
    public class sendFavChannelsInfoTask extends
            AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            try {

                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(),
                        StalkerThread.getAuth(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();

            }

            return "";
        }
    }

    /**
     * Fetches the server's favourites on a worker thread. While favoriteClicked is still set,
     * onPostExecute makes them currentChannels and shows them with CustomeFavoriteAdapter, so next
     * and previous walk this list.
     */
    public class getAllFavChannelsTask extends
            AsyncTask<String, String, String> {
        Vector<Channel> favourites;

        @Override
        protected String doInBackground(String... params) {

            // ChannelManager's favourite list is cleared first and then refilled from the server
            // result on the worker thread.
            try {
                ChannelManager.favoriteChannels.clear();

                favourites = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(),
                        StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(favourites);
                Log.d(TAG, "doInBackground: " + favourites.size() + " " + ChannelManager.getfavoriteChannels().size());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A category chosen while the favourites were fetched keeps its list.
            if (!favoriteClicked)
                return;
            currentChannels.clear();
            // currentChannels now refers to the fetched Vector object itself, so later lookups by
            // position and next/previous act on that object.
            currentChannels = favourites;
            customeFavoriteAdapter = new CustomeFavoriteAdapter(VlcMyTvPlayerActivity.this, R.layout.text_item5, currentChannels);
            customeFavoriteAdapter.notifyDataSetChanged();
            chanList.setAdapter(customeFavoriteAdapter);
        }
    }

    /**
     * Request 100 reloads the categories if none are loaded. Request 7 is the TV guide opened by
     * the menu key: onPause released the player while the guide was shown, so the playing channel
     * is tuned again after a 2000 ms delay.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent intent) {

        Log.d(TAG, "onActivityResult req=" + req + ", res=" + res);

        if (req == 100) {

            if (ChannelManager.getCategories().isEmpty()) {
                downloadMovieList(null, 0, 1);
            }
        } else if (req == 7) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playChannel(playingChannel);
                }
            }, 2000);
        }
    }
    /**
     * Sets the static connecting flag and clears the read flag together.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;

    }


    /**
     * In fullscreen, up plays the next channel and down the previous one; those keys then continue
     * to the default handling. Back in fullscreen only leaves fullscreen and is consumed. Outside
     * fullscreen, back and home go to the default handling, and search is always swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isFullscreen) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFullscreen) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // left/right keep the default handling
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

            if (isFullscreen && keyCode == KeyEvent.KEYCODE_BACK)
            {
                exitFullscreen();
                return true;
            }

        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // The menu key opens the TV guide for the highlighted channel with request code 7. It
            // is consumed even when nothing is highlighted or the screen is in fullscreen.
            if (!isFullscreen && selectedChannel != null) {
                Intent intent = new Intent(this, TvGuideActivity.class);
                intent.putExtra(CURRENT_CHANNEL, selectedChannel);
                startActivityForResult(intent, 7);
            }
            return true;
        }

        return super.onKeyDown(keyCode, msg);
    }


    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Stretches the surface to fill its parent and gives it focus, so key presses reach onKeyDown
     * with isFullscreen set. The VLC output is resized to the full size, the coloured button bar
     * is hidden, and the info bar is shown or its five-second countdown restarted.
     */
    void enterFullscreen()
    {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);




        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.alignWithParent = true;
        lp.leftMargin =0;
        lp.topMargin = 0;
        lp.rightMargin = 0;


        mSurface.setLayoutParams(lp);


        mSurface.setFocusable(true);
        mSurface.requestFocus();
        isFullscreen = true;
       setPlayerFullWidth();

        if (mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().setWindowSize(mWidth,mHeight);
        }

        coloredButtonLayout.setVisibility(View.INVISIBLE);

        // If the info bar is already visible, its timer is still running, so only lastShowing is
        // refreshed. Otherwise a new timer is started, one for each time the bar is shown.
        if(channelInfo.getVisibility() == View.VISIBLE)
        {
            lastShowing = SystemClock.uptimeMillis();

        }
        else
        {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            channelInfo.setVisibility(View.VISIBLE);
        }


        HomeActivity.hideActionBar(this);


    }

    /**
     * Returns the surface to the 500 by 276 dp box at 730, 80 dp. For example, with density 2 this
     * is a 1000 by 552 pixel box, 1460 pixels from the left and 160 from the top. Focus moves to
     * the channel list, the info bar is hidden at once, and the VLC output is resized to match.
     */
    void exitFullscreen()
    {
        if(goTofullScreenByKeyPad == false) {
            // Scrolls back to the playing row unless the exit came after a keypad entry. Only an
            // index below the list size is selected.
            if (playingChannelIndex < currentChannels.size())
                chanList.setSelection(playingChannelIndex);
        }
        goTofullScreenByKeyPad = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurface.getLayoutParams();


        lp.width =(int)(500 * metrics.density);
        lp.height =(int) (276  * metrics.density);
        lp.leftMargin =(int)(730 * metrics.density);
        lp.topMargin =(int)(80 * metrics.density);

        channelInfo.setVisibility(View.GONE);

        mSurface.setLayoutParams(lp);
        mSurface.clearFocus();
        mSurface.setFocusable(false);
        isFullscreen = false;
        chanList.requestFocus();
        coloredButtonLayout.setVisibility(View.VISIBLE);

        setPlayerSmallWidth();

        if (mMediaPlayer != null) {
            mMediaPlayer.getVLCVout().setWindowSize(mWidth,mHeight);
        }

        HomeActivity.hideActionBar(this);



    }

    /**
     * Tunes a channel. If the channel needs a temporary link, the labels and logo are updated now
     * and AsyncTuneRunnable fetches the link on a worker thread; asyncTune then plays it on the UI
     * thread and sets playingChannel. Otherwise the player is rebuilt and started directly here. A
     * null channel only clears playInFullscreen.
     */
    void playChannel(Channel ch)
    {
        if(ch!=null)
        {
            Log.d("PlayerDebug", "inside play channel "+ ch.streamUrl());
            reconnectHandler.removeCallbacks(replayRunnable);
            isErrorOccured = false;
            String cmd = ch.streamUrl();
            // the stream command may carry a prefix separated by a space
            int spc = cmd.indexOf(" ");
            if(spc > 0)
            {
                cmd = cmd.substring(spc+1);
            }
            if(ch.useTmpLink() == true)
            {
                currentChannelText.setText(ch.channelName());
                channelFullText.setText(ch.channelName());

                try
                {
                    // An empty logo URL loads the placeholder directly. Otherwise the placeholder
                    // shows while the logo loads and also on error. Logos are resized to 60 by 60
                    // in this branch but not in the direct-play branch.
                    if(ch.logoUrl().isEmpty()){
                        Picasso
                                .with(this)
                                .load(R.drawable.placefinal2)
                                .resize(60,60)
                                .into(channelFullLogo);
                    }else {
                        Picasso
                                .with(this)
                                .load(ch.logoUrl())
                                .placeholder(R.drawable.placefinal2)
                                .error(R.drawable.placefinal2)
                                .resize(60,60)
                                .into(channelFullLogo);
                    }

                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                channelFullNumber.setText(ch.channelNumber());
                Log.d("PlayerDebug", "Use temp link ");
                new Thread(new AsyncTuneRunnable(this, cmd, ch)).start();

            }
            else
            {
                // The old player is released before a new LibVLC is created, so only one player
                // draws into the surface.
                releasePlayer();
                // Create LibVLC
                ArrayList<String> options = new ArrayList<String>();
                // Options: OpenSL ES audio output, audio time stretching and maximum log
                // verbosity.
                options.add("--aout=opensles");
                options.add("--audio-time-stretch"); // time stretching
                options.add("-vvv"); // verbosity
                libvlc = new LibVLC(this,options);
                // Keeps the display on while this surface is shown.
                holder.setKeepScreenOn(true);
                libvlc.setUserAgent("User-Agent",
                        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                libvlc.setUserAgent("X-User-Agent",
                        "Model: MAG250; Link: Ethernet");

                mMediaPlayer = new MediaPlayer(libvlc);

                mMediaPlayer.setEventListener(mPlayerListener);

                // Forces 16:9 output regardless of the stream's own aspect ratio.
                mMediaPlayer.setAspectRatio("16:9");

                // Set up video output
                final IVLCVout vout = mMediaPlayer.getVLCVout();
                // The surface, window size and callback are all set up before attachViews binds
                // the output to the surface.
                vout.setVideoView(mSurface);
                vout.setWindowSize(mWidth,mHeight);
                vout.addCallback(this);
                vout.attachViews();

                // The local Media is released right after setMedia, because the player holds its
                // own reference to the media it was given.
                Media m = new Media(libvlc, Uri.parse(cmd));
                mMediaPlayer.setMedia(m);
                m.release();
                mMediaPlayer.play();
                Log.d("PlayerDebug", "ijkVideoView Actually Starts ");
                // playingChannel is set only after play is called, and only in this branch; the
                // temporary-link branch sets it in asyncTune.
                playingChannel = ch;
                currentChannelText.setText(ch.channelName());
                channelFullText.setText(ch.channelName());

                try
                {   if(ch.logoUrl().isEmpty()){
                    Picasso
                            .with(this)
                            .load(R.drawable.placefinal2)
                            .into(channelFullLogo);
                }else {
                    Picasso
                            .with(this)
                            .load(ch.logoUrl())
                            .placeholder(R.drawable.placefinal2)
                            .error(R.drawable.placefinal2)
                            .into(channelFullLogo);
                }

                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                channelFullNumber.setText(ch.channelNumber());
                if(playInFullscreen == true)
                    enterFullscreen();

                Log.d("PlayerDebug", "at the end of play channel ");
                // The playing channel's EPG goes through updateTunedShortEPG, which shows only
                // the time part of each entry. A cached copy is reused while it is younger than
                // 5 minutes.
                if (ch.epg == null || (System.currentTimeMillis() - ch.epg.getCreated().getTime()) > 1000 * 60 * 5)
                {
                    new Thread(new FetchTunedShortEpgRunnable(this, "" + ch.channelId(), ch)).start();

                }
                else
                {
                    updateTunedShortEPG(ch.epg);
                }
                try
                {
                    // Reports the play to the server on a worker thread, with the channel id and
                    // then the link id.
                    new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
                }catch (Exception e)
                {
                    e.printStackTrace();
                }


            }

        }
        playInFullscreen = false;
    }

    /**
     * Plays the channel after playingChannelIndex. In the favourites it steps one row, or replays
     * the current channel at the end. In a category it also requests the next page as the last
     * loaded row is reached and skips locked channels; at the end of the loaded rows it replays
     * the current channel.
     */
    void playNextChannel()
    {
        try
        {
            if (favoriteClicked) {
                if ((playingChannelIndex + 1) < currentChannels.size()) {
                    playingChannelIndex++;
                    playChannel(currentChannels.get(playingChannelIndex));


                } else {

                    playChannel(playingChannel);
                }
            } else {


                // Start row, kept so that a skip which finds nothing playable can return to it.
                int indexValue = playingChannelIndex;
                if ((playingChannelIndex + 1) < currentChannels.size()) {

                    playingChannelIndex++;
                    Log.d(TAG, "playNextChannel: " + playingChannelIndex + " " + currentCategory.getMaxPageItems());
                    Log.d(TAG, "playNextChannel: " + currentCategory.getTitle() + " " + currentChannels.size() +" " + currentCategory.getTotalItems());
                    // fetch the next page when reaching the last loaded channel
                    if (currentChannels.size() < currentCategory.getTotalItems() && (playingChannelIndex + 1) == currentChannels.size()) {


                        // Page number from the row after the last loaded one. With 14 per page and
                        // 28 loaded, stepping to row 27 gives start 28 and page 2, requested as
                        // pages 2 to 3. DownloadMovieList appends that page only while exactly 28
                        // rows are still loaded.
                        int start = (playingChannelIndex + 1);
                        Log.d(TAG, "playNextChannel: load data..... " + start +" " + currentCategory.getMaxPageItems());
                        int startPage = start / currentCategory.getMaxPageItems();
                        downloadMovieList(currentCategory, startPage, startPage + 1);
                    }

                    // skip locked channels
                    while (playingChannelIndex < currentChannels.size() && currentChannels.get(playingChannelIndex).isCensored()) {


                        // Reaching the category's last row while still on a locked channel gives
                        // up and returns to the starting row, so the same channel is replayed.
                        if (playingChannelIndex == currentCategory.getTotalItems() - 1) {
                            playingChannelIndex = indexValue;
                            break;
                        }

                        playingChannelIndex++;
                        if (currentChannels.size() < currentCategory.getTotalItems() && (playingChannelIndex + 1) == currentChannels.size()) {


                            int start = (playingChannelIndex + 1);
                            Log.d(TAG, "playNextChannel: load data..... " + start +" " + currentCategory.getMaxPageItems());
                            int startPage = start / currentCategory.getMaxPageItems();
                            downloadMovieList(currentCategory, startPage, startPage + 1);
                        }
                    }

                    // Skipping reached rows still being fetched: the current channel replays.
                    if (playingChannelIndex >= currentChannels.size()) {
                        playingChannelIndex = indexValue;
                    }
                    final Channel cl = currentChannels.get(playingChannelIndex);
                    playChannel(cl);

                } else {

                    playChannel(playingChannel);
                }
            }
            // In fullscreen, each step shows the info bar or extends its five seconds.
            if(isFullscreen == true)
            {
                if (channelInfo.getVisibility() == View.VISIBLE)
                {
                    lastShowing = SystemClock.uptimeMillis();

                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirror of playNextChannel going up; no page loading is needed, because earlier rows are
     * already loaded. Locked channels are skipped. If row 0 is reached on a locked channel the
     * step is undone: from row 2, with rows 1 and 0 locked, row 2 is replayed.
     */
    void playPrevChannel() {
        try
        {
            if (favoriteClicked) {
                if ((playingChannelIndex - 1) >= 0) {
                    playingChannelIndex--;
                    playChannel(currentChannels.get(playingChannelIndex));
                } else {

                    playChannel(playingChannel);
                }
            } else {
                if ((playingChannelIndex - 1) >= 0) {
                    int indexValue = playingChannelIndex;
                    playingChannelIndex--;
                    // skip locked channels
                    while (playingChannelIndex >= 0 && currentChannels.get(playingChannelIndex).isCensored()) {

                        if (playingChannelIndex == 0) {
                            playingChannelIndex = indexValue;
                            break;
                        }

                        playingChannelIndex--;
                    }



                    playChannel(currentChannels.get(playingChannelIndex));
                } else {

                    playChannel(playingChannel);
                }

            }
            if(isFullscreen == true)
            {
                if (channelInfo.getVisibility() == View.VISIBLE)
                {
                    lastShowing = SystemClock.uptimeMillis();

                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refills the short EPG list with "time - name" for each programme and returns the first
     * programme's name, which the info bar also shows as the current programme. With no programmes
     * it returns null and the info bar's programme text is cleared.
     */
    String updateShortEPG(ChannelEPG epg)
    {
        Vector<ChannelEPG.Program> progs = epg.getPrograms();

        epgAdapter.clear();
        String current = null;
        int i = 0;

        for (ChannelEPG.Program p : progs)
        {
            epgAdapter.add(p.time+" - "+p.name);
            if (i++ == 0)
            {
                current = p.name;
            }
        }
        epgAdapter.notifyDataSetChanged();
        shortEPG.invalidate();
        if(channelFullProgram != null && current != null)
            channelFullProgram.setText(current);
        else
        {
            channelFullProgram.setText("");
        }

        return current;
    }

    /**
     * Works like updateShortEPG, but shows only the part of each time after its first space; for
     * example, "day 20:30" becomes "20:30".
     */
    String updateTunedShortEPG(ChannelEPG epg)
    {
        Vector<ChannelEPG.Program> progs = epg.getPrograms();

        epgAdapter.clear();
        String current = null;
        int i = 0;

        for (ChannelEPG.Program p : progs)
        {
            String timeP[] = p.time.split(" ");
            epgAdapter.add(timeP[1]+" - "+p.name);

            if (i++ == 0)
            {
                current = p.name;
            }
        }
        epgAdapter.notifyDataSetChanged();
        shortEPG.invalidate();
        if(channelFullProgram != null && current != null)
            channelFullProgram.setText(current);
        else
            channelFullProgram.setText("");

        return current;
    }


    /**
     * Returns the snapped display size computed in onCreate; both values are 0 before any instance
     * has been created.
     */
    public static int getScreenHeight() {

        return displayHeight;
    }

    public static int getScreenWidth() {

        return displayWidth;
    }


    /**
     * Resolves a temporary stream link on a worker thread and posts asyncTune to the UI thread in
     * every case, even when the link is empty or authentication failed. asyncTune checks
     * StalkerProtocol's last error before playing anything.
     */
    class AsyncTuneRunnable implements Runnable
    {
        String streamUrl;
        String cmd;
        Channel ch;
        VlcMyTvPlayerActivity context;
        public AsyncTuneRunnable(VlcMyTvPlayerActivity context, String cmd, Channel ch)
        {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }
        @Override
        public void run()
        {

            streamUrl = "";
            int retries = 0;

            do {
                // re-authenticate when there is no token yet or after a 403
                if (retries > 0 || StalkerThread.getAuth() == null) {
                    // The new bearer token is stored in StalkerThread before the profile check, so
                    // later calls use it even if that check fails.
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(),
                            StalkerThread.getHost());


                    StalkerThread.setAuth(auth);

                    int authResult = StalkerProtocol.getProfiles(StalkerThread.getMac(),
                            StalkerThread.getHost(), auth, context);


                    // A profile result of 2 on a server set to use credentials leads to a login
                    // with the stored user name and password, followed by a second profile check.
                    // Any other non-zero result, a failed login or a failed second check ends the
                    // attempt.
                    if (authResult == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean success = StalkerProtocol.doAuth(StalkerThread.getMac(),
                                StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword());

                        if (!success) {

                            break;
                        }

                        authResult = StalkerProtocol.getProfiles(StalkerThread.getMac(),
                                StalkerThread.getHost(), auth, context);

                        if (authResult != 0) {

                            break;

                        }


                    } else if (authResult != 0) {
                        break;


                    }

                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                // A round makes up to three createTmpUrl calls: the first one, then two more while
                // the link stays empty. urlRetry goes from 1 to 2 after the second call, and the
                // third call's empty result breaks the loop.
                urlRetry = 1;
                while(streamUrl.isEmpty()) {
                    Log.d(TAG, "run: send request again. " + urlRetry);
                    streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                    if(urlRetry <= 1) {
                        urlRetry++;

                    } else
                        break;
                }
                // Only a 403 repeats the round, with a fresh token. retries becomes 1 on the first
                // 403 and 2 on the second, which stops the loop, so there are at most two rounds.
                if (StalkerProtocol.getLastError() != 403 || ++retries >= 2) {
                    break;

                }
            } while (true);
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    context.asyncTune(ch, streamUrl);
                }

            });

        }
    }

    /**
     * Fetches the short EPG for a channel id off the UI thread, caches it on the channel, then
     * refreshes the list in the time-only format. A null result leaves both the cache and the
     * screen as they were.
     */
    class FetchTunedShortEpgRunnable implements Runnable
    {
        String cmd;
        Channel ch;
        ChannelEPG epg;
        VlcMyTvPlayerActivity context;
        public FetchTunedShortEpgRunnable(VlcMyTvPlayerActivity context, String cmd, Channel ch)
        {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run()
        {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(),
                    StalkerThread.getHost(), StalkerThread.getAuth(), cmd);


            if (epg == null)
            {

                return;
            }
            ch.epg = epg;

            context.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    String current = context.updateTunedShortEPG(epg);
                    // The list and the info bar text are refilled whatever channel this was; the
                    // extra set and the log happen only when the fetched channel is still the one
                    // playing.
                    if (ch == playingChannel && current != null)
                    {
                        Log.d(TAG, "run: fetch short epg    ");

                        channelFullProgram.setText(current);

                    }
                }

            });

        }

    }

    /**
     * Same fetch as FetchTunedShortEpgRunnable, but the list is refreshed through updateShortEPG
     * with full time strings. It is used for the highlighted channel and by timerNumber's refresh
     * of the playing one.
     */
    class FetchShortEpgRunnable implements Runnable
    {
        String cmd;
        Channel ch;
        ChannelEPG epg;
        VlcMyTvPlayerActivity context;
        public FetchShortEpgRunnable(VlcMyTvPlayerActivity context, String cmd, Channel ch)
        {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run()
        {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(),
                    StalkerThread.getHost(), StalkerThread.getAuth(), cmd);


            if (epg == null)
            {

                return;
            }
            ch.epg = epg;

            context.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    String current = context.updateShortEPG(epg);
                    if (ch == playingChannel && current != null)
                    {
                        Log.d(TAG, "run: fetch short epg    ");

                        channelFullProgram.setText(current);

                    }
                }

            });

        }

    }


    /**
     * Runs one request from the downloads queue. With a category it fetches that category's
     * channels for pages start to end. With null it fetches the genre list, publishes it so the
     * category list is built, then loads the first category. onPostExecute always reports to
     * onMovieListDownloaded, which removes the queue head and starts the next request.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        VlcMyTvPlayerActivity context;
        Category cat;
        int start;
        int end;
        boolean canceled;
        /**
         * Sets a flag that is read only at the end of each loop pass, so a canceled task still
         * finishes its current requests; it does not call AsyncTask.cancel.
         */
        public void Cancel()
        {
            canceled = true;
        }
        public DownloadMovieList(VlcMyTvPlayerActivity context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;

        }

        @Override
        protected String doInBackground(String... params) {
            // Also set here on the worker thread, in addition to the set in dequeueDownload.
            context.gettingMovieList = true;
            int retries = 0;
            do {
                // re-authenticate when there is no token yet or after a 403
                if (retries > 0 || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(),
                            StalkerThread.getHost());


                    StalkerThread.setAuth(auth);

                    int authResult = StalkerProtocol.getProfiles(StalkerThread.getMac(),
                            StalkerThread.getHost(), auth, context);


                    if (authResult == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean success = StalkerProtocol.doAuth(StalkerThread.getMac(),
                                StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword());

                        if (!success) {

                            break;
                        }

                        authResult = StalkerProtocol.getProfiles(StalkerThread.getMac(),
                                StalkerThread.getHost(), auth, context);

                        // A failed second profile check returns at once, and a failed login leaves
                        // the loop through break; either way onPostExecute still runs.
                        if (authResult != 0) {

                            return null;
                        }


                    } else if (authResult != 0) {
                        return null;


                    }

                }


                if (cat != null) {

                    Log.d(TAG, "doInBackground: " + start + " " + end);
                    Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    categoryChannelsRetry = 1;
                    // An empty page is requested again. categoryChannelsRetry counts from 1 to 4
                    // before the break, so there are five calls in all. If every call is empty,
                    // nothing is appended.
                    while(channels.isEmpty()) {
                        Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + categoryChannelsRetry);
                        channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                                StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        if(categoryChannelsRetry <= 3) {
                            categoryChannelsRetry++;

                        } else
                            break;
                    }
                    // Pages are appended to currentChannels from this worker thread, only while
                    // their category is shown and only right after the rows already listed.
                    // currentChannels is a Vector, so each single add is synchronized.
                    if (!favoriteClicked && cat == currentCategory && currentChannels.size() == start * cat.getMaxPageItems())
                        currentChannels.addAll(channels);
                    // Only a category titled ALL, in any case, is copied into ChannelManager's
                    // shared channel list, in page order. The "*" category reads its positions
                    // from that list.
                    if (cat.getTitle().equalsIgnoreCase("ALL") && ChannelManager.getChannelList().size() == start * cat.getMaxPageItems()) {

                        // updateChannelList is called only when the shared list holds exactly the
                        // pages before this one; for example, 28 rows before page 2 with 14 per
                        // page.
                        ChannelManager.updateChannelList(channels);

                    }


                } else {



                    Vector<Category> cats = StalkerProtocol.getGenres(StalkerThread.getMac(),
                            StalkerThread.getHost(), StalkerThread.getAuth());
                    // The whole pass repeats with re-authentication only after a 403 while fewer
                    // than 3 have been counted; any other outcome resets retries to 0. Three 403
                    // responses in a row therefore give three passes, and a non-empty genre list
                    // returns before the loop test.
                    if (StalkerProtocol.getLastError() != 403 || ++retries >= 3) {

                        retries = 0;
                    }
                    if (!cats.isEmpty()) {

                        // The categories are stored before publishProgress, so onProgressUpdate
                        // builds the category list from them on the UI thread while the first
                        // category's channels are still loading.
                        ChannelManager.updateCategories(cats, VlcMyTvPlayerActivity.this);
                        this.publishProgress(params);
                        Log.d(TAG, "doInBackground: " + start + " " + end);
                        Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                                StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), start, end);

                        channelsRetry = 1;
                        while(channels.isEmpty()) {
                            Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry);
                            channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(),
                                    StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), start, end);
                            if(channelsRetry <= 3) {
                                channelsRetry++;

                            } else
                                break;
                        }
                        // unless another category was chosen meanwhile
                        if (currentCategory == null || currentCategory == cats.get(0))
                            currentChannels.addAll(channels);
                        // The first category's channels are also copied into ChannelManager's
                        // shared list, which the * category reads.
                        ChannelManager.updateChannelList(channels);

                        return null;



                    }


                }

            } while (retries > 0 && !canceled);
            return null;
        }

        /**
         * Runs on the UI thread. cat is null in the genre case, so onMoviesListUpdate either
         * builds the category list or falls back to category 0.
         */
        protected final void onProgressUpdate(String... vals) {

            onMoviesListUpdate(cat);


        }


        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);

        }

    }
    /**
     * True until the first genre list arrives; category clicks are ignored until then.
     */
    boolean catsListEmpty = true;
    /**
     * The error dialog last created. onMovieListDownloaded opens a new one only while this one is
     * not showing.
     */
    AlertDialog errorDialog = null;
    /**
     * Backs the channel list for one category, with as many rows as the category's total, loaded
     * or not. Rows past the loaded channels show as blank placeholders and request the page that
     * holds them. They fill in when onMovieListDownloaded notifies the adapter.
     */
    class MovieAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        Category cat;
        /**
         * Last row id the list asked for. Before KitKat it is used to restore the selection after
         * the adapter is set again.
         */
        int lastId = -1;
        public MovieAdapter(Context context)
        {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(Category cat)
        {
            this.cat = cat;
            currentCategory = cat;
        }

        public Category getCategory()
        {
            return cat;
        }
        public int getLastId() {
            return lastId;
        }
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        @Override
        public Object getItem(int idx) {
            if(idx < 0)
                return null;
            if(cat.getId().equalsIgnoreCase("*"))
            {
                // not loaded yet: request the page holding this position
                if(idx >= ChannelManager.getChannelList().size() && idx < cat.getTotalItems())
                {
                    // Page holding the row: with 14 per page, row 30 is in page 2, requested as
                    // pages 2 to 3. null is returned until that page arrives.
                    int start = idx / cat.getMaxPageItems();

                    Log.d(TAG, "getItem: if "+start);
                    downloadMovieList(cat, start, start+1);

                    return null;
                }
                else
                {
                    return ChannelManager.getChannelList().get(idx);
                }
            }
            else
            {
                if(idx >= cat.getChannels().size() && idx < cat.getTotalItems())
                {
                    int start = idx / cat.getMaxPageItems();

                    Log.d(TAG, "getItem: another if "+start);
                    downloadMovieList(cat, start, start+1);

                    return null;
                }
                else
                {
                    return cat.getChannels().get(idx);
                }

            }

        }

        @Override
        public long getItemId(int id)
        {

            this.lastId = id;
            // Before KitKat, asking for an id also calls getItem, so a page request goes out for
            // any row the list asks about.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                getItem(lastId);
            }
            return id;
        }

        /**
         * Reuses recycled rows. Every path sets the name, number, clock, lock and logo, so a
         * recycled row never keeps what it showed for the previous channel.
         */
        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            View vi = v;
            if (vi == null)
                vi = inflater.inflate(R.layout.text_item5, parent, false);
            TextView channelName = (TextView) vi.findViewById(R.id.chan_name);
            TextView channelNumber=(TextView) vi.findViewById(R.id.chan_number);
            ImageView channelLogo = (ImageView)vi.findViewById(R.id.chan_logo);
            ImageView timeShiftClock =   (ImageView)vi.findViewById(R.id.timeshift_clock);
            ImageView lockImageview =   (ImageView)vi.findViewById(R.id.movie_lock);
            if(cat.getId().equalsIgnoreCase("*"))
            {
                if(pos >= ChannelManager.getChannelList().size() && pos < cat.getTotalItems())
                {
                    int start = pos / cat.getMaxPageItems();
                    Log.d(TAG, "getView: if " + pos + " " + cat.getMaxPageItems());
                    downloadMovieList(cat, start, start + 1);

                    channelName.setText( "");
                    // a recycled row shows nothing of its previous channel
                    channelNumber.setVisibility(View.GONE);
                    timeShiftClock.setVisibility(View.GONE);
                    lockImageview.setVisibility(View.GONE);
                    Picasso.with(VlcMyTvPlayerActivity.this).load(R.drawable.placefinal2).resize(60,60).into(channelLogo);

                }
                else
                {
                    Channel ch = ChannelManager.getChannelList().get(pos);
                    channelName.setText( ch.channelName());
                    if(ch.channelNumber() != null && !ch.channelNumber().isEmpty()) {
                        channelNumber.setVisibility(View.VISIBLE);
                        channelNumber.setText(ch.number());
                    } else {
                        channelNumber.setVisibility(View.GONE);
                    }
                    // Any archive value other than "0" shows the timeshift clock.
                    if(!(ch.getArchive().equals("0")))
                    {
                        timeShiftClock.setVisibility(View.VISIBLE);
                    } else {
                        timeShiftClock.setVisibility(View.GONE);
                    }
                    try
                    {
                        if(ch.logoUrl().isEmpty()){
                            Picasso
                                    .with(VlcMyTvPlayerActivity.this)
                                    .load(R.drawable.placefinal2)
                                    .resize(60,60)
                                    .into(channelLogo);
                        }else {
                            Picasso
                                    .with(VlcMyTvPlayerActivity.this)
                                    .load(ch.logoUrl())
                                    .resize(60,60)
                                    .placeholder(R.drawable.placefinal2)
                                    .into(channelLogo);
                        }

                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(ch.isCensored()) {
                        lockImageview.setVisibility(View.VISIBLE);
                    } else {
                        lockImageview.setVisibility(View.GONE);
                    }

                }
            }
            else
            {
                if(pos >= cat.getChannels().size() && pos < cat.getTotalItems())
                {
                    int start = pos / cat.getMaxPageItems();
                    Log.d(TAG, "getView: else " + start);

                    downloadMovieList(cat, start, start+1);

                    channelName.setText( "");
                    // a recycled row shows nothing of its previous channel
                    channelNumber.setVisibility(View.GONE);
                    timeShiftClock.setVisibility(View.GONE);
                    lockImageview.setVisibility(View.GONE);
                    Picasso.with(VlcMyTvPlayerActivity.this).load(R.drawable.placefinal2).resize(60,60).into(channelLogo);

                }
                else
                {
                    Channel ch = cat.getChannels().get(pos);
                    channelName.setText( ch.channelName());



                    if(ch.channelNumber() != null && !ch.channelNumber().isEmpty()) {
                        channelNumber.setVisibility(View.VISIBLE);
                        channelNumber.setText(ch.number());
                    } else {
                        channelNumber.setVisibility(View.GONE);
                    }
                    if(!(ch.getArchive().equals("0")))
                    {
                        timeShiftClock.setVisibility(View.VISIBLE);
                    } else {
                        timeShiftClock.setVisibility(View.GONE);
                    }
                    try
                    {
                        if(ch.logoUrl().isEmpty()){
                            Picasso
                                    .with(VlcMyTvPlayerActivity.this)
                                    .load(R.drawable.placefinal2)
                                    .resize(60,60)
                                    .into(channelLogo);
                        }else {
                            Picasso
                                    .with(VlcMyTvPlayerActivity.this)
                                    .load(ch.logoUrl())
                                    .resize(60, 60)
                                    .placeholder(R.drawable.placefinal2)
                                    .into(channelLogo);
                        }

                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    if(ch.isCensored()) {
                        lockImageview.setVisibility(View.VISIBLE);

                    } else {
                        lockImageview.setVisibility(View.GONE);

                    }

                }

            }
            return vi;
        }
    }

    /**
     * Queues a page request unless an equal one is already queued, then tries to start the queue
     * head. The running request stays at the head until onMovieListDownloaded removes it, so
     * asking again for a page that is being loaded adds nothing.
     */
    public void downloadMovieList(Category cat, int start, int end) {


        DownloadItem dl = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem di : downloads) {
            if (di.equals(dl)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found) {
            downloads.add(dl);
        }

        dequeueDownload();

    }

    /**
     * FIFO of pending requests; index 0 is the one running or the next to run. It is touched only
     * from UI-thread callers.
     */
    List<DownloadItem> downloads = new ArrayList<>();

    /**
     * Starts the head only when no task is running. The previous task is marked canceled before
     * the new one is created.
     */
    void dequeueDownload() {

        if (downloads.isEmpty() || gettingMovieList) {
            return;
        }
        DownloadItem download = downloads.get(0);
        gettingMovieList = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.Cancel();
        }
        currentDownloadTask = new DownloadMovieList(this, download.cat, download.start, download.end);
        currentDownloadTask.execute();

    }
    /**
     * Requests are equal when both have no category, whatever their pages, or when their category
     * ids match ignoring case and their start and end are the same. For example, ("5",0,1) equals
     * ("5",0,1) but not ("5",1,2).
     */
    class DownloadItem {

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;

            this.start = start;
            this.end = end;
        }
        public Category cat;
        public int start, end;
        public boolean equals(Object obj) {
            if(obj instanceof DownloadItem) {
                DownloadItem di = (DownloadItem) obj;
                if(di.cat  == null && cat == null)
                {
                    return true;
                }
                if(di.cat == null || cat == null)
                {
                    return false;
                }
                if (di.cat.getId().equalsIgnoreCase(cat.getId()) && di.start == start && di.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs on the UI thread after each download. If no channel adapter exists it creates one for
     * the given category or the first one; otherwise it refreshes the adapter. It then pops the
     * finished request and starts the next. A non-zero last error shows one error dialog at a
     * time, and dismissing it closes the screen. After onDestroy it returns at once and leaves the
     * queue as it is.
     */
    public void onMovieListDownloaded(Category cl) {

        if(destroying == true){
            return;

        }
        try
        {
            if (adapter == null )
            {
                if(cl == null && !ChannelManager.getCategories().isEmpty())
                {
                    cl = ChannelManager.getCategories().get(0);
                }

                if (cl != null)
                {
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(cl);

                    chanList.setAdapter(adapter);

                }
            }
            else
            {
                adapter.notifyDataSetChanged();
                // Before KitKat the adapter is set on the list again and the selection is restored
                // from the last id the list asked for.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                    int pos = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(pos);

                }else{
                    chanList.invalidate();
                }

            }
            gettingMovieList = false;
            downloads.remove(0);

            dequeueDownload();

            final int lastError = StalkerProtocol.getLastError();

            if (lastError != 0 && (errorDialog == null || !errorDialog.isShowing())) {
                // A protocol status of 1 selects the account-expired text; any other status
                // selects the connection text.
                if(Constants.stalkerProtocolStatus == 1)
                {
                    errorDialog = new AlertDialog.Builder(this).create();

                    errorDialog.setTitle("Account Expired");

                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");


                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.cancel();
                                }
                            });

                }
                else
                {
                    errorDialog = new AlertDialog.Builder(this).create();

                    errorDialog.setTitle("Error ");

                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to main screen. press menu button and connect to your server again.");



                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                }
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * The first call fills the category list from ChannelManager's category names, focuses it and
     * selects row 0. Later calls create the channel adapter for the first category if none exists,
     * or refresh it while a download is running.
     */
    public void onMoviesListUpdate(Category cl)
    {
        if (catsListEmpty) {
            catsList.setAdapter(new ChannelCustomArrayAdapter(VlcMyTvPlayerActivity.this, ChannelManager.getCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            catsList.requestFocus();
            catsList.setSelection(0);
        } else {

            if (cl == null) {
                cl = ChannelManager.getCategories().get(0);
            }

            if (adapter == null && cl != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cl);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {

                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int pos = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(pos);


                } else {
                    chanList.invalidate();
                }

            }
        }
    }

    public boolean isGettingMovieList()
    {
        return gettingMovieList;
    }
    /**
     * UI-thread end of a temporary-link tune. A non-zero last error from the link request cancels
     * the tune without touching the current player. Otherwise the player is rebuilt for the link
     * as in playChannel, playingChannel is set, and the time-only EPG and the play log follow.
     */
    public void asyncTune(Channel ch, String cmd)
    {
        if(StalkerProtocol.getLastError() != 0)
        {
            playInFullscreen = false;
            return;
        }
        // The screen was destroyed while the link was asked for: there is no surface to play on.
        if(holder == null)
            return;

        releasePlayer();

        ArrayList<String> options = new ArrayList<String>();
        options.add("--aout=opensles");
        options.add("--audio-time-stretch"); // time stretching
        options.add("-vvv"); // verbosity
        libvlc = new LibVLC(this, options);
        holder.setKeepScreenOn(true);

        libvlc.setUserAgent("User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        libvlc.setUserAgent("X-User-Agent",
                "Model: MAG250; Link: Ethernet");

        mMediaPlayer = new MediaPlayer(libvlc);

        mMediaPlayer.setEventListener(mPlayerListener);

        mMediaPlayer.setAspectRatio("16:9");
        // Set up video output
        final IVLCVout vout = mMediaPlayer.getVLCVout();
        vout.setVideoView(mSurface);
        vout.setWindowSize(mWidth,mHeight);
        vout.addCallback(this);

        vout.attachViews();

        Media m = new Media(libvlc, Uri.parse(cmd));
        mMediaPlayer.setMedia(m);
        m.release();
        mMediaPlayer.play();

        playingChannel = ch;

        if(playInFullscreen == true)
            enterFullscreen();


        if (ch.epg == null || (System.currentTimeMillis() - ch.epg.getCreated().getTime()) > 1000 * 60 * 5)
        {
            new Thread(new FetchTunedShortEpgRunnable(this, "" + ch.channelId(), ch)).start();


        }
        else
        {
            updateTunedShortEPG(ch.epg);
        }
        try
        {
            new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        playInFullscreen = false;

    }


    public Channel getSelectedChannel() {
        return selectedChannel;

    }
    /**
     * Neither output callback does anything; releasePlayer removes the registration that
     * playChannel and asyncTune add.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {

    }


    /**
     * The listener reaches the activity through a WeakReference, so the player's reference to the
     * listener does not keep the activity reachable.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);
    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<VlcMyTvPlayerActivity> mOwner;

        public MyPlayerListener(VlcMyTvPlayerActivity owner) {
            mOwner = new WeakReference<VlcMyTvPlayerActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VlcMyTvPlayerActivity player = mOwner.get();

            // End of stream releases the player, an error only shows a toast, and every other
            // event is ignored.
            switch(event.type) {
                case MediaPlayer.Event.EndReached:
                    player.releasePlayer();

                    break;
                case MediaPlayer.Event.EncounteredError:
                    Toast.makeText(player, "Stream Error.........", Toast.LENGTH_SHORT).show();
                    break;
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                default:
                    break;
            }
        }
    }

    /**
     * Marks destroying so the timers and late download results stop, and cancels the running
     * download. It clears holder so a pending asyncTune returns without playing, then releases the
     * player.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive()) {
            currentDownloadThread.stop();
        }
        currentDownloadThread = null;

        holder = null;

        destroying = true;

        releasePlayer();
        super.onDestroy();
    }


    /**
     * The player is released whenever the screen leaves the foreground, and the server is told
     * that playback stopped. Nothing here resumes playback; only the TV guide result path in
     * onActivityResult tunes again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            releasePlayer();
            new setLogStopTask().execute();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //vlc release
    private void releasePlayer() {
        // Does nothing when no LibVLC exists, so it can be called before every tune, on pause, on
        // destroy and at end of stream. The player is stopped, detached from the surface and
        // released, with its media, before LibVLC is released.
        if (libvlc == null)
            return;
        mMediaPlayer.stop();
        final IVLCVout vout = mMediaPlayer.getVLCVout();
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
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if(holder == null || mSurface == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT;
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


    /**
     * Only a playing channel that already has a cached EPG is refreshed here, so a channel whose
     * first fetch returned null is not fetched again by this loop.
     */
    Runnable timerNumber = new Runnable() {
        @Override
        public void run() {
            try
            {
                // refresh the playing channel's EPG once it is older than five minutes
                if(playingChannel != null && playingChannel.epg != null && (System.currentTimeMillis() - playingChannel.epg.getCreated().getTime()) > 1000 * 60 * 5)
                {
                    new Thread(new FetchShortEpgRunnable(VlcMyTvPlayerActivity.this, "" + playingChannel.channelId(), playingChannel)).start();


                }
                // Re-posts itself every 1000 ms on a new main-thread Handler until destroying is
                // set.
                if(destroying == false)
                    new Handler().postDelayed(timerNumber, 1000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Tells the server that playback stopped, on a worker thread; errors are only printed.
     */
    public class setLogStopTask extends
            AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.setTvStopLog(StalkerThread.getMac(), StalkerThread.getHost(),
                        StalkerThread.getAuth());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    /**
     * Expects two Integer parameters, the channel id and then the link id, and passes them
     * unchanged to setTvPlayLog.
     */
    public class setLogPlayTask extends
            AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            try {
                StalkerProtocol.setTvPlayLog(StalkerThread.getMac(), StalkerThread.getHost(),
                        StalkerThread.getAuth(), params[0], params[1]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    /**
     * Checks once a second. While 5000 ms or fewer have passed since lastShowing it re-posts
     * itself, so a new show only needs to refresh lastShowing while a check is pending.
     */
    Runnable channelInfoTimer = new Runnable()
    {
        @Override
        public void run()
        {
            try {
                // hide the channel info five seconds after it was last shown
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null) {
                        channelInfo.setVisibility(View.GONE);
                    }
                } else if (!dismissChannelInfoLayout) {
                    // Once the bar has been dismissed, a check that is still pending does not
                    // re-post itself.
                    new Handler().postDelayed(channelInfoTimer, 1000);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };
    String searchedMovie = null;
    String abcMovie = null;
    Category movieSearchList = new Category();
}
