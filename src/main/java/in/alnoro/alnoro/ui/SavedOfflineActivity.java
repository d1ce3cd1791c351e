/*
 * Shows the user's bookmarked episodes from the local database as a list, with a sliding player
 * panel for the current episode, its play controls, a position seek bar and a horizontal row of
 * related episodes fetched from the server. Most traffic runs through EventBus onEvent handlers:
 * button clicks and adapters post PlayEvent, ForwardEvent, DownloadEvent and others, and
 * onEvent(PlayEvent) is the hub that syncs the playing flags across both lists, refreshes the
 * panel and, when asked, sends a play or pause intent to MediaPlaybackService. Progress comes back
 * as ProgressEvent, which drives the progress bar, time labels and seek bar. The series,
 * relatedSeries and currentPlaying fields are shared by all handlers. The saved and incoming
 * PlayEvents are posted in onCreate only after bus.register(this).
 */
package in.alnoro.alnoro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.analytics.AnalyticsLogger;
import in.alnoro.alnoro.data.CastResults;
import in.alnoro.alnoro.data.ChannelResults;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.EpisodeResult;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.events.DownloadEvent;
import in.alnoro.alnoro.events.ForwardEvent;
import in.alnoro.alnoro.events.LogoutEvent;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.ProgressEvent;
import in.alnoro.alnoro.events.ShareEvent;
import in.alnoro.alnoro.events.ShowEvent;
import in.alnoro.alnoro.events.UpdateEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.CastService;
import in.alnoro.alnoro.services.MediaPlaybackService;
import in.alnoro.alnoro.tasks.UpdateChannelsTasks;
import in.alnoro.alnoro.ui.adapters.EpisodeAdapter;
import in.alnoro.alnoro.ui.adapters.SnippetAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Playlist screen whose UI state is kept in step with playback through EventBus handlers and
 * MediaPlaybackService intents.
 */
public class SavedOfflineActivity extends BaseActivity {

    private static String TAG = "SavedOfflineActivity";

    private TextView txtNotifications = null;
    private int unreadNotificationCount = 0;
    private DatabaseHelper dbHelper;
    /**
     * Backing list of the EpisodeAdapter, so it is only ever changed in place (clear, addAll,
     * remove, add) and then followed by a notify call; it is also handed to
     * mService.updatePlaylist on each PlayEvent.
     */
    private ArrayList<Series> series;
    /**
     * Backing list of the SnippetAdapter, replaced in place by each successful related-episodes
     * response.
     */
    private ArrayList<Series> relatedSeries;

    private RecyclerView.LayoutManager mLayoutManager;
    private EpisodeAdapter adapter;
    private View collapsedView;
    private Toolbar mToolbar;
    /**
     * Set from the "playlist" intent extra, overridden by the "is_playlist" saved-state entry, and
     * written back in onSaveInstanceState.
     */
    private boolean isPlaylist;
    private View emptyPlaylist;
    /**
     * The episode last handled by onEvent(PlayEvent); null until the first one arrives, and saved
     * as a Parcelable so a recreated activity can restore the panel.
     */
    private Series currentPlaying;
    private RecyclerView rvCasts;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Slide offset of the last fade decision: 0 when collapsed and 1 when expanded, starting at 0.
     */
    private float prevSlidePos;
    /**
     * True while a fade has already been started for the current slide, so the listener starts at
     * most one fade per collapse or expand.
     */
    boolean sliding = false;
    private ImageButton btnPlayPause, btnPrev, btnNext, btnBack, btnShare, btnTrack;
    private SnippetAdapter snippets;
    private RecyclerView.LayoutManager mRelatedLayMgr;
    private RecyclerView relatedItems;
    private ImageView castCover, thumbCover;

