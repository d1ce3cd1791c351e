/*
 * Exercises the channel detail screen and the now-playing panel shared by three player screens,
 * against the catalogue on the test server and episodes written directly into
 * AlnoroApplication.db. Playback is never real: taps are checked as intents sent to
 * MediaPlaybackService, popped one at a time from the shadow application by sent(). Service state
 * is fed back by posting PlayStartEvent, ProgressEvent and PlayEvent on the default EventBus. The
 * @Before hook clears the static MediaPlaybackService.currentPlaying so a value left by one test
 * cannot reach the next test's panel. channel() builds channel 101 fresh each time, while
 * storeEpisode saves an episode under it.
 */
package in.alnoro.alnoro.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.PlayStartEvent;
import in.alnoro.alnoro.events.ProgressEvent;
import in.alnoro.alnoro.services.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelTest extends AppTest {

    @Before
    public void noPlayback() {
        MediaPlaybackService.currentPlaying = null;
    }

    /** Channel 101 of the catalogue as the server sends it. */
    private Series channel() {
        // Gson's lenient parsing accepts the unquoted keys and single quotes; the cover URL is
        // built from server.url() so the cover is fetched from the test server.
        return new Gson().fromJson("{id:'101',name:'Morning Bulletin',desc:'Headlines',type:0,status:1,"
                + "followers:1240,episode_count:2,cover:'" + server.url() + "/api/v1/image/cover-101.png'}", Series.class);
    }

    private static Series storeEpisode(String id, String name) {
        // Episode JSON differs from the channel's by type 1 and a pid naming channel 101, and the
        // episode is written through createCast before being returned.
        Series ep = new Gson().fromJson("{id:'" + id + "',name:'" + name + "',type:1,pid:'101',status:1}", Series.class);
        AlnoroApplication.db.createCast(ep);
        return ep;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The title in the panel (result rows may hold a view of the same id). */
    private static String panelTitle(Activity a) {
        return ((TextView) a.findViewById(R.id.layCollapsedPlay).findViewById(R.id.txtCastTitle)).getText().toString();
    }

    /** The row's view once the list is laid out. */
    private static View row(Activity a, int list, int position, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Laying the list out over a 480 by 4000 box attaches the view holders; without layout
        // findViewHolderForAdapterPosition finds none and this throws.
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void waitForRows(Activity a, final int list, final int count) throws Exception {
        final RecyclerView rv = (RecyclerView) a.findViewById(list);
        // Waits for exactly count items, not at least count.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == count;
            }
        });
    }

    private static void drag(SeekBar bar, int action, float along) {
        long t = SystemClock.uptimeMillis();
        // Sends one touch at the given fraction of the bar's width, vertically centred; along 0.5
        // is the middle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() * along, bar.getHeight() / 2f, 0));
    }

    private Intent sent() {
        // Pops the next service intent the app started, or returns null when none remain.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void showsTheChannelStoredEpisodesFirstThenMergesTheServersAndReturnsItOnBack() throws Exception {
        // Stored before the activity starts, so it is read from the database before any sync.
        storeEpisode("1011", "Snow closes the high passes");
        CastDetailsActivity details = Robolectric.buildActivity(CastDetailsActivity.class,
                new Intent(app, CastDetailsActivity.class).putExtra("cast", channel())).setup().get();
        assertEquals("Morning Bulletin", text(details, R.id.txtName));
        assertEquals("Headlines", text(details, R.id.txtDesc));
        assertEquals("1240 following", text(details, R.id.txtNumFollowers));

        // the stored one is shown, so the server's new one goes on top
        waitForRows(details, R.id.lstEpisodes, 2);
        assertEquals("2 Episodes", text(details, R.id.txtCountEpisodes));
        assertEquals("A new school for the upper valley", ((TextView) row(details, R.id.lstEpisodes, 0, R.id.txtTitle)).getText());
        assertEquals("Snow closes the high passes", ((TextView) row(details, R.id.lstEpisodes, 1, R.id.txtTitle)).getText());
        // the sync's request carries the user's token, and stays out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("token="));

        // Back must return RESULT_OK with the channel, id 101, as the cast extra.
        details.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals("101", ((Series) shadowOf(details).getResultIntent().getParcelableExtra("cast")).getId());
    }

    @Test
    public void aViewLinkOpensTheStoredChannelWhoseFollowIsSavedOrAsksToLogIn() throws Exception {
        Series stored = channel();
        AlnoroApplication.db.createCast(stored);
        // The link's last segment names the channel; only stored channels can be shown, which is
        // why 101 is saved first.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.service.example/api/channel/101"));
        // a link to a channel that is not stored has nothing to show
        assertTrue(Robolectric.buildActivity(CastDetailsActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://share.service.example/api/channel/999"))).setup().get().isFinishing());
        CastDetailsActivity guest = Robolectric.buildActivity(CastDetailsActivity.class, link).setup().get();
        assertEquals("Morning Bulletin", text(guest, R.id.txtName));
        // Without a stored profile, Follow opens the login screen and its label stays Follow.
        guest.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Follow", text(guest, R.id.btnSubscribe));

        // With a profile, each tap toggles the follow: the label, the count (1240 to 1241 and
        // back) and the stored subscribed flag move together.
        storeProfile("Tenzin", "+15550100");
        CastDetailsActivity user = Robolectric.buildActivity(CastDetailsActivity.class, link).setup().get();
        user.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("Following", text(user, R.id.btnSubscribe));
        assertEquals("1241 following", text(user, R.id.txtNumFollowers));
        assertEquals(Series.SUBSCRIBED, AlnoroApplication.db.getCast("101").getSubscribed());
        user.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("Follow", text(user, R.id.btnSubscribe));
        assertEquals("1240 following", text(user, R.id.txtNumFollowers));
        assertEquals(0, AlnoroApplication.db.getCast("101").getSubscribed());
    }

    @Test
    public void thePanelPlaysPausesSkipsSeeksAndFollowsProgressWithRelatedEpisodes() throws Exception {
        CastDetailsActivity details = Robolectric.buildActivity(CastDetailsActivity.class,
                new Intent(app, CastDetailsActivity.class).putExtra("cast", channel())).setup().get();
        waitForRows(details, R.id.lstEpisodes, 2);
        // Clears services started during setup so sent() returns only what the tap causes.
        shadowOf(app).clearStartedServices();
        // Row 1 holds episode 1012; play must send its id with track 1 and position 0, put its
        // title in the panel, and show the loading spinner.
        row(details, R.id.lstEpisodes, 1, R.id.btnPlay).performClick();
        Intent play = sent();
        assertEquals(MediaPlaybackService.ACTION_PLAY, play.getAction());
        assertEquals("1012", ((Series) play.getParcelableExtra("cast")).getId());
        assertEquals(1, play.getIntExtra("track", -1));
        assertEquals(0, play.getIntExtra("position", -1));
        assertEquals("A new school for the upper valley", panelTitle(details));
        assertEquals(View.VISIBLE, details.findViewById(R.id.streamLoadProgress).getVisibility());
        // the related strip: the other enabled news episodes
        waitForRows(details, R.id.layRelated, 3);

        // PlayStartEvent hides the spinner and reveals the track button.
        EventBus.getDefault().post(new PlayStartEvent());
        assertEquals(View.GONE, details.findViewById(R.id.streamLoadProgress).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnTrack).getVisibility());

        // ProgressEvent(300000, 125000): 125000 ms heard shows as 2:05, and 300000 − 125000 =
        // 175000 ms left shows as -2:55; the bar's progress is in milliseconds.
        EventBus.getDefault().post(new ProgressEvent(300000, 125000));
        assertEquals("2:05", text(details, R.id.txtDurationHeard));
        assertEquals("-2:55", text(details, R.id.txtDurationRemaining));
        SeekBar bar = (SeekBar) details.findViewById(R.id.volSeekBar);
        assertEquals(125000, bar.getProgress());
        // a drag seeks; playback leaves the bar to the finger until it lifts, then moves it on
        drag(bar, MotionEvent.ACTION_DOWN, 0.2f);
        drag(bar, MotionEvent.ACTION_MOVE, 0.5f);
        // The drag may send several intents; the loop keeps the last, which must be a forward seek
        // to the bar's current progress.
        Intent seek = null;
        for (Intent next; (next = sent()) != null; ) seek = next;
        assertEquals(MediaPlaybackService.ACTION_FORWARD, seek.getAction());
        int left = bar.getProgress();
        assertEquals(left, seek.getIntExtra("position", -1));
        // A progress event while the finger is down must leave the bar alone; after ACTION_UP, one
        // at left + 1000 moves it.
        EventBus.getDefault().post(new ProgressEvent(300000, 125000));
        assertEquals(left, bar.getProgress());
        drag(bar, MotionEvent.ACTION_UP, 0.5f);
        EventBus.getDefault().post(new ProgressEvent(300000, left + 1000));
        assertEquals(left + 1000, bar.getProgress());

        // Play/pause sends PAUSE for the playing episode, the track button sends PLAY, and back
        // and forward send BACK and NEXT.
        details.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(MediaPlaybackService.ACTION_PAUSE, sent().getAction());
        details.findViewById(R.id.btnTrack).performClick();
        assertEquals(MediaPlaybackService.ACTION_PLAY, sent().getAction());
        details.findViewById(R.id.btnBack).performClick();
        assertEquals(MediaPlaybackService.ACTION_BACK, sent().getAction());
        details.findViewById(R.id.btnFwd).performClick();
        assertEquals(MediaPlaybackService.ACTION_NEXT, sent().getAction());
    }

    @Test
    public void theEpisodeInThePanelSurvivesRecreationOnEachPlayerScreen() throws Exception {
        // Each screen is built with channel 101 as the cast extra, and the episode posted to its
        // panel must still show after recreate.
        Class<?>[] screens = {CastDetailsActivity.class, SavedOfflineActivity.class, SearchResultsActivity.class};
        for (Class<?> screen : screens) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class),
                    new Intent(app, screen).putExtra("cast", channel())).setup();
            PlayEvent shown = new PlayEvent(storeEpisode("1011", "Snow closes the high passes"));
            // With the trigger flag false, the posted event only fills the panel; storeEpisode
            // runs on every pass, saving episode 1011 again.
            shown.setTriggerPlayEvent(false);
            EventBus.getDefault().post(shown);
            controller.recreate();
            assertEquals(screen.getSimpleName(), "Snow closes the high passes", panelTitle(controller.get()));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void shareOpensTheChooserWithTheEpisodeLink() throws Exception {
        CastDetailsActivity details = Robolectric.buildActivity(CastDetailsActivity.class,
                new Intent(app, CastDetailsActivity.class).putExtra("cast", channel())).setup().get();
        waitForRows(details, R.id.lstEpisodes, 2);
        // Share on row 0, episode 1011, wraps a text intent in a chooser, whose text is the title,
        // a newline, then the episode's link.
        row(details, R.id.lstEpisodes, 0, R.id.btnShare).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Snow closes the high passes\nhttp://share.service.example/api/episode/1011/render",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
