/*
 * Shows search results from a hosted search index as a paged list, with a sliding player panel for
 * the episode that is playing. Each search builds a Query that is kept in searchQuery:
 * handleIntent, a SearchEvent topic or loadNextPage sends it with index.searchASync, and
 * searchResult appends each page to the series list that the adapter renders. Player controls tag
 * the current episode on their buttons, post PlayEvent or ForwardEvent, and send intents to
 * MediaPlaybackService. Incoming PlayEvent, ProgressEvent and PlayStartEvent update the panel. The
 * series list, currentPage, the loading flag and currentPlaying are shared by all these paths, and
 * a related-episodes strip is filled over Retrofit for the playing episode.
 */
package in.alnoro.alnoro.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.algolia.search.saas.APIClient;
import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.algolia.search.saas.listeners.SearchListener;
import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.Wave;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.PlayStartEvent;
import in.alnoro.alnoro.events.ProgressEvent;
import in.alnoro.alnoro.events.SearchEvent;
import in.alnoro.alnoro.events.ShareEvent;
import in.alnoro.alnoro.events.ShowEvent;
import in.alnoro.alnoro.events.UpdateEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.CastService;
import in.alnoro.alnoro.services.MediaPlaybackService;
import in.alnoro.alnoro.ui.adapters.SearchResultsAdapter;
import in.alnoro.alnoro.ui.adapters.SnippetAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implementing SearchListener makes this activity the callback for every searchASync call here, so
 * first pages, topic searches and later pages all arrive in searchResult or searchError.
 */
