/*
 * Checks the feed screen: the greeting row, the channel strip and latest-episode list filled from
 * the test server, the play button's service intents, the toolbar menu, and rebinding of a channel
 * card. openFeed waits until the strip holds 4 channels and the feed list 10 rows, then lays both
 * out so row() can find view holders. A test that expects a different count waits on its own. As
 * in the channel tests, currentPlaying is cleared before each test, and playback is read from the
 * services the shadow application started.
 */
package in.alnoro.alnoro.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Message;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.services.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {

    @Before
    public void noPlayback() {
        MediaPlaybackService.currentPlaying = null;
    }

    /** The feed once the channel sync and the feed call have landed. */
    private FeedActivity openFeed() throws Exception {
        final FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        final RecyclerView casts = (RecyclerView) feed.findViewById(R.id.layCasts);
        final RecyclerView rows = (RecyclerView) feed.findViewById(R.id.layFeed);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return casts.getAdapter().getItemCount() == 4 && rows.getAdapter().getItemCount() == 10;
            }
        });
        // The strip is measured and laid out 2000 wide so its cards attach, and the feed list gets
        // 480 by 4000; without layout the holders row() looks up would be null.
        casts.measure(0, 0);
        casts.layout(0, 0, 2000, 400);
        rows.layout(0, 0, 480, 4000);
        return feed;
    }

    private static View row(FeedActivity feed, int list, int position) {
        // Only positions that are laid out have a holder, so other positions make this throw.
        return ((RecyclerView) feed.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void greetsTheUserShowsChannelsAndLatestEpisodesAndOpensAChannel() throws Exception {
        // With a stored profile, row 0 greets by name; without one it reads Hello There, as the
        // next test shows.
        storeProfile("Tenzin", "+15550100");
        FeedActivity feed = openFeed();
        assertEquals("Hello Tenzin", text(row(feed, R.id.layFeed, 0), R.id.txtWelcomeTitle));
        assertEquals("Radio over the mountains", text(row(feed, R.id.layFeed, 1), R.id.txtTitle));
        assertEquals("Circuit Talk", text(row(feed, R.id.layFeed, 1), R.id.txtChannel));
        assertEquals("Morning Bulletin", text(row(feed, R.id.layCasts, 0), R.id.txtTitle));

        // Clicking channel card 0 must open CastDetailsActivity with channel 101 as the cast
        // extra.
        row(feed, R.id.layCasts, 0).performClick();
        Intent next = waitForNext(feed);
        assertEquals(CastDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", ((Series) next.getParcelableExtra("cast")).getId());
    }

    @Test
    public void playOnARowSendsPlayThenPause() throws Exception {
        FeedActivity feed = openFeed();
        assertEquals("Hello There", text(row(feed, R.id.layFeed, 0), R.id.txtWelcomeTitle));
        View play = row(feed, R.id.layFeed, 2).findViewById(R.id.btnPlay);
        // Clears services started while the feed loaded, so the next intent read is the click's.
        shadowOf(app).clearStartedServices();
        // Row 2 holds episode 1042; the first click sends PLAY with track 1 and position 0, and a
        // second click on the same button sends PAUSE.
        play.performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.ACTION_PLAY, sent.getAction());
        assertEquals("1042", ((Series) sent.getParcelableExtra("cast")).getId());
        assertEquals(1, sent.getIntExtra("track", -1));
        assertEquals(0, sent.getIntExtra("position", -1));

        play.performClick();
        assertEquals(MediaPlaybackService.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void eachMenuItemOpensItsScreenWithTheUnreadCount() throws Exception {
        // One incoming message, with an empty sender profile, is stored before the feed opens, so
        // the notifications item reads Notifications (1).
        Message unread = new Message();
        unread.setFrom(new UserProfile());
        AlnoroApplication.db.addIncomingMessage(unread, "{}", false);
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) feed.findViewById(R.id.layToolbar);
        assertEquals("Notifications (1)", toolbar.getMenu().findItem(R.id.action_notifications).getTitle().toString());
        int[] items = {R.id.action_search, R.id.action_saved, R.id.action_notifications, R.id.action_settings};
        Class<?>[] screens = {SearchResultsActivity.class, SavedOfflineActivity.class,
                NotificationsActivity.class, MyPreferencesActivity.class};
        // items and screens are parallel arrays, and only the saved item at index 1 must pass
        // playlist true.
        for (int i = 0; i < items.length; i++) {
            assertTrue(toolbar.getMenu().performIdentifierAction(items[i], 0));
            Intent next = shadowOf(feed).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(i == 1, next.getBooleanExtra("playlist", false));
        }
    }

    @Test
    public void aChannelCardReboundToAChannelWithoutCategoryOrCoverShowsNeither() throws Exception {
        // Channel 105 has no category and no cover, bringing the strip to five channels.
        AlnoroApplication.db.createCast(new Gson().fromJson("{id:'105',name:'Quiet Hours',type:0,status:1}", Series.class));
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        final RecyclerView casts = (RecyclerView) feed.findViewById(R.id.layCasts);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return casts.getAdapter().getItemCount() == 5;
            }
        });
        casts.measure(0, 0);
        casts.layout(0, 0, 2000, 400);
        View card = row(feed, R.id.layCasts, 0);
        // Card 0's holder, already bound to another channel, is rebound to position 4, the added
        // channel; the category text must be empty and the image cleared rather than left from the
        // earlier bind.
        casts.getAdapter().onBindViewHolder(casts.getChildViewHolder(card), 4);
        assertEquals("", text(card, R.id.txtCat));
        assertNull(((ImageView) card.findViewById(R.id.profileImg)).getDrawable());
    }
}
