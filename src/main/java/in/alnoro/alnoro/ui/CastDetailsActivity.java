/*
 * Shows one channel with its stored episodes, a follow toggle, a strip of related items and a
 * sliding player panel that drives MediaPlaybackService through intents. The channel is chosen in
 * init from a "cast" extra or a VIEW link, and the screen closes when neither yields one. The
 * episode list is filled from the local database, and for CAST_SERIES channels a server fetch is
 * handed to UpdateEpisodesTask. Playback state is shared through currentPlaying, the episodes list
 * and relatedSeries, which onEvent(PlayEvent) keeps in step, while ProgressEvent drives the seek
 * bar and time labels. The onEvent handlers receive bus posts only after init registers the
 * activity with the default EventBus.
 */
package in.alnoro.alnoro.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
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
import com.github.ybq.android.spinkit.style.Wave;
import com.google.gson.Gson;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.analytics.AnalyticsLogger;
import in.alnoro.alnoro.data.CastResults;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.events.DownloadEvent;
import in.alnoro.alnoro.events.ForwardEvent;
import in.alnoro.alnoro.events.NewEpisodesEvent;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.PlayStartEvent;
import in.alnoro.alnoro.events.ProgressEvent;
import in.alnoro.alnoro.events.ShareEvent;
import in.alnoro.alnoro.events.ShowEpisodeEvent;
import in.alnoro.alnoro.events.UpdateEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.CastService;
import in.alnoro.alnoro.services.MediaPlaybackService;
import in.alnoro.alnoro.tasks.UpdateEpisodesTask;
import in.alnoro.alnoro.ui.adapters.EpisodeAdapter;
import in.alnoro.alnoro.ui.adapters.SnippetAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Activity for a single channel. Most fields are views looked up in init, and the rest hold
 * playback and list state that the event handlers share.
 */