    private TextView castTitle,castTitle_1, txtEpisodeDesc, txtDurationHeard, txtDurationRemaining;
    private Button btnGotoFeed;
    private ProgressBar progressBar;
    private ImageButton btnDownload;
    private SeekBar volSeekBar;
    /**
     * Shared between the seek bar listener and onEvent(ProgressEvent), both on the UI thread.
     */
    private boolean seekManual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_offline);
        dbHelper = AlnoroApplication.db;
        // Falls back to the singleton helper when the application-level database field is still
        // null.
        if(dbHelper==null) dbHelper = DatabaseHelper.getInstance(getApplicationContext());

        series = new ArrayList<>();
        rvCasts = (RecyclerView) findViewById(R.id.layFeed);
        rvCasts.setHasFixedSize(true);


        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel starts hidden; the first PlayEvent decides whether it appears expanded or
        // collapsed.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        collapsedView = findViewById(R.id.layCollapsedPlay);
        castTitle = (TextView) findViewById(R.id.txtCastTitle);
        castTitle_1 = (TextView) findViewById(R.id.txtCastTitle_1);
        castCover = (ImageView) findViewById(R.id.imgCastCover);
        thumbCover = (ImageView) findViewById(R.id.thumbCover);
        btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        emptyPlaylist = findViewById(R.id.empty_playlist);

        btnTrack = (ImageButton) findViewById(R.id.btnTrack);
        btnGotoFeed = (Button) findViewById(R.id.btnGotoFeed);

        progressBar = (ProgressBar) findViewById(R.id.playProgress);

        txtEpisodeDesc = (TextView) findViewById(R.id.txtEpisodeDesc);
        txtDurationHeard = (TextView) findViewById(R.id.txtDurationHeard);
        txtDurationRemaining = (TextView) findViewById(R.id.txtDurationRemaining);

        btnDownload = (ImageButton) findViewById(R.id.btnDownloadEpisode);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses currentPlaying rather than the view tag and calls the handler directly
                // instead of posting, so the same path as an adapter-posted DownloadEvent runs
                // synchronously.
                DownloadEvent evt = new DownloadEvent(currentPlaying);
                onEvent(evt);
            }
        });

        relatedSeries = new ArrayList<>();
        relatedItems = (RecyclerView) findViewById(R.id.layRelated);

        // The listeners apply the final visibility only when a fade ends, so the collapsed bar
        // keeps the state the animation finished in.
        final Animation animationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        final Animation animationFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                collapsedView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                collapsedView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (!sliding) {
                    // Example: dragging up from collapsed (prevSlidePos 0), an offset of 0.6 is
                    // both higher than 0 and past 0.5, so the collapsed bar fades out once.
                    // Dragging down from expanded (prevSlidePos 1), an offset of 0.4 fades it back
                    // in.
                    if (slideOffset > prevSlidePos && slideOffset > 0.5) {
                        prevSlidePos = slideOffset;
                        sliding = true;
                        collapsedView.startAnimation(animationFadeOut);
                    } else if (slideOffset < prevSlidePos && slideOffset < 0.5) {
                        prevSlidePos = slideOffset;
                        sliding = true;
                        collapsedView.startAnimation(animationFadeIn);

                    }
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Reaching a resting state clears the sliding guard, so the next drag can start a
                // new fade.
                prevSlidePos = 0.0f;
                sliding = false;

            }

            @Override
            public void onPanelExpanded(View panel) {
                prevSlidePos = 1.0f;
                sliding = false;

            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        btnGotoFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHomeFeed();
            }
        });

        mRelatedLayMgr= new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedItems.setLayoutManager(mRelatedLayMgr);
        snippets = new SnippetAdapter(getApplicationContext(), relatedSeries);
        relatedItems.setAdapter(snippets);

        mLayoutManager = new LinearLayoutManager(this);
        rvCasts.setLayoutManager(mLayoutManager);
        // The adapter holds the same series list, so later in-place edits show after a notify
        // call.
        adapter = new EpisodeAdapter(getApplicationContext(), series, false, null);
        adapter.setPlaylist(true);
        rvCasts.setAdapter(adapter);

        ((SimpleItemAnimator) rvCasts.getItemAnimator()).setSupportsChangeAnimations(false);

        setUpToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("playlist")){
                isPlaylist = extras.getBoolean("playlist", false);
            }

        }
        // Saved state is read after the intent extras, so after recreation it takes precedence.
        if(savedInstanceState!=null){
            if(savedInstanceState.containsKey("is_playlist")){
                isPlaylist = savedInstanceState.getBoolean("is_playlist");
            }
        }

        updateVersion();
        loadUser();
        // Loads the unread count from the database; updateNotificationCount only touches the badge
        // when txtNotifications is set.
        unreadNotificationCount = dbHelper.getUnreadMessageCount(null);
        updateNotificationCount(unreadNotificationCount);

        // This bar tracks the playback position: onEvent(ProgressEvent) sets its max and progress
        // from the media, and user drags become ForwardEvents.
        volSeekBar = (SeekBar) findViewById(R.id.volSeekBar);

        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags are forwarded. The setProgress calls in onEvent(ProgressEvent)
                // and onEvent(ForwardEvent) arrive here with fromUser false, so they cannot post
                // another ForwardEvent.
                if (progress >= 0 && fromUser) {
                    Log.d(TAG, "Seeking to  " + progress);
                    EventBus.getDefault().post(new ForwardEvent(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While seekManual is true, ProgressEvent leaves the seek bar alone. Lifting the
                // finger sets it back to false.
                seekManual = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekManual = false;
            }
        });

        // btnPrev is bound to R.id.btnBack and btnBack to R.id.btnBackPlay; the first steps
        // playback back, while the second collapses the panel.
        btnPrev = (ImageButton) findViewById(R.id.btnBack);
        btnNext = (ImageButton) findViewById(R.id.btnFwd);
        btnBack = (ImageButton) findViewById(R.id.btnBackPlay);
        btnShare = (ImageButton) findViewById(R.id.btnSharePlay);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEvent(new ShareEvent(currentPlaying));
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an expanded panel is collapsed; in any other state the click does nothing.
                if(slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        btnPrev.setColorFilter(getResources().getColor(R.color.grey_overlay), PorterDuff.Mode.SRC_ATOP);
        btnNext.setColorFilter(getResources().getColor(R.color.grey_overlay), PorterDuff.Mode.SRC_ATOP);


        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Previous and next go straight to the service as actions without an episode,
                // unlike play and pause, which go through PlayEvent.
                Intent intent = new Intent(SavedOfflineActivity.this, MediaPlaybackService.class);
                intent.setAction(MediaPlaybackService.ACTION_BACK);
                startService(intent);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Fired Next Event");

                Intent intent = new Intent(SavedOfflineActivity.this, MediaPlaybackService.class);
                intent.setAction(MediaPlaybackService.ACTION_NEXT);
                startService(intent);
            }
        });

        btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set by onEvent(PlayEvent), so clicks before any episode has been
                // shown find null and are ignored.
                Series episode = (Series) view.getTag();
                if (episode != null) {
                    if (episode.isPlaying()) {
                        episode.setPlaying(false);
                    } else {
                        episode.setPlaying(true);
                    }

                    EventBus.getDefault().post(new PlayEvent(episode));
                }
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Series episode = (Series) view.getTag();
                if (episode != null) {

                    Log.d(TAG, "Toggling state from " + episode.isPlaying() + " to " + !episode.isPlaying());

                    // Flips the flag on the shared episode object before posting. loadRelated is
                    // turned off here, so pausing or resuming from the panel does not refetch
                    // related episodes.
                    episode.setPlaying(episode.isPlaying() ? false : true);

                    PlayEvent pev = new PlayEvent(episode);
                    pev.setLoadRelated(false);

                    EventBus.getDefault().post(pev);
                }
            }
        });


        syncCasts();
        bus.register(this);

        // Restores the panel for the episode that was showing before recreation, with the play
        // trigger off so the service is not told to play or pause again.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("current_playing")) {
                Series playing = savedInstanceState.getParcelable("current_playing");
                if (playing != null) {
                    PlayEvent evt = new PlayEvent(playing);
                    evt.setTriggerPlayEvent(false);
                    EventBus.getDefault().post(evt);
                }
            }
        }

        if (extras != null) {
            if (extras.containsKey("current_playing")) {

                Log.d(TAG, "About to auto play " + extras.containsKey("current_playing") + ", " + extras.containsKey("auto_play"));

                Series playing = extras.getParcelable("current_playing");
                // auto_play decides whether this PlayEvent also sends a play or pause intent to
                // the service; without the extra the panel is only filled in.
                boolean auto_play = extras.getBoolean("auto_play", false);
                if (playing != null) {
                    PlayEvent evt = new PlayEvent(playing);
                    evt.setTriggerPlayEvent(auto_play);
                    EventBus.getDefault().post(evt);
                }
            }
        }

        Uri uri = getIntent().getData();
        // Deep links need more than three path segments, and the episode id is the third one. For
        // a path /a/b/42/c the id is "42". A local copy is played if present; otherwise the
        // episode is fetched from the server.
        if (uri != null && uri.getPathSegments().size() > 3) {
            String epid = uri.getPathSegments().get(2);
            Series to_play = dbHelper.getCast(epid);
            if(to_play!=null){
                triggerPlaySeries(to_play);
            }else {
                loadEpisode(epid);
            }
        }

        // Tints the toolbar's up arrow with the title colour; this needs the support action bar
        // set up earlier by setUpToolbar.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    private void showHomeFeed() {
        // Going back from this screen is how the user returns to the home feed.
        onBackPressed();
    }

    /**
     * Fetches one episode by id with 60-second timeouts, using the stored token, or a fixed
     * literal if none is stored. A successful response opens and plays it; failures are only
     * logged, and a response that is not successful is ignored.
     */
    private void loadEpisode(String episode_id) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60L, TimeUnit.SECONDS)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        CastService service = retrofit.create(CastService.class);

        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");


        Call<EpisodeResult> feedCall = service.getEpisode(episode_id, token);

        feedCall.enqueue(new retrofit2.Callback<EpisodeResult>() {
            @Override
            public void onResponse(Call<EpisodeResult> call, retrofit2.Response<EpisodeResult> response) {

                if (response.isSuccess()) {
                    triggerPlaySeries(response.body().getEpisode());
                }
            }

            @Override
            public void onFailure(Call<EpisodeResult> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }

    /**
     * Opens the expanded card and starts playback by calling the PlayEvent handler directly rather
     * than posting through the bus.
     */
    private void triggerPlaySeries(Series to_play) {
        // Marked playing, so playOrPauseMedia sends PLAY rather than PAUSE.
        to_play.setPlaying(true);
        PlayEvent pev = new PlayEvent(to_play);
            pev.setDisplayCard(true);
            pev.setTriggerPlayEvent(true);
            onEvent(pev);
    }

    /**
     * Stores the count and updates the badge through runOnUiThread, so it may be called from any
     * thread. A count of 0 hides the badge; any other value is shown as text.
     */
    public void updateNotificationCount(final int new_hot_number) {
        unreadNotificationCount = new_hot_number;
        if (txtNotifications != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (new_hot_number == 0) {
                        txtNotifications.setVisibility(View.INVISIBLE);
                    } else {
                        txtNotifications.setVisibility(View.VISIBLE);
                        txtNotifications.setText(Integer.toString(new_hot_number));
                    }
                }
            });
        }

    }


    /**
     * Runs from onResume. The list is refilled in place because the adapter holds this reference.
     */
    private void loadMyPlaylist(){
        series.clear();
        series.addAll(dbHelper.getAllBookmarkedEpisodes());

        emptyPlaylist.setVisibility(series.size()>0?View.GONE:View.VISIBLE);

        adapter.setPlaylist(true);

        adapter.notifyDataSetChanged();

        // The database returns fresh objects with no playing flag, so the current episode is
        // re-posted without a play trigger. The handler then marks its equal entry in the new list
        // and redraws the panel.
        if(currentPlaying!=null){

            PlayEvent evt = new PlayEvent(currentPlaying);
            evt.setTriggerPlayEvent(false);
            EventBus.getDefault().post(evt);
        }
    }


    /**
     * Removes only the stored profile key from the app preferences; commit writes synchronously.
     */
    private void deleteUserData(){
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        SharedPreferences.Editor userPref = settings.edit();
        userPref.remove(Constants.PREFS_USER_PROFILE);
        userPref.commit();
    }


    /**
     * Parses the stored JSON profile with Gson into currentUser, or sets it to null when no
     * profile is stored. It is re-read on every resume so a logout elsewhere takes effect.
     */
    private void loadUser() {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        String userRaw = settings.getString(Constants.PREFS_USER_PROFILE, null);

        if (userRaw != null) {
            Gson gson = new Gson();
            currentUser = gson.fromJson(userRaw, UserProfile.class);

        }else{
            currentUser = null;
        }


    }

    /**
     * Runs on every create and writes to the default preferences file, not to
     * AlnoroApplication.PREFS.
     */
    private void updateVersion() {
        String version = "1.0.15+b175";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("in.alnoro.version", version);
        editor.commit();
    }

    private void setUpToolbar() {
        // Without a toolbar in the layout, no support action bar is set here.
        mToolbar = (Toolbar) findViewById(R.id.layToolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void showCastDetails(Series series) {
        Intent intent = new Intent(this, CastDetailsActivity.class);
        intent.putExtra("cast", series);
        // The analytics entry uses the user's name, or "Guest" when no profile is loaded.
        AnalyticsLogger.getInstance(getApplication()).logEvent("saved", "cast.view", series.getName(), currentUser!=null?currentUser.getName():"Guest", 1, series.getCatId());


        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadUser();
        // The playlist is reloaded on each resume so bookmarks changed on other screens show up.
        loadMyPlaylist();

        AlnoroApplication application = (AlnoroApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("CastListingScreen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Moves the seek bar to the requested position and sends ACTION_FORWARD with that value, in
     * the same millisecond units ProgressEvent reports.
     */
    public void onEvent(ForwardEvent event) {
        Log.d(TAG, "Forwarding to " + event.getSeekTo());
        volSeekBar.setProgress(event.getSeekTo());

        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.setAction(MediaPlaybackService.ACTION_FORWARD);
        intent.putExtra("position", event.getSeekTo());

        startService(intent);
    }

    /**
     * Updates the adapters and the player UI when a new play trigger happens.
     */
    public void onEvent(PlayEvent event) {

        // May be the same object as a list entry, or a separate instance equal to one. Lookups
        // below use indexOf, which relies on Series.equals.
        Series currEpisode = event.getEpisode();

        if (mService != null) {
            // Keeps the service's playlist pointing at the current list contents before any play
            // or pause is sent.
            mService.updatePlaylist(series);
        }

        // Earlier indices are looked up only when switching to a different episode. Re-posting the
        // same episode, such as a pause, keeps them at -1 so its flag is not cleared.
        int oldIdx = -1, oldRelatedIdx = -1;
        if (currentPlaying != null && (!currentPlaying.equals(currEpisode))) {

            oldIdx = series.indexOf(currentPlaying);
            oldRelatedIdx = relatedSeries.indexOf(currentPlaying);
        }


        // Only episodes from the current playlist get a track index
        int playIdx = series.indexOf(currEpisode);
        if (playIdx >= 0) {
            // Copies the flag onto the list's own instance, which may differ from the event's
            // object when the episode came from the intent, saved state or network.
            Series sr = series.get(playIdx);
            if (sr != null) {
              sr.setPlaying(currEpisode.isPlaying());
            }
        }


        // Set any other as false
        if (oldIdx >= 0) {
            Series sr = series.get(oldIdx);
            if (sr != null) {
                sr.setPlaying(false);
            }
        }
        if (oldRelatedIdx >= 0) {
            Series sr = relatedSeries.get(oldRelatedIdx);
            if (sr != null) {
              sr.setPlaying(false);
            }
        }


        int relatedPlayIdx = relatedSeries.indexOf(currEpisode);
        // A match in the related row is highlighted and gets the same playing flag.
        if(relatedPlayIdx>-1){
            snippets.setCurrentTrack(relatedPlayIdx);
            relatedSeries.get(relatedPlayIdx).setPlaying(currEpisode.isPlaying());
        }

        // Both the panel's track button and the play/pause button show pause while playing and
        // play otherwise.
        if (currEpisode.isPlaying()) {
            btnTrack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_grey_48dp));
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_grey_48dp));

        } else {
            btnTrack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_grey_48dp));
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_grey_48dp));
        }

        castTitle.setText(currEpisode.getName());
        castTitle_1.setText(currEpisode.getName());

        txtEpisodeDesc.setText(currEpisode.getDesc());

        Glide.with(this)
                .load(currEpisode.getCoverImage())
                .placeholder(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(thumbCover);

        Glide.with(this)
                .load(currEpisode.getCoverImage())
                .placeholder(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(castCover);

        // Only a hidden panel changes state here. The first event opens it expanded when
        // displayCard is set, else collapsed; later events leave the user's panel position alone.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            if (event.isDisplayCard()) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                collapsedView.setVisibility(View.GONE);
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }

        // The tags give the click listeners the episode they act on.
        btnTrack.setTag(currEpisode);
        btnPlayPause.setTag(currEpisode);
        btnPrev.setTag(currEpisode);
        btnNext.setTag(currEpisode);
        btnDownload.setTag(currEpisode);

        currentPlaying = currEpisode;



        // The download button is hidden once the episode is downloaded.
        btnDownload.setVisibility(currentPlaying.isDownloaded()?View.GONE:View.VISIBLE);


        if (event.isLoadRelated())
            loadRelatedCasts(currEpisode);

        // Only triggering events reach the service. The rows for the new and the previous episode,
        // and the whole related row, are redrawn after the flags above changed.
        if (event.isTriggerPlayEvent()) {
            playOrPauseMedia(currEpisode, playIdx);
            adapter.notifyItemChanged(playIdx);
            adapter.notifyItemChanged(oldIdx);
            snippets.notifyDataSetChanged();
        }

    }


    /**
     * The action follows the episode's playing flag: PLAY when true, PAUSE when false. The track
     * index is its position in series, or -1 when it is not in the playlist. The start position is
     * taken from the seek bar.
     */
    private void playOrPauseMedia(Series currEpisode, int playIdx) {
        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.putExtra("cast", currEpisode);
        intent.putExtra("track", playIdx);
        intent.putExtra("position", volSeekBar.getProgress());
        intent.setAction(currEpisode.isPlaying() ? MediaPlaybackService.ACTION_PLAY : MediaPlaybackService.ACTION_PAUSE);

        // The last analytics value is the play progress divided by 1000; for example, 95000
        // becomes 95.
        AnalyticsLogger.getInstance(getApplication()).logEvent("saved", "episode." + (currEpisode.isPlaying()?"play":"pause"),
                currEpisode.getName(),
                currentUser!=null?currentUser.getId():"Guest", 1,  currEpisode.getCatId(),
                currEpisode.getPlayProgress()/1000L);

        startService(intent);
    }

    /**
     * Fetches episodes related to the given one with the same client settings and token lookup as
     * loadEpisode; failures are only logged.
     */
    private void loadRelatedCasts(final Series episode) {

        Log.d(TAG, "Loading related casts for " + episode.getName());

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60L, TimeUnit.SECONDS)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        CastService service = retrofit.create(CastService.class);

        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");


        Call<CastResults> feedCall = service.getRelated(episode.getId(), token);

        feedCall.enqueue(new retrofit2.Callback<CastResults>() {
            @Override
            public void onResponse(Call<CastResults> call, retrofit2.Response<CastResults> response) {

                if (response.isSuccess()) {
                    List<Series> relatedEps = response.body().getEpisodes();
                    Log.d(TAG, "Fetched related casts " + relatedEps.size());

                    relatedSeries.clear();
                    relatedSeries.addAll(relatedEps);

                    // The new objects carry no playing state, so the current episode's flag is
                    // copied onto its match, if any, before redrawing.
                    if(currentPlaying!=null) {
                        int relatedIdx = relatedSeries.indexOf(currentPlaying);
                        if (relatedIdx >= 0) {
                            relatedSeries.get(relatedIdx).setPlaying(currentPlaying.isPlaying());
                        }
                    }

                    // The adapter refresh is posted with runOnUiThread so it runs on the UI thread
                    // whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snippets.notifyDataSetChanged();
                        }
                    });

                }
            }

            @Override
            public void onFailure(Call<CastResults> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }

    /**
     * Starts a download only for an episode that is neither downloaded nor already downloading;
     * the list is redrawn in every case, including a null episode.
     */
    public void onEvent(UpdateEvent event) {
        Series ep = event.getEpisode();
        if(ep!=null){
            if(!ep.isDownloaded() && !ep.isDownloading()){
                downloadMedia(ep);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles an episode removed from the playlist: it leaves the in-memory list, and the empty
     * view and related row switch on whether any episodes remain.
     */
    public void onEvent(final Series removed) {
        series.remove(removed);
        Log.d(TAG, "Removed " + removed.getName());
        if(series.size()==0){
            relatedItems.setVisibility(View.INVISIBLE);
            emptyPlaylist.setVisibility(View.VISIBLE);
        }else{
            relatedItems.setVisibility(View.VISIBLE);
            emptyPlaylist.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        Snackbar sb = Snackbar.make(rvCasts, "Removed " + removed.getName() + " from your playlist", Snackbar.LENGTH_LONG)
                .setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo marks the episode subscribed in the database and puts it back at
                        // the top of the list, not at its former position.
                        removed.setSubscribed(Series.SUBSCRIBED);
                        dbHelper.updateSubscription(removed);
                        series.add(0, removed);
                        relatedItems.setVisibility(View.VISIBLE);
                        emptyPlaylist.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
        sb.show();


        sb.setCallback(new Snackbar.Callback(){
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // The downloaded file is deleted only when the snackbar times out or is replaced
                // by another one. Pressing Undo or swiping it away keeps the file.
                if(event==Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE){
                    Log.d(TAG, "Dismissed snackbar = "+ removeDownloadedMedia(removed));
                }
            }
        });


    }

    /**
     * An episode that is not downloading starts one. A downloading episode with the stop flag gets
     * a confirmation dialog first; a downloading episode without the flag is left alone.
     */
    public void onEvent(final DownloadEvent downloadEvent) {
        final Series ep = downloadEvent.getEpisode();
        if(ep!=null) {
            if (!ep.isDownloading()) {
                downloadMedia(downloadEvent.getEpisode());
                adapter.notifyItemChanged(series.indexOf(ep));
            } else if (ep.isDownloading() && downloadEvent.isStop() == true) {
                    new AlertDialog.Builder(this)
                            .setTitle("Cancel Download")
                            .setMessage("Do you really want to cancel the download?")
                            .setIcon(R.drawable.ic_logo_red)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    cancelDownload(ep);

                                    Toast.makeText(SavedOfflineActivity.this, "Cancelled download for " + ep.getName(),
                                            Toast.LENGTH_SHORT).show();

                                    // The flag is cleared here so the row redraws as not
                                    // downloading right after the cancel.
                                    ep.setDownloading(false);
                                    adapter.notifyItemChanged(series.indexOf(ep));

                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();

            }
        }

    }


    public void onEvent(ShowEvent showEvent) {
        Series cast = (Series) showEvent.getItem();
        // Only items of type CAST_SERIES open the details screen; other types and nulls are
        // ignored.
        if (cast != null && cast.getType() == Series.CAST_SERIES)
            showCastDetails(cast);
    }

    public void onEvent(LogoutEvent logoutEvent) {
        // Logging out only removes the stored profile from preferences.
        deleteUserData();
    }

    public void onEvent(ProgressEvent progressEvent) {
        // these are in milliseconds..
        progressBar.setMax(progressEvent.getMax());
        progressBar.setProgress(progressEvent.getProgress());

        // Example: max 300000 and progress 95000 give 1 minute and 35 seconds heard, shown as
        // "1:35", and 205000 remaining, shown as "-3:25".
        long remainingMs = progressEvent.getMax() - progressEvent.getProgress();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(progressEvent.getProgress());
        long secs = TimeUnit.MILLISECONDS.toSeconds(progressEvent.getProgress()) - (60 * minutes);
        long remMin = TimeUnit.MILLISECONDS.toMinutes(remainingMs);
        long remSec = TimeUnit.MILLISECONDS.toSeconds(remainingMs) - (60 * remMin);


        txtDurationHeard.setText(String.format("%d:%02d",
                minutes,
                secs));
        txtDurationRemaining.setText(String.format("-%d:%02d",
                remMin,
                remSec));


        // Skipped while the user is dragging, so incoming progress does not pull the thumb away
        // from the finger.
        if (!seekManual) {
            volSeekBar.setMax(progressEvent.getMax());
            volSeekBar.setProgress(progressEvent.getProgress());

        }
    }


    @Override
    protected void downloadMedia(Series episode) {
        // After the base class handles the download, the episode's row is redrawn so it shows the
        // new state.
        super.downloadMedia(episode);
        int idx = series.indexOf(episode);
        adapter.notifyItemChanged(idx);
    }

    @Override
    protected void updateStatus(long dlid) {
        // The whole list is redrawn because a download id does not identify a row here.
        super.updateStatus(dlid);

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the values that onCreate reads back from savedInstanceState.
        outState.putBoolean("is_playlist", isPlaylist);
        outState.putParcelable("current_playing", currentPlaying);
        super.onSaveInstanceState(outState);
    }


    private boolean removeDownloadedMedia(Series episode){
        // Downloads live at Downloads/alnoro/<episode id> in public storage. False means the file
        // was absent or could not be deleted.
        File download_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/alnoro", episode.getId());
        // The file is deleted only if it exists; otherwise the result is false without any delete
        // attempt.
        return download_file.exists()?download_file.delete():false;
    }
}
