/*
 * Builds the main screen from the local database and keeps it in step with the server: at creation
 * and again in onConnected it calls syncCasts and loadFeed, and the stored results come back as
 * posted lists that refill the channel row and the episode feed. Row actions arrive as PlayEvent,
 * DownloadEvent, ShowEvent and Series posts; a play tap hands the visible episodes to
 * MediaPlaybackService as a playlist. The menu item for notifications shows the unread count.
 */
package in.alnoro.alnoro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.CastResults;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.events.DownloadEvent;
import in.alnoro.alnoro.events.LogoutEvent;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.ShowEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.CastService;
import in.alnoro.alnoro.services.MediaPlaybackService;
import in.alnoro.alnoro.tasks.UpdateCastsTask;
import in.alnoro.alnoro.ui.adapters.CastAdapter;
import in.alnoro.alnoro.ui.adapters.EpisodeAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The main screen: a greeting for the stored user, the channels in a row and the latest episodes.
 * Rows post their actions on EventBus; the menu opens search, saved, notifications and settings.
 */
public class FeedActivity extends BaseActivity {

    private static String TAG = "FeedActivity";
    private DatabaseHelper dbHelper;
    // Position 0 belongs to the adapter's greeting header, so episodes start at 1.
    private ArrayList<Series> series;
    private ArrayList<Series> casts;
    private EpisodeAdapter adapter;
    private CastAdapter castAdapter;
    private RecyclerView rvFeed;
    /**
     * The episode named by the last PlayEvent, playing or paused; used to clear the old row's
     * playing mark when a different episode starts.
     */
    private Series currentPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        // Uses the database opened in AlnoroApplication.onCreate, so the application must have
        // started first.
        dbHelper = AlnoroApplication.db;
        setSupportActionBar((Toolbar) findViewById(R.id.layToolbar));
        // Must run before the episode adapter is built, because currentUser goes into its
        // constructor.
        loadUser();

        // Starts from the stored channels, so the row has content before syncCasts brings fresh
        // ones.
        casts = new ArrayList<>(dbHelper.getAllCasts(false));
        RecyclerView rvCasts = (RecyclerView) findViewById(R.id.layCasts);
        rvCasts.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        castAdapter = new CastAdapter(this, casts);
        rvCasts.setAdapter(castAdapter);

        series = new ArrayList<>();
        // Its null id means indexOf for any id-less Series returns 0, which the checks in
        // onEvent(PlayEvent) treat as not found.
        series.add(new Series());
        rvFeed = (RecyclerView) findViewById(R.id.layFeed);
        rvFeed.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EpisodeAdapter(this, series, true, currentUser);
        rvFeed.setAdapter(adapter);