public class SearchResultsActivity extends BaseActivity
        implements SearchListener {

    private static String TAG = "SearchResultsActivity";
    /**
     * Request code passed to startActivityForResult in showCastDetails; onActivityResult acts only
     * on results carrying this code.
     */
    private static int SHOW_CAST = 1;

    Toolbar mToolbar;
    private TextView title;
    RecyclerView rvResults;
    private ProgressBar progressBar;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView.LayoutManager mRelatedLayMgr;
    private SearchResultsAdapter adapter;

    /**
     * The same list object is handed to SearchResultsAdapter, so every clear or addAll on it must
     * be followed by an adapter notify call for the rows to match.
     */
    private List<Series> series;
    private ProgressBar feedProgress, streamLoadProgress;
    private DatabaseHelper dbHelper;

    private View noResults;
    APIClient client;
    Index index;
    private Query searchQuery;

    private SlidingUpPanelLayout slidingPanel;
    private View collapsedView;
    private ImageView castCover, thumbCover;
    private TextView txtEpisodeDesc;
    private ImageButton btnPlayPause, btnTrack;
    private TextView castTitle, castTitle_1;
    private ImageButton btnPrev, btnNext, btnBack, btnShare, btnDownload;
    private SeekBar volSeekBar;
    /**
     * True from the start of a fade until the panel fully collapses or expands, so each drag plays
     * at most one fade animation.
     */
    boolean sliding = false;
    /**
     * The episode the panel currently shows, and whose playing flag is cleared in both lists when
     * another episode starts; saved in onSaveInstanceState.
     */
    private Series currentPlaying;
    /**
     * Slide offset recorded when the last fade started: 0 after a collapse, 1 after an expand. It
     * tells the slide listener which way the panel is moving.
     */
    private float prevSlidePos;

    private TextView txtDurationHeard, txtDurationRemaining;
    /**
     * While the user drags the seek bar this is true, and ProgressEvent stops moving the bar so
     * the thumb does not jump back under the finger.
     */
    private boolean seekManual;

    private RecyclerView relatedItems;
    /**
     * Backs the horizontal SnippetAdapter in the same way that series backs the results adapter.
     */
    private ArrayList<Series> relatedSeries;
    private SnippetAdapter snippets;

    int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Gate for paging: a next page is requested only while this is true, and the scroll listener
     * clears it until the request ends.
     */
    private boolean loading = true;
    EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    /**
     * Page number last requested. handleIntent and a SearchEvent topic reset it to 0, loadNextPage
     * raises it first, and searchError lowers it again.
     */
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        series = new ArrayList<>();
        setContentView(R.layout.activity_search_result);
        mToolbar = (Toolbar)findViewById(R.id.layToolbar);
        dbHelper = AlnoroApplication.db;
        searchQuery = new Query();
        setSupportActionBar(mToolbar);
        // Up navigation is shown, but the built-in title is hidden because the custom toolTitle
        // view in the toolbar shows the query and hit count.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        rvResults = (RecyclerView)findViewById(R.id.rvresults);
        mLayoutManager = new LinearLayoutManager(this);
        adapter = new SearchResultsAdapter(getApplicationContext(), series);
        rvResults.setLayoutManager(mLayoutManager);
        rvResults.setAdapter(adapter);
        noResults = findViewById(R.id.empty_search);
        title = (TextView)mToolbar.findViewById(R.id.toolTitle);

        // init player view
        collapsedView = findViewById(R.id.layCollapsedPlay);
        slidingPanel = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        // The player panel stays hidden until the first PlayEvent chooses to collapse or expand
        // it.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        castTitle = (TextView)findViewById(R.id.txtCastTitle);
        castTitle_1 = (TextView)findViewById(R.id.txtCastTitle_1);
        thumbCover = (ImageView)findViewById(R.id.thumbCover);
        txtEpisodeDesc = (TextView)findViewById(R.id.txtEpisodeDesc);
        castCover = (ImageView)findViewById(R.id.imgCastCover);
        btnPlayPause = (ImageButton)findViewById(R.id.btnPlayPause);
        btnTrack = (ImageButton)findViewById(R.id.btnTrack);
        progressBar = (ProgressBar)findViewById(R.id.playProgress);
        btnPrev = (ImageButton)findViewById(R.id.btnBack);
        btnNext = (ImageButton)findViewById(R.id.btnFwd);

        btnBack = (ImageButton)findViewById(R.id.btnBackPlay);
        btnShare = (ImageButton) findViewById(R.id.btnSharePlay);
        btnDownload = (ImageButton)findViewById(R.id.btnDownloadEpisode);
        // Calls onEvent directly instead of posting on the bus, so the download starts even if
        // nothing else is listening. A missing tag or an episode that is already downloaded both
        // give the downloaded toast.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Series episode = (Series) btnDownload.getTag();
                if (episode != null && episode.isDownloaded() == false) {
                    onEvent(new DownloadEvent(episode));
                } else {
                    Toast.makeText(SearchResultsActivity.this, R.string.message_downloaded, Toast.LENGTH_SHORT).show();
                }
            }
        });

        txtDurationHeard = (TextView)findViewById(R.id.txtDurationHeard);
        txtDurationRemaining = (TextView)findViewById(R.id.txtDurationRemaining);
        feedProgress = (ProgressBar)findViewById(R.id.feedProgress);
        streamLoadProgress = (ProgressBar)findViewById(R.id.streamLoadProgress);
        DoubleBounce doubleBounce = new DoubleBounce();
        // The same app colour is applied both as a colour filter and as the sprite colour, so the
        // spinner shows in the app colour.
        doubleBounce.setColorFilter(ContextCompat.getColor(this, R.color.app_primary), PorterDuff.Mode.SRC_ATOP);
        doubleBounce.setColor(ContextCompat.getColor(this, R.color.app_primary));
        feedProgress.setIndeterminateDrawable(doubleBounce);

        Wave wave = new Wave();
        wave.setColorFilter(ContextCompat.getColor(this, R.color.app_primary), PorterDuff.Mode.SRC_ATOP);
        wave.setColor(ContextCompat.getColor(this, R.color.app_primary));
        streamLoadProgress.setIndeterminateDrawable(wave);

        relatedSeries = new ArrayList<>();
        relatedItems = (RecyclerView)findViewById(R.id.layRelated);
        mRelatedLayMgr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedItems.setLayoutManager(mRelatedLayMgr);
        snippets = new SnippetAdapter(getApplicationContext(), relatedSeries);
        relatedItems.setAdapter(snippets);

        client = new APIClient("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY");
        index = client.initIndex("alnoro");
        // currentUser has to be loaded before any analytics call, and the index has to exist
        // before handleIntent, because handleIntent starts the first search right away.
        loadUser();
        handleIntent(getIntent());
        btnPrev.setColorFilter(ContextCompat.getColor(this, R.color.grey_overlay), PorterDuff.Mode.SRC_ATOP);
        btnNext.setColorFilter(ContextCompat.getColor(this, R.color.grey_overlay), PorterDuff.Mode.SRC_ATOP);

        volSeekBar = (SeekBar)findViewById(R.id.volSeekBar);
        // Despite its name, this bar is the playback position bar: ProgressEvent sets its max to
        // the track length and its progress to the current position.
        volSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. The programmatic setProgress in
                // onEvent(ForwardEvent) reports fromUser false, so it does not post another
                // ForwardEvent and loop.
                if (progress >= 0 && fromUser) {
                    Log.d(TAG, "Seeking to  " + progress);
                    EventBus.getDefault().post(new ForwardEvent(progress));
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

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set in onEvent(PlayEvent), so until an episode has been shown this
                // click does nothing. The flag is flipped here, and onEvent(PlayEvent) then starts
                // or pauses playback to match it.
                Series episode = (Series) view.getTag();
                if (episode != null) {
                    episode.setPlaying(!episode.isPlaying());
                    EventBus.getDefault().post(new PlayEvent(episode));
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous and next are left to the playback service, which works from the
                // playlist given to it in onEvent(PlayEvent).
                Intent intent = new Intent(SearchResultsActivity.this, MediaPlaybackService.class);
                intent.setAction(MediaPlaybackService.ACTION_BACK);
                startService(intent);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchResultsActivity.this, MediaPlaybackService.class);
                intent.setAction(MediaPlaybackService.ACTION_NEXT);
                startService(intent);
            }
        });

        btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the flag in the same way as btnPlayPause. btnTrack is the control that
                // playOrPauseMedia swaps for the loading spinner.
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

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentPlaying is passed as it is, so before any episode has played the
                // ShareEvent carries null.
                onEvent(new ShareEvent(currentPlaying));
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Back only collapses a fully expanded panel; in any other state the click has no
              // effect.
              if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                  slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
              }
            }
        });

        bus.register(this);
        // Restores the panel after recreation. setTriggerPlayEvent(false) makes onEvent(PlayEvent)
        // refresh the views without sending a play or pause intent to the service again.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_playing")) {
            currentPlaying = savedInstanceState.getParcelable("current_playing");
            if (currentPlaying != null) {
                PlayEvent evt = new PlayEvent(currentPlaying);
                evt.setTriggerPlayEvent(false);
                EventBus.getDefault().post(evt);
            }
        }

        // Runs after the saved-state check, so an episode passed in the launch extras replaces one
        // restored from saved state.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("current_playing")) {
            currentPlaying = extras.getParcelable("current_playing");
            if (currentPlaying != null) {
                PlayEvent evt = new PlayEvent(currentPlaying);
                evt.setTriggerPlayEvent(false);
                EventBus.getDefault().post(evt);
            }
        }


        final Animation animationFadeIn = AnimationUtils.loadAnimation(
                this, android.R.anim.fade_in);
        final Animation animationFadeOut = AnimationUtils.loadAnimation(
                this, android.R.anim.fade_out);
        // The fades only set the collapsed bar's final visibility when they end: fading out leaves
        // it GONE, fading in leaves it VISIBLE.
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
                if (sliding == false) {
                    // Example: after a collapse prevSlidePos is 0. Dragging past 0.5, for instance
                    // to 0.6, fades the mini bar out once and sets sliding, so no further fades
                    // start until onPanelExpanded resets it. Dragging back below 0.5 from 1 fades
                    // the bar in.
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
                prevSlidePos = 0;
                sliding = false;
            }

            @Override
            public void onPanelExpanded(View panel) {
                prevSlidePos = 1;
                sliding = false;
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });

        rvResults.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls (dy > 0) are checked, so scrolling up never triggers a
                // page load.
                if (dy > 0)
                {
                    // Example: 10 rows visible, first visible position 85, and 100 items loaded.
                    // 10 + 85 = 95 is at least 100 - 5, so the next page is requested.
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // load the next page when close to the end of the list
                    if (loading  && (visibleItemCount + pastVisiblesItems) >= totalItemCount - 5)
                    {
                        Log.v("...", "Last Item Wow !");
                        // Cleared here and set again at the end of searchResult. When a page
                        // comes back empty, searchResult returns early and the flag stays false,
                        // so paging stops. searchError sets it again for the same page.
                        loading = false;
                        loadNextPage();
                    }
                }
            }
        });
    }

    public void loadNextPage() {
        // The page is raised before it is set on the query. handleIntent leaves the query on its
        // default page with currentPage 0, so the first scroll to the end asks for page 1. The
        // filters and text of the last search are reused.
        currentPage++;
        Log.d(TAG, "Loading Page # " + currentPage + ", " + searchQuery.getPage() + ", " + searchQuery.getHitsPerPage());
        searchQuery.setPage(currentPage);
        index.searchASync(searchQuery, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The up arrow drawable is tinted to the title colour each time the activity resumes.
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_results, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_item_search_1).getActionView();
        // Links the toolbar SearchView to this activity's searchable configuration, so a submitted
        // query comes back as an ACTION_SEARCH intent that handleIntent reads.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // each search, also one arriving in onNewIntent, starts a new list from its first page
        series.clear();
        currentPage = 0;
        adapter.notifyDataSetChanged();
        // Any intent that is not a search shows the default browse list: a query for "*" limited
        // to status:1, with 100 hits per page.
        if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = "*";
            searchQuery = new Query(query)
                    .setFacetFilters(Arrays.asList("status:1"))
                    .setHitsPerPage(100);
            title.setText("Showing top episodes");
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            title.setText("Search for " + query);
            // Without a query_facet extra the text is searched as free text. With one, the text
            // becomes a facet value: facet "cat" and query "history" give the filters cat:history
            // and status:1 with an empty query text.
            if (!intent.hasExtra("query_facet")) {
                searchQuery = new Query(query);
                searchQuery.enableRemoveStopWords(true);
                searchQuery.setFacetFilters("status:1");
                // The authority and mode must match the suggestions provider declared for this
                // app, or saving the query fails.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        SearchSuggestionsProvider.AUTHORITY, SearchSuggestionsProvider.MODE);
                suggestions.saveRecentQuery(query, null);
            } else {
                String facet = intent.getStringExtra("query_facet");
                List<String> filters = new ArrayList<>();
                filters.add(facet + ":" + query);
                filters.add("status:1");
                searchQuery = new Query();
                searchQuery.enableRemoveStopWords(true);
                searchQuery.setFacetFilters(filters);
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        SearchSuggestionsProvider.AUTHORITY, SearchSuggestionsProvider.MODE);
                suggestions.saveRecentQuery(query, null);
            }
        }
        index.searchASync(searchQuery, this);
    }

    @Override
    public void searchResult(Index index, Query query, JSONObject results) {
        // Example: nbHits 250 shows as 100 results and nbHits 42 shows as 42. This cap applies
        // only when the query has text; facet-only queries show the raw nbHits.
        int MAX_DISPLAYED_HITS = 100;
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Series>>() {}.getType();
        try {
            if (query.getQuery() != null) {
                title.setText(query.getQuery() + " - " + ((results.getInt("nbHits") < MAX_DISPLAYED_HITS) ?
                        results.getInt("nbHits") : MAX_DISPLAYED_HITS) + " results");
            } else {
                title.setText(results.getInt("nbHits") + " results");
            }
            // Each hit is parsed into a Series with Gson. Its subscribed state is then taken from
            // the local database copy with the same id, because the search index does not carry
            // per-user subscription.
            List<Series> searched = gson.fromJson(results.getJSONArray("hits").toString(), listType);
            for (Series series: searched) {
                Series cachedSeries = dbHelper.getCast(series.getId());
                if (cachedSeries != null) {
                    series.setSubscribed(cachedSeries.getSubscribed());
                }
            }
            feedProgress.setVisibility(View.GONE);
            if (searched == null || searched.size() == 0) {
                // An empty page shows the no-results view only when nothing has been loaded at
                // all. On a later page that comes back empty, the rows already shown stay on
                // screen.
                noResults.setVisibility(this.series.size() == 0 ? View.VISIBLE: View.GONE);
                return;
            }
            noResults.setVisibility(View.GONE);
            this.series.addAll(searched);
            adapter.notifyDataSetChanged();
        } catch (JSONException jse) {
            Log.e(TAG, "Parsing error " + jse.getMessage());
        }
        loading = true;
    }

    @Override
    public void searchError(Index index, Query query, AlgoliaException e) {
        // The log call uses the exception message as its text.
        Log.e(TAG, e.getMessage());
        // the next scroll to the end asks for the same page again
        feedProgress.setVisibility(View.GONE);
        // Undoes the increment from loadNextPage so that the page number does not skip a page.
        currentPage--;
        loading = true;
    }

    /**
     * Sent once playback has really started; it swaps the loading spinner shown by
     * playOrPauseMedia back to the track button.
     */
    public void onEvent(PlayStartEvent event) {
        btnTrack.setVisibility(View.VISIBLE);
        streamLoadProgress.setVisibility(View.GONE);
    }

    public void onEvent(PlayEvent event) {
        final Series currEpisode = event.getEpisode();
        // The service's playlist is rebuilt from the episode rows of the current results, leaving
        // series rows out, so previous and next in the service move through episodes only.
        if (mService != null) {
            List<Series> episode_series = new ArrayList<>();
            for (Series sr: series) {
                if (sr.getType() == Series.CAST_EPISODE) {
                    episode_series.add(sr);
                }
            }
            mService.updatePlaylist(episode_series);
        }
        int oldIdx = -1;
        int oldRelatedIdx = -1;
        // The old indices are looked up only when a different episode is arriving. Pausing or
        // resuming the same episode leaves oldIdx at -1, so only one row changes.
        if (currentPlaying != null && !currentPlaying.equals(currEpisode)) {
            oldIdx = series.indexOf(currentPlaying);
            oldRelatedIdx = relatedSeries.indexOf(currentPlaying);
        }
        // The indexOf lookups use Series.equals, so the episode in the event and the row in the
        // list can be different objects as long as they compare equal.
        int playIdx = series.indexOf(currEpisode);
        if (playIdx >= 0) {
            Series sr = series.get(playIdx);
            if (sr != null) {
                sr.setPlaying(currEpisode.isPlaying());
            }
        }
        if (oldIdx >= 0) {
            Series oldSr = series.get(oldIdx);
            if (oldSr != null) {
                oldSr.setPlaying(false);
            }
        }
        if (oldRelatedIdx >= 0) {
            Series oldRelatedSr = relatedSeries.get(oldRelatedIdx);
            if (oldRelatedSr != null) {
                oldRelatedSr.setPlaying(false);
            }
        }
        int relatedPlayIdx = relatedSeries.indexOf(currEpisode);
        if (relatedPlayIdx > -1) {
            snippets.setCurrentTrack(relatedPlayIdx);
            relatedSeries.get(relatedPlayIdx).setPlaying(currEpisode.isPlaying());
        }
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
        // The panel is opened only when it is still hidden: expanded with the mini bar hidden if
        // the event asks to display the card, collapsed otherwise. A panel that is already shown
        // keeps its state.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            if (event.isDisplayCard()) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                collapsedView.setVisibility(View.GONE);
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
        // Every control is tagged with this episode so that its click handler can act on it
        // without reading currentPlaying.
        btnTrack.setTag(currEpisode);
        btnPlayPause.setTag(currEpisode);
        btnPrev.setTag(currEpisode);
        btnNext.setTag(currEpisode);
        btnDownload.setTag(currEpisode);
        currentPlaying = currEpisode;
        btnDownload.setVisibility(currentPlaying.isDownloaded() ? View.GONE : View.VISIBLE);
        if (event.isLoadRelated()) {
            loadRelatedCasts(currEpisode);
        }
        // Playback and row refreshes run only for events that ask for them. Restored events update
        // the panel but do not restart the stream.
        if (event.isTriggerPlayEvent()) {
            playOrPauseMedia(currEpisode, playIdx);
            adapter.notifyItemChanged(playIdx);
            adapter.notifyItemChanged(oldIdx);
            snippets.notifyDataSetChanged();
        }
    }

    private void loadRelatedCasts(Series episode) {
        Log.d(TAG, "Loading related casts for " + episode.getName());
        // A new client with 60-second read and connect timeouts is built on each call, and each
        // call sends the token stored in preferences.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        CastService service = retrofit.create(CastService.class);
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_DEFAULT_API_TOKEN");
        Call<CastResults> feedCall = service.getRelated(episode.getId(), token);
        feedCall.enqueue(new retrofit2.Callback<CastResults>() {
            @Override
            public void onResponse(Call<CastResults> call, Response<CastResults> response) {
                // A successful response replaces the whole strip. Non-success responses and
                // failures only log, so the previous related items stay on screen.
                if (response.isSuccess()) {
                    final List<Series> relatedEps = response.body().getEpisodes();
                    Log.d(TAG, "Fetched related casts " + relatedEps.size());
                    relatedSeries.clear();
                    relatedSeries.addAll(relatedEps);
                    // The playing flag is set again on the fresh copies, because the new list
                    // objects do not carry the playing state of the old ones.
                    if (currentPlaying != null) {
                        int relatedIdx = relatedSeries.indexOf(currentPlaying);
                        if (relatedIdx >= 0) {
                            relatedSeries.get(relatedIdx).setPlaying(currentPlaying.isPlaying());
                        }
                    }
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
     * The action follows the flag the caller has already flipped: playing sends ACTION_PLAY and
     * otherwise ACTION_PAUSE. The seek bar value goes along as the start position.
     */
    private void playOrPauseMedia(Series currEpisode, int playIdx) {
        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.putExtra("cast", currEpisode);
        intent.putExtra("track", playIdx);
        intent.putExtra("position", volSeekBar.getProgress());
        intent.setAction(currEpisode.isPlaying() ? MediaPlaybackService.ACTION_PLAY : MediaPlaybackService.ACTION_PAUSE);
        // While starting playback, the track button is replaced by the wave spinner until a
        // PlayStartEvent arrives.
        if (currEpisode.isPlaying()) {
            btnTrack.setVisibility(View.GONE);
            streamLoadProgress.setVisibility(View.VISIBLE);
        } else {
            btnTrack.setVisibility(View.VISIBLE);
            streamLoadProgress.setVisibility(View.GONE);
        }
        // The last logged value is getPlayProgress divided by 1000, and "Guest" stands in when no
        // user profile is stored.
        AnalyticsLogger.getInstance(getApplication())
                .logEvent("search",
                        "episode." + (currEpisode.isPlaying() ? "play" : "pause"),
                        currEpisode.getName(),
                        currentUser != null ? currentUser.getId() : "Guest",
                        1,
                        currEpisode.getCatId(),
                        currEpisode.getPlayProgress() / 1000L
                );
        startService(intent);
    }

    public void onEvent(UpdateEvent event) {
        Series ep = event.getEpisode();
        // Only series items, not episodes, log a follow or unfollow, based on their subscribed
        // state after the update. The whole list is refreshed in either case.
        if (ep != null && ep.getType() == Series.CAST_SERIES) {
            AnalyticsLogger.getInstance(getApplication())
                    .logEvent("cast",
                            ep.getSubscribed() == Series.SUBSCRIBED ? "follow" : "unfollow",
                            ep.getId(),
                            currentUser != null ? currentUser.getContact() : "Guest",
                            1,
                            ep.getCatId());
        }
        adapter.notifyDataSetChanged();
    }

    public void onEvent(ShowEvent event) {
        Object data = event.getItem();
        // Only series items open the details screen; show events for episodes are ignored here.
        if (data instanceof Series) {
            Series series = (Series)data;
            if (series.getType() == Series.CAST_SERIES) {
                showCastDetails(series);
            }
        }
    }

    public void onEvent(ProgressEvent progressEvent) {
        progressBar.setMax(progressEvent.getMax());
        progressBar.setProgress(progressEvent.getProgress());
        // Example: max 3,905,000 ms and progress 125,000 ms give 02:05 heard. The remaining
        // 3,780,000 ms is 1 h, 63 - 60 = 3 min and 3780 - 3600 - 180 = 0 s, shown as -01:03:00.
        // The heard part has no hour field, so 3,700,000 ms shows as 61:40.
        long remainingMs = progressEvent.getMax() - progressEvent.getProgress();
        long dMin = TimeUnit.MILLISECONDS.toMinutes(progressEvent.getProgress());
        long dSec = TimeUnit.MILLISECONDS.toSeconds(progressEvent.getProgress()) - (60 * dMin);
        long rHour = TimeUnit.MILLISECONDS.toHours(remainingMs);
        long rMin = TimeUnit.MILLISECONDS.toMinutes(remainingMs) - (60 * rHour);
        long rSec = TimeUnit.MILLISECONDS.toSeconds(remainingMs) - (60 * 60 * rHour) - (60 * rMin);
        txtDurationHeard.setText(String.format("%02d:%02d", dMin, dSec));
        if (rHour > 0) {
            txtDurationRemaining.setText("-" + String.format("%02d:%02d:%02d", rHour, rMin, rSec));
        } else {
            txtDurationRemaining.setText("-" + String.format("%02d:%02d", rMin, rSec));
        }
        if (!seekManual) {
            volSeekBar.setMax(progressEvent.getMax());
            volSeekBar.setProgress(progressEvent.getProgress());
        }
    }

    public void onEvent(ForwardEvent event) {
        Log.d(TAG, "Forwarding to " + event.getSeekTo());
        // The bar is moved first so that it shows the target at once, and the service is then told
        // to jump to the same position.
        volSeekBar.setProgress(event.getSeekTo());
        Intent intent = new Intent(this, MediaPlaybackService.class);
        intent.setAction(MediaPlaybackService.ACTION_FORWARD);
        intent.putExtra("position", event.getSeekTo());
        startService(intent);
    }

    public void onEvent(final DownloadEvent downloadEvent) {
        final Series ep = downloadEvent.getEpisode();
        if (ep != null) {
            // An idle episode starts downloading. One that is already downloading asks for
            // confirmation only if the event is a stop request; otherwise nothing happens.
            if (!ep.isDownloading()) {
                downloadMedia(downloadEvent.getEpisode());
                adapter.notifyItemChanged(series.indexOf(ep));
            } else if (ep.isDownloading() && downloadEvent.isStop()) {
                new AlertDialog.Builder(this)
                        .setTitle("Cancel Download")
                        .setMessage("Do you really want to cancel the download?")
                        .setIcon(R.drawable.ic_logo_red)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cancelDownload(ep);
                                Toast.makeText(SearchResultsActivity.this, "Cancelled download for " + ep.getName(), Toast.LENGTH_SHORT).show();
                                // The downloading flag is cleared here, after cancelDownload, so
                                // that the refreshed row no longer shows progress.
                                ep.setDownloading(false);
                                adapter.notifyItemChanged(series.indexOf(ep));
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        }
    }

    @Override
    protected void downloadMedia(Series episode) {
        super.downloadMedia(episode);
        // Refreshes just the row of the episode that started downloading, found by equals.
        int idx = series.indexOf(episode);
        adapter.notifyItemChanged(idx);
    }

    @Override
    protected void updateStatus(long dlid) {
        super.updateStatus(dlid);
        // The whole list is refreshed, because the download id alone does not show which row
        // changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(SearchEvent searchEvent) {
        // A topic search replaces the current list with items in that category that have status 1,
        // starting again from the first page.
        if (searchEvent.getTopic() != null) {
            series.clear();
            currentPage = 0;
            adapter.notifyDataSetChanged();
            AnalyticsLogger.getInstance(getApplication())
                    .logEvent("search",
                            "search.topic",
                            searchEvent.getTopic(),
                            currentUser != null ? currentUser.getName() : "Guest",
                            1);
            List<String> filters = new ArrayList<>();
            filters.add("cat:" + searchEvent.getTopic());
            filters.add("status:1");
            searchQuery = new Query();
            searchQuery.setFacetFilters(filters);
            index.searchASync(searchQuery, this);
        }
    }

    private void showCastDetails(Series series) {
        Intent intent = new Intent(this, CastDetailsActivity.class);
        intent.putExtra("cast", series);
        AnalyticsLogger.getInstance(getApplication())
                .logEvent("search",
                        "cast.view",
                        series.getName(),
                        currentUser != null ? currentUser.getName() : "Guest",
                        1,
                        series.getCatId());
        // The details screen can change the subscription. Its result is handled in
        // onActivityResult through the SHOW_CAST request code.
        startActivityForResult(intent, SHOW_CAST);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, so the panel shows the same episode after recreation.
        outState.putParcelable("current_playing", currentPlaying);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies the subscription state chosen on the details screen onto the matching result, if
        // that result is still in the list.
        if (requestCode == SHOW_CAST && resultCode == RESULT_OK) {
            if (data.hasExtra("cast")) {
                Series cast = data.getParcelableExtra("cast");
                int idx = series.indexOf(cast);
                if (idx > -1) {
                    series.get(idx).setSubscribed(cast.getSubscribed());
                    adapter.notifyItemChanged(idx);
                }
            }
        }
    }

    private void loadUser() {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        // The stored profile is JSON read with Gson. When it is absent currentUser becomes null,
        // and the analytics calls fall back to "Guest".
        String userRaw = settings.getString(Constants.PREFS_USER_PROFILE, null);
        if (userRaw != null) {
            Gson gson = new Gson();
            currentUser = gson.fromJson(userRaw, UserProfile.class);
        } else {
            currentUser = null;
        }
    }
}