public class CastDetailsActivity extends BaseActivity {
    private ImageView castProfile;
    private ImageView castCover;
    private ImageView thumbCover;
    private TextView txtName;
    private TextView txtDesc;
    private Toolbar toolbar;
    private EpisodeAdapter episodeAdapter;
    private List<Series> episodes;
    private RecyclerView lvEpisodes;
    private ProgressBar progressBar;
    private int mShortAnimationDuration;
    private TextView txtEpisodeCt;
    private Button btnSubscribe;
    private SlidingUpPanelLayout slidingPanel;
    private TextView txtCastTitle;
    private TextView txtCastTitle_1;
    private TextView txtDurationHeard;
    private TextView txtDurationRemaining;
    private ImageButton btnPlayPause;
    private View collapsedView;
    private ImageButton btnNext;
    private ImageButton btnPrev;
    private ImageButton btnShare;
    private ImageButton btnBack;
    private SeekBar volSeekBar;
    private ImageButton btnDownload;
    /**
     * Episode last applied by onEvent(PlayEvent). The share and download buttons and
     * onSaveInstanceState read it, and it stays null until the first PlayEvent.
     */
    private Series currentPlaying;
    private ImageButton btnTrack;
    private ProgressBar streamLoadProgress;
    private TextView txtFollowers;
    /**
     * True from the moment a finger touches the seek bar until it lifts. While true,
     * onEvent(ProgressEvent) updates the time labels but leaves the bar's max and progress alone.
     */
    private boolean seekManual;
    private DatabaseHelper dbHelper;
    private boolean stream;
    private TextView txtEpisodeDesc;
    private final static String TAG = "CastDetailsActivity";
    /**
     * Channel being shown. It is set once in init, and onBackPressed returns it to the caller with
     * any subscription and follower changes made here.
     */
    Series currentCast;
    AppBarLayout mAppBar;
    /**
     * Set when a fade of the mini player starts during a drag and cleared when the panel settles
     * collapsed or expanded. This lets onPanelSlide start at most one fade per drag.
     */
    boolean sliding = false;
    private RecyclerView relatedItems;
    private ArrayList<Series> relatedSeries;
    private SnippetAdapter snippets;
    private RecyclerView.LayoutManager mRelatedLayMgr;
    /**
     * Offset at which the last fade began. It is reset to 0 on collapse and 1 on expand, and
     * onPanelAnchored compares it to tell which way the panel came from.
     */
    private float prevSlidePos;
    /**
     * Token read from preferences in init, with an empty string when absent. syncEpisodes and
     * loadRelatedCasts read the token again into their own locals.
     */
    private String token;
    /**
     * Default bus instance. init registers this activity on it, and the seek bar posts
     * ForwardEvent through it.
     */
    private EventBus bus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_cast_details);
        init(savedInstanceState);
    }


    /**
     * Order matters here: views are bound first, then the channel is resolved (finishing early if
     * there is none), then listeners are attached and the bus is registered, and last any saved or
     * launched episode is applied through onEvent.
     */
    private void init(Bundle savedInstanceState) {
        // Mode 0 is MODE_PRIVATE. The same preferences file later supplies the user profile and,
        // in the network methods, the token.
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        token = settings.getString(NetworkUtils.TOKEN, "");
        downloads = new HashMap<>();
        // Uses the application's shared helper and falls back to the singleton getter when the
        // application has not set it.
        dbHelper = AlnoroApplication.db;
        if(dbHelper == null) {
            dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        }

        mAppBar = (AppBarLayout) findViewById(R.id.mAppBar);
        btnTrack = (ImageButton) findViewById(R.id.btnTrack);
        txtCastTitle = (TextView) findViewById(R.id.txtCastTitle);
        txtCastTitle_1 = (TextView) findViewById(R.id.txtCastTitle_1);
        txtEpisodeDesc = (TextView) findViewById(R.id.txtEpisodeDesc);
        castCover = (ImageView) findViewById(R.id.imgCastCover);
        thumbCover = (ImageView) findViewById(R.id.thumbCover);

        btnBack = (ImageButton) findViewById(R.id.btnBackPlay);
        btnShare = (ImageButton) findViewById(R.id.btnSharePlay);
        txtDurationHeard = (TextView) findViewById(R.id.txtDurationHeard);
        txtDurationRemaining = (TextView) findViewById(R.id.txtDurationRemaining);
        btnDownload = (ImageButton) findViewById(R.id.btnDownloadEpisode);
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel starts hidden. onEvent(PlayEvent) shows it, collapsed or expanded, the first
        // time it handles an episode while the panel is in this state.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        progressBar = (ProgressBar) findViewById(R.id.progIndicator);

        // Platform short animation time, used for the episode list fade-in and the progress bar
        // fade-out.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        streamLoadProgress = (ProgressBar) findViewById(R.id.streamLoadProgress);
        // Wave spinner tinted with the primary colour. playOrPauseMedia shows it in place of
        // btnTrack while playback starts, and PlayStartEvent swaps it back.
        Wave wave = new Wave();
        wave.setColorFilter(ContextCompat.getColor(this, R.color.app_primary), PorterDuff.Mode.SRC_ATOP);
        wave.setColor(ContextCompat.getColor(this, R.color.app_primary));
        streamLoadProgress.setIndeterminateDrawable(wave);
        btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        stream = settings.getInt(Constants.PREFS_MEDIA_DOWNLOAD, 0) == 2;
        stream = true;
        currentCast = null;

        Intent intent = getIntent();
        // A launch from inside the app passes the channel as a parcelable under "cast".
        if (intent.hasExtra("cast")) {
            currentCast = getIntent().getParcelableExtra("cast");
        }

        // For a VIEW link the third path segment is the channel id: a path /x/y/42 gives segments
        // [x, y, 42] and looks up "42". When there are more than two segments, that lookup
        // replaces any "cast" extra, even when it returns null.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            List<String> paths = uri.getPathSegments();
            if (paths.size() > 2) {
                currentCast = dbHelper.getCast(paths.get(2));
            }
        }
        // A link to a channel that is not stored, with no "cast" extra, leaves nothing to show.
        if (currentCast == null) {
            finish();
            return;
        }

        // Final copy so the anonymous listeners below can capture the channel.
        final Series series = currentCast;

        currentUser = new UserProfile();
        // Replaces the placeholder profile with the stored one, or with null when none is stored.
        // The follow button relies on that null to send the user to login.
        loadUser();
        castProfile = (ImageView) findViewById(R.id.imgProfile);
        txtName = (TextView) findViewById(R.id.txtName);
        txtDesc = (TextView) findViewById(R.id.txtDesc);
        toolbar = (Toolbar) findViewById(R.id.layToolbar);
        txtEpisodeCt = (TextView) findViewById(R.id.txtCountEpisodes);
        txtFollowers = (TextView) findViewById(R.id.txtNumFollowers);
        btnSubscribe = (Button) findViewById(R.id.btnSubscribe);
        // Marks the playing episode as subscribed and runs the same path as a posted DownloadEvent
        // by calling the handler directly instead of going through the bus.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPlaying.setSubscribed(Series.SUBSCRIBED);
                DownloadEvent evt = new DownloadEvent(currentPlaying);
                onEvent(evt);
            }
        });

        // When the channel has a database row, that row supplies the subscription flag. This way
        // the button matches what toggleSubscription last saved rather than whatever flag the
        // parcel carried.
        Series n_cast = dbHelper.getCast(series.getId());
        if (n_cast != null) {
            series.setSubscribed(n_cast.getSubscribed());
        }
        if (series.getSubscribed() == Series.SUBSCRIBED) {
            btnSubscribe.setText("Following");
        } else {
            btnSubscribe.setText("Follow");
        }
        // Selected state mirrors following, so the button's selector can style the two states
        // differently.
        btnSubscribe.setSelected(series.getSubscribed() == Series.SUBSCRIBED);
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUser != null) {
                    toggleSubscription(series);
                } else {
                    // Prompt to login
                    Intent loginIntent = new Intent(CastDetailsActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }

            }
        });

        setSupportActionBar(toolbar);
        // The title is blank because the collapsing toolbar set up further down shows the channel
        // name.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        txtName.setText(series.getName());
        txtDesc.setText(series.getDesc());
        txtFollowers.setText(series.getFollowerCount() + " following");

        final String coverImg = series.getCoverImage();
        Log.d(TAG, "Cover Image = " + coverImg);
        Uri uri = Uri.parse(coverImg);
        // Loading through the application context ties the request to the application's lifecycle
        // rather than this activity's.
        Glide.with(getApplicationContext())
                .load(uri)
                .placeholder(R.drawable.ic_image_placeholder)
                .fitCenter()
                .into(castProfile);

        lvEpisodes = (RecyclerView) findViewById(R.id.lstEpisodes);
        RecyclerView.LayoutManager layMgr = new LinearLayoutManager(this);
        lvEpisodes.setLayoutManager(layMgr);
        episodes = new ArrayList<>();
        episodeAdapter = new EpisodeAdapter(this, episodes, false, null);
        lvEpisodes.setAdapter(episodeAdapter);
        // The list starts fully transparent. loadEpisodes fades it in when the database has rows,
        // and onEvent(NewEpisodesEvent) fades it in after a sync.
        lvEpisodes.setAlpha(0f);
        lvEpisodes.setVisibility(View.VISIBLE);
        // Fills episodes synchronously from the database, so the loop below already sees the
        // stored rows.
        loadEpisodes(series);
        // Finds the episode the service currently holds and marks its row as the current track,
        // using the service's own play state. Only the first match is used.
        for (int i = 0; i < episodes.size(); i++) {
            if (MediaPlaybackService.currentPlaying != null &&
                    episodes.get(i).getId().equals(MediaPlaybackService.currentPlaying.getId())) {
                episodeAdapter.setCurrentTrack(i);
                episodes.get(i).setPlaying(MediaPlaybackService.currentPlaying.isPlaying());
                episodeAdapter.notifyDataSetChanged();
                break;
            }
        }

        // When loadEpisodes found rows, it has already set the episode count to their number, so
        // this prints the same value. When the list is empty, the count stored with the channel is
        // shown instead.
        txtEpisodeCt.setText(series.getEpisodeCount() + " Episodes");

        collapsedView = findViewById(R.id.layCollapsedPlay);
        relatedSeries = new ArrayList<>();
        relatedItems = (RecyclerView) findViewById(R.id.layRelated);

        // Setup Transition
        final Animation animationFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        final Animation animationFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                collapsedView.setVisibility(View.INVISIBLE);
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
                Log.d(TAG,"Ended Animation for showing collapsed view");
                collapsedView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Example of a drag up from collapsed with prevSlidePos 0: offsets 0.2 and 0.4 do
                // nothing, and at 0.6 the mini player fades out and sliding blocks further fades.
                // A drag down from expanded (prev 1) fades it back in at the first offset below
                // 0.5.
                if (!sliding) {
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

                prevSlidePos = 0f;
                sliding = false;
            }

            @Override
            public void onPanelExpanded(View panel) {

                prevSlidePos = 1f;
                sliding = false;
            }

            @Override
            public void onPanelAnchored(View panel) {
                // When the panel reaches the anchor, the mini player is hidden if the panel came
                // from expanded with it still showing, and shown if the panel came from at or
                // below halfway with it not visible.
                if (prevSlidePos == 1.0f && collapsedView.getVisibility() == View.VISIBLE) {
                    collapsedView.startAnimation(animationFadeOut);
                } else if (prevSlidePos <= 0.5f && collapsedView.getVisibility() != View.VISIBLE) {
                    collapsedView.startAnimation(animationFadeIn);
                }
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });


        mRelatedLayMgr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedItems.setLayoutManager(mRelatedLayMgr);
        snippets = new SnippetAdapter(getApplicationContext(), relatedSeries);
        relatedItems.setAdapter(snippets);
        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(series.getName());
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.title_color));
        mAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {


                // An offset of 0 means the app bar is fully expanded. Any other offset is treated
                // as collapsed, even part way through the scroll.
                if (verticalOffset == 0) {

                    // Expanded
                    Drawable upArrow = ContextCompat.getDrawable(CastDetailsActivity.this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    // White arrow and button text to stand out against the cover image while the
                    // bar is expanded.
                    upArrow.setColorFilter(ContextCompat.getColor(CastDetailsActivity.this, R.color.White), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                    btnSubscribe.setTextColor(ContextCompat.getColor(CastDetailsActivity.this, R.color.White));
                    btnSubscribe.setActivated(false);
                } else {
                    // Collapsed

                    Drawable upArrow = ContextCompat.getDrawable(CastDetailsActivity.this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    upArrow.setColorFilter(ContextCompat.getColor(CastDetailsActivity.this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                    // On the collapsed bar an unfollowed channel gets the secondary colour and the
                    // activated state, while a followed one keeps white text.
                    if (currentCast.getSubscribed() != Series.SUBSCRIBED) {
                        btnSubscribe.setTextColor(ContextCompat.getColor(CastDetailsActivity.this, R.color.app_color_secondary));
                        btnSubscribe.setActivated(true);
                    } else {
                        btnSubscribe.setTextColor(ContextCompat.getColor(CastDetailsActivity.this, R.color.White));
                        btnSubscribe.setActivated(false);
                    }
                }
            }
        });

        btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the episode set by onEvent(PlayEvent) or onEvent(ShowEpisodeEvent).
                // Flipping its flag and posting PlayEvent sends it back into this activity's own
                // onEvent(PlayEvent), which sends the play or pause intent.
                Series episode = (Series) view.getTag();
                if (episode.isPlaying()) {
                    episode.setPlaying(false);
                } else {
                    episode.setPlaying(true);
                }
                EventBus.getDefault().post(new PlayEvent(episode));
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Series episode = (Series) view.getTag();
                // The tag is null until the first PlayEvent, so taps before that do nothing.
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

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the playing episode straight to the ShareEvent handler without going
                // through the bus.
                onEvent(new ShareEvent(currentPlaying));
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an expanded panel is collapsed. Taps in any other state are ignored.
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });


        volSeekBar = (SeekBar) findViewById(R.id.volSeekBar);
        // Every user-driven change posts a seek. seekManual is set while the finger is on the bar,
        // so ProgressEvent leaves the bar alone until it lifts.
        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values set by code have fromUser false, so ProgressEvent updates do not echo
                // back as seeks. The posted ForwardEvent reaches onEvent(ForwardEvent), which
                // sends this value to the service as "position".
                if (progress >= 0 && fromUser) {
                    Log.d(TAG, "Seeking to  " + progress);
                    bus.post(new ForwardEvent(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekManual = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekManual = false;
            }
        });
        btnNext = (ImageButton) findViewById(R.id.btnFwd);
        btnPrev = (ImageButton) findViewById(R.id.btnBack);


        // Both buttons are tinted grey and only send ACTION_BACK or ACTION_NEXT. Track choice is
        // left to the service, which is given the list through updatePlaylist in
        // onEvent(PlayEvent).
        btnPrev.setColorFilter(ContextCompat.getColor(this, R.color.grey_overlay), PorterDuff.Mode.SRC_ATOP);
        btnNext.setColorFilter(ContextCompat.getColor(this, R.color.grey_overlay), PorterDuff.Mode.SRC_ATOP);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CastDetailsActivity.this, MediaPlaybackService.class);
                intent.setAction(MediaPlaybackService.ACTION_BACK);
                startService(intent);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CastDetailsActivity.this, MediaPlaybackService.class);
                intent.setAction(MediaPlaybackService.ACTION_NEXT);
                startService(intent);
            }
        });
        // Registered only after every view and listener the handlers touch has been set up.
        bus.register(this);

        // After recreation, the saved episode is applied with setTriggerPlayEvent(false), so the
        // panel is rebuilt without sending a play intent. The direct PlayStartEvent then shows
        // btnTrack and hides the spinner.
        if(savedInstanceState != null && savedInstanceState.containsKey("current_playing")) {
            Series toPlay = savedInstanceState.getParcelable("current_playing");
            if(toPlay != null) {
                toPlay.setPlaying(true);
                PlayEvent evt = new PlayEvent(toPlay);
                evt.setTriggerPlayEvent(false);
                onEvent(evt);
                onEvent(new PlayStartEvent());
            }
        }
        // An episode passed at launch under "current_playing" is applied as playing. When the
        // panel is still hidden, "auto_play" decides between the expanded card (true) and the
        // collapsed bar (false, the default).
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            if(extra.containsKey("current_playing")) {

                Series toPlay = extra.getParcelable("current_playing");
                if(toPlay != null){
                    boolean auto_play = extra.getBoolean("auto_play",false);
                    toPlay.setPlaying(true);
                    PlayEvent evt = new PlayEvent(toPlay);
                    evt.setDisplayCard(auto_play);
                    onEvent(evt);
                }

            }
        }

    }


    /**
     * Parses the stored JSON profile with Gson. A missing key leaves currentUser null, which the
     * follow button treats as not logged in.
     */
    private void loadUser() {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String userRaw = settings.getString(Constants.PREFS_USER_PROFILE, null);
        if (userRaw != null) {
            Gson gson = new Gson();
            currentUser = gson.fromJson(userRaw, UserProfile.class);
        } else {
            currentUser = null;
        }

    }

    private void toggleSubscription(Series series) {
        // Holds the new state. Example: a channel not followed with 10 followers becomes
        // SUBSCRIBED with 11, shows "Following" and turns selected. Unfollowing sets the flag to 0
        // and subtracts one.
        boolean subscribed = (series.getSubscribed() != Series.SUBSCRIBED);
        if (subscribed) {
            btnSubscribe.setText("Following");
            series.setSubscribed(Series.SUBSCRIBED);
            // The flag is written to the database before the count changes. The new count is shown
            // at once, and onBackPressed later returns it to the caller.
            dbHelper.updateSubscription(series);
            series.setFollowerCount(series.getFollowerCount() + 1);
        } else {
            btnSubscribe.setText("Follow");
            series.setSubscribed(0);
            dbHelper.updateSubscription(series);
            series.setFollowerCount(series.getFollowerCount() - 1);
        }
        txtFollowers.setText(series.getFollowerCount() + " following");

        btnSubscribe.setSelected(subscribed);

        // Despite its name, updateOnServer only records the change as an analytics event.
        updateOnServer(series, subscribed);

    }

    /**
     * Logs "follow" or "unfollow" with the channel id, the user's contact, value 1 and the
     * category id. It reads currentUser without a null check, and the only caller here is reached
     * after the follow button's non-null check.
     */
    private void updateOnServer(Series series, boolean subscribe) {
        AnalyticsLogger.getInstance(getApplication()).logEvent("cast",subscribe ? "follow" : "unfollow",
                series.getId(), currentUser.getContact(), 1, series.getCatId());
    }

    private void loadEpisodes(Series series) {
        // Clears and refills the list in place, because the adapter was built around this same
        // list object.
        episodes.clear();
        episodes.addAll(dbHelper.getAllEpisodes(series));
        // With no stored rows the list stays transparent and the count label is left as it was,
        // but a CAST_SERIES channel is still synced below.
        if (episodes.size() > 0) {
            lvEpisodes.animate()
                    .alpha(1f)
                    .setDuration(mShortAnimationDuration)
                    .setListener(null);
            series.setEpisodes(episodes);
            txtEpisodeCt.setText(episodes.size() + " Episodes");
            Log.d(TAG, "Loaded episodes " + series.getName() + " " + episodes.size());
            series.setEpisodeCount(episodes.size());
            boolean updateDataset = false;
            // An episode is marked as downloaded when a file for it exists under
            // Downloads/alnoro/<id>. Only rows changed this way trigger a refresh.
            for (Series episode : episodes) { //Cross-check locally
                Log.d(TAG, "Episode is " + episode.getParentId());
                if (!episode.isDownloaded() && checkIfDownloaded(episode)) {
                    episode.setDownloaded(true);
                    // Uses the same path that checkIfDownloaded tested, so the row plays the local
                    // file.
                    episode.setMedia(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/alnoro/" + episode.getId());
                    updateDataset = true;
                }
            }
            if (updateDataset)
                episodeAdapter.notifyDataSetChanged();
        }

        // Only CAST_SERIES channels are fetched from the server. Other types show database rows
        // alone.
        if (series.getType() == Series.CAST_SERIES) {
            syncEpisodes(series);
        }

    }

    /**
     * Shows the progress bar, then requests the enabled episodes of the channel with 60-second
     * connect and read timeouts. A successful body is passed to UpdateEpisodesTask together with
     * the database helper.
     */
    private void syncEpisodes(Series cast) {
        Log.d(TAG, "Syncing episodes for " + cast.getName() + ", " + cast.getId());
        progressBar.setVisibility(View.VISIBLE);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // The request URL carries the user's token, so nothing of it goes to the device log.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(NetworkUtils.NEW_API_URL).addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();


        CastService service = retrofit.create(CastService.class);
        SharedPreferences sp = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = sp.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");
        Call<CastResults> feedCall = service.getEpisodes(Series.ENABLED, cast.getId(), token);
        feedCall.enqueue(new Callback<CastResults>() {
            @Override
            public void onResponse(Call<CastResults> call, Response<CastResults> response) {
                // A failed HTTP status skips the update but still hides the progress bar below.
                if (response.isSuccess()) {
                    Log.d(TAG, "Response with episodes = " + response.body().getEpisodes().size());
                    new UpdateEpisodesTask(dbHelper).execute(response.body().getEpisodes());
                }

                // Posts the hide to the main thread with runOnUiThread before touching the view.
                CastDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(Call<CastResults> call, Throwable t) {
                // A network failure only logs the message and hides the bar, leaving the list as
                // loaded from the database.
                Log.d(TAG, "Error from server " + t.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The file is expected at Downloads/alnoro/<episode id>. This is the same path that
     * loadEpisodes assigns as the media location.
     */
    private boolean checkIfDownloaded(Series episode) {
        File episodeMedia = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alnoro" + "/" + episode.getId());
        // The result is false whenever no file exists at that path, including when the alnoro
        // folder is absent.
        return episodeMedia.exists();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, so the panel shows the same episode after recreation.
        outState.putParcelable("current_playing", currentPlaying);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Hands the channel back to a caller that started this screen for a result, so it can see
        // the current subscription flag and follower count.
        Intent data = new Intent();
        data.putExtra("cast", currentCast);
        this.setResult(Activity.RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed with no action. Home goes through onBackPressed so the
        // result is set, and any other item goes to the superclass.
        switch (id) {
            case R.id.action_settings:
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Merges a batch into the list, using Series.equals to skip episodes already present. When the
     * list had rows beforehand, each new episode goes to index 0, so a batch [A, B] ends up as B,
     * A, then the old rows. An empty list takes the batch in order.
     */
    public void onEvent(NewEpisodesEvent evt) {
        try {
            List<Series> incomingEpisodes = evt.getNewEpisodes();
            boolean new_episodes = false;
            // Checked once before the loop, so an empty list keeps appending for the whole batch
            // even after its first addition.
            boolean existingEpisodes = episodes.size() > 0;
            for (Series ep : incomingEpisodes) {
                if (!episodes.contains(ep)) {
                    if (existingEpisodes) {
                        episodes.add(0, ep);
                    } else {
                        episodes.add(ep);
                    }
                    new_episodes = true;
                }
            }
            if (new_episodes) {
                Log.d(TAG, "Loaded Post Sync Episode Count = " + episodes.size());
                txtEpisodeCt.setText(episodes.size() + " Episodes");
                episodeAdapter.notifyDataSetChanged();
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }


        // Whether or not anything was added, the list fades in and the progress bar fades out,
        // then is set GONE when its animation ends.
        lvEpisodes.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        progressBar.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void downloadMedia(Series episode) {
        super.downloadMedia(episode);
        int idx = episodes.indexOf(episode);
        episodeAdapter.notifyItemChanged(idx);
    }

    @Override
    protected void updateStatus(long dlid) {
        super.updateStatus(dlid);
        episodeAdapter.notifyDataSetChanged();
    }

    /**
     * Three cases: an episode that is not downloading starts a download, has its flags saved
     * through updateSubscription and has its row refreshed. One already downloading with isStop
     * asks for confirmation before cancelling. One downloading without isStop does nothing.
     */
    public void onEvent(final DownloadEvent downloadEvent) {

        final Series ep = downloadEvent.getEpisode();
        if (ep != null) {
            if (!ep.isDownloading()) {
                downloadMedia(downloadEvent.getEpisode());
                dbHelper.updateSubscription(downloadEvent.getEpisode());
                episodeAdapter.notifyItemChanged(episodes.indexOf(ep));

            } else if (ep.isDownloading() && downloadEvent.isStop()) {
                // Prompt the user to confirm the cancellation
                new AlertDialog.Builder(this)
                        .setTitle("Cancel Download")
                        .setMessage("Do you really want to cancel the download?")
                        .setIcon(R.drawable.ic_logo_red)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // On confirm: cancel through the base class, show a toast, clear the
                            // downloading flag and refresh the row. The "no" button has a null
                            // listener, so it only closes the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel download now
                                cancelDownload(ep);
                                Toast.makeText(CastDetailsActivity.this, "Cancelled download for " + ep.getName(), Toast.LENGTH_SHORT).show();
                                ep.setDownloading(false);
                                episodeAdapter.notifyItemChanged(episodes.indexOf(ep));
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }

        }

    }

    public void onEvent(in.alnoro.alnoro.events.UpdateEvent event) {
        Series ep = event.getEpisode();
        // Starts a download again for an episode not yet marked downloaded. The whole list is
        // refreshed in every case, including a null episode.
        if (ep != null && !ep.isDownloaded()) {
            downloadMedia(ep);
        }
        episodeAdapter.notifyDataSetChanged();
    }

    public void onEvent(ForwardEvent event) {
        // Sends ACTION_FORWARD with the seek value as "position". The values come from the seek
        // bar, whose range is the ProgressEvent max.
        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.setAction(MediaPlaybackService.ACTION_FORWARD);
        intent.putExtra("position", event.getSeekTo());
        startService(intent);
    }

    public void onEvent(final ProgressEvent progressEvent) {
        // Values are milliseconds. Example: progress 125000 of max 300000 gives 2 min and 125 −
        // 120 = 5 s, shown as "2:05". The remaining 175000 gives 2 min and 55 s, shown as "-2:55".
        long dur_remaining = progressEvent.getMax() - progressEvent.getProgress();
        long minute = TimeUnit.MILLISECONDS.toMinutes(progressEvent.getProgress());
        long second = TimeUnit.MILLISECONDS.toSeconds(progressEvent.getProgress()) - (60 * minute);
        long minR = TimeUnit.MILLISECONDS.toMinutes(dur_remaining);
        long secR = TimeUnit.MILLISECONDS.toSeconds(dur_remaining) - 60 * minR;
        txtDurationHeard.setText(String.format("%d:%02d", minute, second));
        txtDurationRemaining.setText(String.format("-%d:%02d", minR, secR));
        // While a finger is on the bar, the bar keeps the user's position, so the seek in progress
        // is not overwritten.
        if (!seekManual) {
            volSeekBar.setMax(progressEvent.getMax());
            volSeekBar.setProgress(progressEvent.getProgress());
        }
    }

    /**
     * Shows the episode in the bar with a pause icon and collapses the panel, but leaves
     * currentPlaying and the other buttons' tags untouched. The playing flag set on the list copy
     * appears the next time the adapter binds that row.
     */
    public void onEvent(ShowEpisodeEvent item) {
        Series ep = item.getEpisode();
        Log.d(TAG, "Showing episode " + ep.toString() + " with " + ep.getCoverImage());
        txtCastTitle.setText(ep.getName());
        btnTrack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_grey_48dp));
        Glide.with(this)
                .load(ep.getCoverImage())
                .placeholder(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(castCover);

        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        btnTrack.setTag(ep);
        int index = episodes.indexOf(ep);
        if (index >= 0) {
            episodes.get(index).setPlaying(true);
        }


    }

    public void onEvent(in.alnoro.alnoro.data.Series removed) {
        // A bare Series posted on the bus only refreshes the whole list.
        episodeAdapter.notifyDataSetChanged();
    }

    public void onEvent(PlayStartEvent event) {
        // Sent once playback has started, to replace the loading spinner with the play or pause
        // button.
        btnTrack.setVisibility(View.VISIBLE);
        streamLoadProgress.setVisibility(View.GONE);
    }

    /**
     * Central handler for play and pause. It hands the list to the service, moves the playing flag
     * between rows in both lists, updates icons, text and images, shows the panel if hidden,
     * retags the buttons, records currentPlaying, and optionally loads related items and sends the
     * play or pause intent.
     */
    public void onEvent(PlayEvent event) {
        Series currEpisode = event.getEpisode();
        if (mService != null) {
            // Gives the service the current episode list so its next and back actions work from
            // this channel's list.
            mService.updatePlaylist(episodes);
        }
        int oldIdx = -1;
        int oldRelatedIdx = -1;
        // Old indexes are looked up only when switching to a different episode. Toggling the same
        // one leaves both at -1, so its flag is not cleared further down.
        if (currentPlaying != null && !currentPlaying.equals(currEpisode)) {
            oldIdx = episodes.indexOf(currentPlaying);
            oldRelatedIdx = relatedSeries.indexOf(currentPlaying);
        }

        // indexOf matches by equals, so the event's object may be a separate instance. The flag is
        // copied onto the list's own object, which the adapter binds.
        int playIdx = episodes.indexOf(currEpisode);
        if (playIdx >= 0) {
            Series sr = episodes.get(playIdx);
            if (sr != null) {
                sr.setPlaying(currEpisode.isPlaying());
            }
        }

        if (oldIdx >= 0) {
            Series sr = episodes.get(oldIdx);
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

        // The same episode may also sit in the related strip, so it is marked as the strip's
        // current track there too.
        int relatedPlayIdx = relatedSeries.indexOf(currEpisode);
        if (relatedPlayIdx > -1) {
            snippets.setCurrentTrack(relatedPlayIdx);
            relatedSeries.get(relatedPlayIdx).setPlaying(currEpisode.isPlaying());
        }

        if (currEpisode.isPlaying()) {
            btnTrack.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_pause_grey_48dp));

            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_pause_grey_48dp));
        } else {
            btnTrack.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_play_arrow_grey_48dp));

            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.ic_play_arrow_grey_48dp));
        }

        txtCastTitle.setText(currEpisode.getName());
        txtCastTitle_1.setText(currEpisode.getName());
        txtEpisodeDesc.setText(currEpisode.getDesc());

        //Load Thumbnail
        Glide.with(this)
                .load(currEpisode.getCoverImage())
                .placeholder(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(thumbCover);

        //Load Cover Image
        Glide.with(this)
                .load(currEpisode.getCoverImage())
                .placeholder(R.drawable.ic_image_placeholder)
                .centerCrop()
                .into(castCover);

        // Only a hidden panel is opened. Later events leave the panel wherever the user put it.
        // The card view expands it and hides the mini player at once.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            if (event.isDisplayCard()) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                collapsedView.setVisibility(View.GONE);
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }

        btnTrack.setTag(currEpisode);
        btnPlayPause.setTag(currEpisode);
        btnPrev.setTag(currEpisode);
        btnNext.setTag(currEpisode);
        btnDownload.setTag(currEpisode);
        // Set after the tags, so every control now refers to the same episode object.
        currentPlaying = currEpisode;
        // An episode already on the device needs no download button.
        btnDownload.setVisibility(currentPlaying.isDownloaded() ? View.GONE : View.VISIBLE);
        if (event.isLoadRelated()) {
            loadRelatedCasts(currEpisode);
        }
        // Only triggered events reach the service. The old and new rows and the related strip are
        // then redrawn. A restored episode skips this step.
        if (event.isTriggerPlayEvent()) {
            playOrPauseMedia(currEpisode, playIdx);
            // Now force the update
            episodeAdapter.notifyItemChanged(playIdx);
            episodeAdapter.notifyItemChanged(oldIdx);
            snippets.notifyDataSetChanged();
        }
    }

    /**
     * Builds the service intent with the episode, its index in this list (-1 if absent) and the
     * seek bar position. The action is PLAY or PAUSE according to the episode's flag.
     */
    private void playOrPauseMedia(Series currEpisode, int playIdx) {
        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.putExtra("cast", currEpisode);
        intent.putExtra("track", playIdx);
        intent.putExtra("position", volSeekBar.getProgress());
        intent.setAction(currEpisode.isPlaying() ? MediaPlaybackService.ACTION_PLAY : MediaPlaybackService.ACTION_PAUSE);
        // When starting playback, the spinner replaces btnTrack until PlayStartEvent swaps them
        // back. Pausing shows the button at once.
        if (currEpisode.isPlaying()) {
            btnTrack.setVisibility(View.GONE);
            streamLoadProgress.setVisibility(View.VISIBLE);
        } else {
            btnTrack.setVisibility(View.VISIBLE);
            streamLoadProgress.setVisibility(View.GONE);
        }

        Bundle extra = getIntent().getExtras();
        // The presence of a "from" extra in the launch intent selects the "notification" category
        // and labels the event with the name alone. Otherwise the label is "catId-name" under
        // "cast". Either way a missing user is logged as "Guest", and progress is divided by 1000
        // with truncation, so 90500 becomes 90.
        if(extra != null && extra.containsKey("from")) {
            AnalyticsLogger.getInstance(getApplication()).logEvent("notification",
                    "episode." + (currEpisode.isPlaying() ? "play" : "pause"),
                    currEpisode.getName(), (currentUser != null ? currentUser.getId() : "Guest"),
                    1, currEpisode.getCatId(), currEpisode.getPlayProgress()/1000);
        } else {
            AnalyticsLogger.getInstance(getApplication()).logEvent("cast",
                    "episode." + (currEpisode.isPlaying() ? "play" : "pause"),
                    currEpisode.getCatId() + "-" + currEpisode.getName(),
                    (currentUser != null ? currentUser.getId() : "Guest"),
                    1, currEpisode.getCatId(), currEpisode.getPlayProgress()/1000);
        }

        startService(intent);
    }

    /**
     * Fetches items related to the episode without a logging interceptor, using the same base URL
     * and 60-second timeouts as syncEpisodes.
     */
    private void loadRelatedCasts(Series episode) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(NetworkUtils.NEW_API_URL).addConverterFactory(GsonConverterFactory.create()).client(okHttpClient).build();
        CastService service = retrofit.create(CastService.class);
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        Call<CastResults> feedCall = service.getRelated(episode.getId(), token);
        feedCall.enqueue(new Callback<CastResults>() {
            @Override
            public void onResponse(Call<CastResults> call, retrofit2.Response<CastResults> response) {
                if (response.isSuccess()) {
                    List<Series> relatedEps = response.body().getEpisodes();
                    // Replaces the strip's list in place, since the adapter holds this same list
                    // object.
                    CastDetailsActivity.this.relatedSeries.clear();
                    CastDetailsActivity.this.relatedSeries.addAll(relatedEps);
                    // Copies the current play flag onto the matching related item, so the strip
                    // marks it once redrawn.
                    if (currentPlaying != null) {
                        int relatedIdx = CastDetailsActivity.this.relatedSeries.indexOf(currentPlaying);
                        if (relatedIdx >= 0) {
                            CastDetailsActivity.this.relatedSeries.get(relatedIdx).setPlaying(currentPlaying.isPlaying());

                        }
                    }
                    //Notify dataset changed
                    CastDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snippets.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<CastResults> call, Throwable t) {
                // A failure only logs, leaving the previous related items showing.
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }
}
