/*
 * Drives MediaPlaybackService through whole playback scenarios. Episodes are bookmarked in the
 * database and given fake media durations on ShadowMediaPlayer, and a row in the saved playlist
 * screen is tapped to play. The test then stands in for the system by handing every
 * started-service intent to onStartCommand and running the main looper. Commands arrive directly
 * through send, through notification actions, or through broadcasts and media-button intents.
 * Checks read the player's source and playing state, the notification and stored progress, while
 * EventBus handlers count progress events and keep the last echoed episode.
 */
package in.alnoro.alnoro.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.google.gson.Gson;

import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.ProgressEvent;
import in.alnoro.alnoro.events.ShowEpisodeEvent;
import in.alnoro.alnoro.ui.SavedOfflineActivity;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static in.alnoro.alnoro.AlnoroApplication.db;
import static in.alnoro.alnoro.services.MediaPlaybackService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends AppTest {
    private MediaPlayer player; // the newest
    private int progressEvents;
    private Series echoed;

    @Before
    public void device() {
        // The current episode is static and outlives a test, so it is cleared before each one.
        MediaPlaybackService.currentPlaying = null;
        // Every MediaPlayer created replaces player, so assertions always look at the one made
        // last.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // JUnit runs AppTest's setup first, so this registers on the bus that was just reset for
        // this test.
        EventBus.getDefault().register(this);
    }

    public void onEvent(ProgressEvent event) {
        progressEvents++;
    }

    public void onEvent(ShowEpisodeEvent event) {
        echoed = event.getEpisode();
    }

    /** A bookmarked episode as the server sends it; the device is told how long its media is. */
    private void bookmark(String id, int durationMs) throws Exception {
        // media is a server-relative path, while assertSource expects the full serve(id) URL on
        // the player.
        db.updateSubscription(new Gson().fromJson("{id:'" + id + "', name:'Episode " + id + "', type:1, subscribed:1, media:'/api/v1/episode/"
                + id + "/serve', cover:'" + server.url() + "/api/v1/image/cover-101.png'}", Series.class));
        // The pause gives each bookmark a distinct time. The later bookmark is row 0, as
        // tapPlay(0) playing 1012 shows.
        Thread.sleep(5);
        media(serve(id), durationMs);
    }

    private static void media(String uri, int durationMs) {
        // Registers the duration for that exact source, with a preparation delay of 0 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private String serve(String id) {
        return server.url() + "/api/v1/episode/" + id + "/serve";
    }

    private void send(String action, int position) {
        // Calls onStartCommand directly instead of going through startService, so the command runs
        // at once. The position extra is what ACTION_FORWARD reads.
        service.onStartCommand(new Intent(action).putExtra("position", position), 0, 1);
    }

    /** The host's part: what the app started the service with reaches onStartCommand. */
    private void deliver() {
        shadowOf(getMainLooper()).idle();
        // Repeats until no started service is left, idling after each one because handling a
        // command can start another.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void play(long ms) {
        // Moves the looper's fake clock on by ms so playback and posted progress updates advance,
        // then delivers any service starts queued meanwhile.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    private void assertSource(String uri) {
        assertEquals(DataSource.toDataSource(uri), shadowOf(player).getDataSource());
    }

    /** The saved playlist's row tapped to play; the service takes the PLAY. */
    private void tapPlay(int position) {
        RecyclerView rows = (RecyclerView) Robolectric.buildActivity(SavedOfflineActivity.class, new Intent(app,
                SavedOfflineActivity.class).putExtra("playlist", true)).setup().get().findViewById(R.id.layFeed);
        shadowOf(getMainLooper()).idle();
        // The list is laid out by hand so that the view holder for the tapped row exists.
        rows.layout(0, 0, 480, 4000);
        shadowOf(app).clearStartedServices(); // the screen's bindService
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btnPlay).performClick();
        shadowOf(getMainLooper()).idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private Notification notification() {
        // Looks up the service's notification by its id; null means none is showing.
        return shadowOf((NotificationManager) app.getSystemService(NOTIFICATION_SERVICE)).getNotification(548853);
    }

    @Test
    public void streamsPausesResumesEchoesSeeksSavesProgressStopsAndEndsWithTheService() throws Exception {
        bookmark("1011", 60000);
        tapPlay(0);
        assertSource(serve("1011"));
        send(ACTION_PAUSE, 0); // while preparing: done once prepared
        deliver();
        assertFalse(player.isPlaying());

        send(ACTION_RESUME, 0);
        assertTrue(player.isPlaying());
        send(ACTION_ECHO, 0);
        assertEquals("1011", echoed.getId());
        progressEvents = 0;
        play(1500);
        // If every command had started its own progress loop, 1.5 s of fake time would push the
        // count past this bound.
        assertTrue(progressEvents <= 15); // one progress loop for all the commands
        send(ACTION_FORWARD, 30000);
        deliver();

        send(ACTION_PAUSE, 0);
        assertFalse(player.isPlaying());
        // The stored progress is exactly 30000, not 1500 + 30000, so ACTION_FORWARD moves to the
        // position given rather than by it.
        assertEquals(30000, db.getCast("1011").getPlayProgress());
        send(ACTION_STOP, 0);
        assertNull(MediaPlaybackService.currentPlaying);
        service.onDestroy();
        // Runs well past any progress interval, so a loop still alive would have rescheduled
        // itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime()); // no progress loop left
    }

    @Test
    public void playWaitsForAudioFocusAndPausesWhenAnotherAppTakesIt() throws Exception {
        // an episode without a cover: its picture fails to load with no exception
        db.updateSubscription(new Gson().fromJson("{id:'1013', name:'Episode 1013', type:1, subscribed:1, media:'/api/v1/episode/1013/serve'}", Series.class));
        media(serve("1013"), 60000);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(AUDIO_SERVICE));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED); // during a call
        tapPlay(0);
        // With focus refused, playback does not start and no notification is posted.
        assertNull(notification());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        tapPlay(0);
        deliver();
        // The middle action's title reads pause while playing and play once paused.
        assertEquals("pause playing", state());
        // Fires a permanent loss on the listener the service passed with its own focus request.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("play paused", state());
    }

    @Test
    public void nextBackAndCompletionWithADownloadedFileFirst() throws Exception {
        bookmark("1011", 2000);
        bookmark("1012", 3000);
        // A file named by the episode id under Downloads/alnoro. Its media info is registered
        // under the file path, since the player is expected to use that path instead of the
        // stream.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alnoro/1011");
        file.getParentFile().mkdirs();
        file.createNewFile();
        media(file.getPath(), 2000);
        tapPlay(0); // the newest bookmark, 1012
        deliver();
        // Next from 1012 goes to 1011, the second row, which has the local file.
        send(ACTION_NEXT, 0);
        assertSource(file.getPath());
        send(ACTION_BACK, 0);
        assertSource(serve("1012"));

        // 3100 ms runs past 1012's 3000 ms duration, so completion marks it listened and moves on
        // to 1011.
        play(3100);
        assertEquals(1, db.getCast("1012").getListened());
        assertSource(file.getPath());
        play(2100); // the last one: nothing follows
        assertEquals(1, db.getCast("1011").getListened());
        assertNull(notification()); // stopped
    }

    /** The notification's middle button, and the player. */
    private String state() {
        // actions[1] is the play/pause toggle; pairing its title with the player state shows
        // whether they agree.
        return notification().actions[1].title + (player.isPlaying() ? " playing" : " paused");
    }

    /** A broadcast sent, or notification button i tapped; then the state. */
    private String after(Object sent) throws Exception {
        if (sent instanceof Intent) {
            app.sendBroadcast((Intent) sent);
        } else {
            // An int picks a notification action and fires its PendingIntent, as a tap on that
            // button would.
            notification().actions[(Integer) sent].actionIntent.send();
        }
        deliver();
        return state();
    }

    private static Intent button(int code) {
        // Only a key-down event is sent for the button.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void notificationAndMediaButtonsDriveThePlayer() throws Exception {
        bookmark("1011", 60000);
        bookmark("1012", 60000);
        // Row 1 is the older bookmark, 1011.
        tapPlay(1);
        deliver();
        // The cover loads in the background from the server, so the test polls until the large
        // icon is set.
        waitFor(() -> notification().getLargeIcon() != null); // the cover, once loaded
        assertEquals("Episode 1011 pause playing", notification().extras.getString(Notification.EXTRA_TEXT) + " " + state());
        assertEquals("play paused", after(1));
        assertEquals("pause playing", after(1));
        // RemoteControlReceiver: the notification view's broadcasts and the media buttons
        assertEquals("play paused", after(new Intent("in.alnoro.ACTION_PAUSE")));
        assertEquals("pause playing", after(new Intent("in.alnoro.ACTION_RESUME")));
        assertEquals("play paused", after(button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        after(2); // next, round to the first
        assertSource(serve("1012"));
    }
}
