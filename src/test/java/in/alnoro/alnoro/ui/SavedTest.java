/*
 * Tests the saved-episodes screen under Robolectric against the test API server: bookmarks are
 * written to the database, a screen is built with the playlist extra, and rows of its RecyclerView
 * are laid out and clicked. It covers order and the empty view, removal with an undoable snackbar
 * that deletes the downloaded file only after its timeout, shared links handed to the playback
 * service, and downloads through the shadowed DownloadManager. The main looper is advanced by hand
 * with idle(), so delayed work runs only when a test asks for it.
 */
package in.alnoro.alnoro.ui;

import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.services.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static in.alnoro.alnoro.AlnoroApplication.db;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SavedTest extends AppTest {
    private static final String SNOW = "Snow closes the high passes";
    /**
     * A field rather than a local, because followLink assigns it inside a lambda, which may only
     * capture effectively final locals.
     */
    private Intent sent;

    @Before
    public void noPlayback() {
        // currentPlaying is static and outlives a test, so it is cleared first and no episode
        // starts out as playing.
        MediaPlaybackService.currentPlaying = null;
    }

    private void bookmark(String id, String name) throws Exception {
        Series e = new Series();
        e.setId(id);
        e.setName(name);
        e.setType(Series.CAST_EPISODE);
        e.setMedia("/api/v1/episode/" + id + "/serve");
        e.setSubscribed(Series.SUBSCRIBED);
        db.updateSubscription(e);
        // Keeps successive bookmarks apart in time; the first test expects the one bookmarked
        // later at the top.
        Thread.sleep(5);
    }

    private static File downloaded(String id) throws Exception {
        // The path a download request targets, as the download test asserts with its
        // /Download/alnoro/1011 ending.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alnoro/" + id);
        // createNewFile throws IOException when the folder is absent, so the folder is made first.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private SavedOfflineActivity open(Intent intent) {
        SavedOfflineActivity saved = Robolectric.buildActivity(SavedOfflineActivity.class,
                intent.setClass(app, SavedOfflineActivity.class).putExtra("playlist", true)).setup().get();
        // Runs work the activity posted, so the list is filled before rows are read.
        idle(0);
        return saved;
    }

    private static View row(SavedOfflineActivity saved, int position, int id) {
        RecyclerView rows = (RecyclerView) saved.findViewById(R.id.layFeed);
        // Without a layout, findViewHolderForAdapterPosition gives null and the call below would
        // throw.
        rows.layout(0, 0, 480, 4000);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void idle(long ms) {
        // Advances the paused looper's clock by ms and runs what falls due; idle(5000) lets the
        // snackbar's timeout pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void newestBookmarkFirstEmptyViewAndChannelSync() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(AlnoroApplication.PREFS, 0);
        prefs.edit().putLong(Constants.EPISODE_SYNC_TS, 1457100000L).commit();
        SavedOfflineActivity empty = open(new Intent());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_playlist).getVisibility());
        // The empty view's button leaves the screen.
        empty.findViewById(R.id.btnGotoFeed).performClick();
        assertTrue(empty.isFinishing());
        // synced: only what changed since the stored time; the new time stored
        waitFor(() -> db.getCast("104") != null);
        assertNull(db.getCast("103"));
        // Compared in seconds, with up to 60 s of slack for the time the sync took.
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong(Constants.EPISODE_SYNC_TS, 0), 60);

        bookmark("1011", SNOW);
        bookmark("1031", "The six-stringed lute");
        // 1031 was bookmarked last, so it is row 0.
        SavedOfflineActivity saved = open(new Intent());
        assertEquals("The six-stringed lute", text(row(saved, 0, R.id.txtTitle)));
        assertEquals(SNOW, text(row(saved, 1, R.id.txtTitle)));
    }

    @Test
    public void removeOffersUndoFileGoesOnTimeout() throws Exception {
        bookmark("1011", SNOW);
        File file = downloaded("1011");
        SavedOfflineActivity saved = open(new Intent());
        row(saved, 0, R.id.btnListenLater).performClick();
        idle(0);
        assertEquals("Removed " + SNOW + " from your playlist",
                text(saved.findViewById(android.support.design.R.id.snackbar_text)));

        // Undo, then 5 s on the clock: the row returns, the episode is still subscribed (1) and
        // the file survives the timeout.
        saved.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle(5000);
        assertEquals(SNOW, text(row(saved, 0, R.id.txtTitle)));
        assertEquals(1, db.getCast("1011").getSubscribed());
        assertTrue(file.exists());

        // Without undo, the file is deleted once the 5 s pass.
        row(saved, 0, R.id.btnListenLater).performClick();
        idle(5000);
        assertFalse(file.exists());
    }

    /** The command sent to the playback service for a shared link. */
    private String followLink(String id) throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(NetworkUtils.SHARE_URL + "/api/episode/" + id + "/render")));
        // Each poll takes the next started service off Robolectric's list, so services started
        // without an action are passed over until one with an action appears.
        waitFor(() -> (sent = shadowOf(app).getNextStartedService()) != null && sent.getAction() != null);
        return sent.getAction() + " " + ((Series) sent.getParcelableExtra("cast")).getName();
    }

    @Test
    public void linkPlaysStoredElseFetchedEpisode() throws Exception {
        bookmark("1011", "Stored");
        // 1011 is in the database under the name Stored, so its local record is played; 1042 is
        // not stored, and its name comes from the server.
        assertEquals(MediaPlaybackService.ACTION_PLAY + " Stored", followLink("1011"));
        assertEquals(MediaPlaybackService.ACTION_PLAY + " Fixing a phone with a sewing needle", followLink("1042"));
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void downloadCancelQueueAndCompletion() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        bookmark("1011", SNOW);
        SavedOfflineActivity saved = open(new Intent());
        row(saved, 0, R.id.btnPlay).performClick(); // into the player panel
        View download = saved.findViewById(R.id.btnDownloadEpisode);
        download.performClick();
        // The first enqueued request, download id 0.
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(server.url() + "/api/v1/episode/1011/serve", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/alnoro/1011"));
        // On Wi-Fi the request is limited to Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        RecyclerView rows = (RecyclerView) saved.findViewById(R.id.layFeed);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(0);
        rows.getAdapter().onBindViewHolder(holder, 0); // the row as it downloads, then refreshed
        // The first bind, made while downloading, leaves a ValueAnimator as the button's
        // R.id.action_add_member tag; the second bind must stop it.
        ValueAnimator pulse = (ValueAnimator) holder.itemView.findViewById(R.id.btnListenLater).getTag(R.id.action_add_member);
        rows.getAdapter().onBindViewHolder(holder, 0);
        assertFalse(pulse.isRunning());

        File file = downloaded("1011");
        row(saved, 0, R.id.btnListenLater).performClick(); // while downloading: cancel, once confirmed
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming the cancel removes the request, deletes the file and unsubscribes the episode
        // (0).
        assertEquals(0, downloads().getRequestCount());
        assertFalse(file.exists());
        assertEquals(0, db.getCast("1011").getSubscribed());

        network(ConnectivityManager.TYPE_MOBILE); // it waits queued: a second tap adds none
        download.performClick();
        download.performClick();
        assertEquals(1, downloads().getRequestCount());
        // The new request has download id 1; marking it successful and broadcasting its id
        // completes the download as DownloadManager would.
        shadowOf(downloads().getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra("extra_download_id", 1L));
        idle(0);
        row(saved, 0, R.id.btnPlay).performClick(); // pause: the panel shows it again
        // A downloaded episode hides the download button.
        assertEquals(View.GONE, download.getVisibility());
    }
}