        // Both calls are repeated in onConnected, so a screen opened offline fills in once the
        // connection returns.
        syncCasts();
        loadFeed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu on every return, so the unread count is recounted after messages are
        // read on another screen.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onConnected() {
        syncCasts();
        loadFeed();
    }

    /**
     * The latest episodes from the server, stored through UpdateCastsTask, whose posted list
     * fills the feed.
     */
    private void loadFeed() {
        // A new Retrofit is built on each call, so a change to NetworkUtils.NEW_API_URL applies to
        // the next fetch.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        CastService service = retrofit.create(CastService.class);
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        // Without a stored token the literal default string is sent as the token.
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        service.getFeed(token).enqueue(new Callback<CastResults>() {
            @Override
            public void onResponse(Call<CastResults> call, Response<CastResults> response) {
                // Only a 2xx reply is stored; an error status is dropped silently, and a network
                // failure is only logged.
                if (response.isSuccess()) {
                    // The feed is not touched here: UpdateCastsTask stores the episodes and its
                    // posted list reaches onEvent(List<Series>).
                    new UpdateCastsTask(dbHelper).execute(response.body().getEpisodes());
                }
            }

            @Override
            public void onFailure(Call<CastResults> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }

    private void loadUser() {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        String userRaw = settings.getString(Constants.PREFS_USER_PROFILE, null);
        // A missing profile leaves currentUser null, which the episode adapter and
        // getUnreadMessageCount receive as is.
        currentUser = (userRaw != null) ? new Gson().fromJson(userRaw, UserProfile.class) : null;
    }

    /**
     * Both the channel sync and the feed post their stored list; the type of its items tells
     * them apart.
     */
    public void onEvent(List<Series> stored) {
        // An empty list is treated as a channel list, so the feed keeps its rows. Example: a
        // posted list of three episodes, each of type 1, replaces every row after the header and
        // leaves the header at index 0.
        if (stored.isEmpty() || stored.get(0).getType() == Series.CAST_SERIES) {
            casts.clear();
            // The channel row is re-read from the database instead of copied from the post, so it
            // also shows channels the post did not contain.
            casts.addAll(dbHelper.getAllCasts(false));
            castAdapter.notifyDataSetChanged();
        } else {
            // Clears everything after the header in place; the adapter was given this same list
            // object, so a notify is enough.
            series.subList(1, series.size()).clear();
            series.addAll(stored);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A row's play button has already flipped the episode's playing flag: playing sends PLAY,
     * otherwise PAUSE. Events that do not trigger playback only mark the row.
     */
    public void onEvent(PlayEvent event) {
        Series episode = event.getEpisode();
        // Only a different episode needs its old row cleared, and equality is by id, so a
        // parcelled copy of the current episode counts as the same. Example: if B is tapped while
        // A sits at index 3, A's row gets playing set to false.
        int oldIdx = (currentPlaying != null && !currentPlaying.equals(episode)) ? series.indexOf(currentPlaying) : -1;
        // Requiring > 0 skips both not found (-1) and the header at 0.
        if (oldIdx > 0) {
            series.get(oldIdx).setPlaying(false);
        }
        int idx = series.indexOf(episode);
        if (idx > 0) {
            series.get(idx).setPlaying(episode.isPlaying());
        }
        currentPlaying = episode;
        if (event.isTriggerPlayEvent()) {
            // The playlist is the feed without its header, so the track index is counted from the
            // first real episode: the episode in row 3 becomes track 2.
            List<Series> playlist = new ArrayList<>(series.subList(1, series.size()));
            // With no bound service the playlist update is skipped; the intent below still names
            // the episode and its track.
            if (mService != null) {
                mService.updatePlaylist(playlist);
            }
            Intent intent = new Intent(this, MediaPlaybackService.class);
            intent.putExtra("cast", episode);
            intent.putExtra("track", playlist.indexOf(episode));
            intent.putExtra("position", episode.getPlayProgress());
            intent.setAction(episode.isPlaying() ? MediaPlaybackService.ACTION_PLAY : MediaPlaybackService.ACTION_PAUSE);
            startService(intent);
        }
        adapter.notifyDataSetChanged();
    }

    public void onEvent(final DownloadEvent downloadEvent) {
        final Series ep = downloadEvent.getEpisode();
        // An episode not yet downloading starts a download on any event; a stop request on a
        // running download asks first, and any other event on a running download only redraws the
        // rows.
        if (!ep.isDownloading()) {
            downloadMedia(ep);
        } else if (downloadEvent.isStop()) {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel Download")
                    .setMessage("Do you really want to cancel the download?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelDownload(ep);
                            // Resetting the flag lets the next DownloadEvent for this episode
                            // start a fresh download.
                            ep.setDownloading(false);
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
        // Runs before the dialog is answered, so it only redraws the rows as they are now.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void updateStatus(long dlid) {
        // Redraws after the base class has handled the status of download dlid.
        super.updateStatus(dlid);
        adapter.notifyDataSetChanged();
    }

    /**
     * An un-bookmarked episode is posted as itself.
     */
    public void onEvent(Series removed) {
        // Nothing is removed from the feed; its rows are only redrawn.
        adapter.notifyDataSetChanged();
    }

    public void onEvent(ShowEvent showEvent) {
        Series cast = (Series) showEvent.getItem();
        // A null item is ignored; otherwise the channel goes whole, through Parcelable, as the
        // "cast" extra.
        if (cast != null) {
            Intent intent = new Intent(this, CastDetailsActivity.class);
            intent.putExtra("cast", cast);
            startActivity(intent);
        }
    }

    public void onEvent(LogoutEvent logoutEvent) {
        currentUser = null;
        // A new adapter built with a null user replaces the old one over the same list, so the
        // header redraws without the signed-out user.
        adapter = new EpisodeAdapter(this, series, true, null);
        rvFeed.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feed, menu);
        // currentUser may be null here when no profile is stored or after logout.
        int unread = dbHelper.getUnreadMessageCount(currentUser);
        if (unread > 0) {
            MenuItem notifications = menu.findItem(R.id.action_notifications);
            // Example: with 3 unread the item's title gets " (3)" appended.
            notifications.setTitle(notifications.getTitle() + " (" + unread + ")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_search:
                intent = new Intent(this, SearchResultsActivity.class);
                break;
            case R.id.action_saved:
                intent = new Intent(this, SavedOfflineActivity.class);
                // Opens the saved screen with its "playlist" extra set to true.
                intent.putExtra("playlist", true);
                break;
            case R.id.action_notifications:
                intent = new Intent(this, NotificationsActivity.class);
                break;
            case R.id.action_settings:
                intent = new Intent(this, MyPreferencesActivity.class);
                break;
            default:
                // Items not handled here go to the base class, and no activity is started.
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
