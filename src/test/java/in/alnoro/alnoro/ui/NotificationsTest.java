/*
 * Drives the notifications screen under Robolectric: messages arrive as push broadcasts dated
 * relative to one clock reading, then a fresh activity reads them, and its laid-out RecyclerView
 * is checked for order, time labels, background and click targets. open() must run before row(),
 * assertSent() or background(), which use the screen and rows fields it sets. The other tests
 * write to the message database directly.
 */
package in.alnoro.alnoro.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Message;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    private static final long HOUR = 3600 * 1000L;
    /**
     * Read once per test instance, so the pushed 'when' values and the labels expected in
     * assertSent come from the same instant.
     */
    private final long now = System.currentTimeMillis();
    private NotificationsActivity screen;
    private RecyclerView rows;

    /** Pushes a message as the push service does: a broadcast to the manifest's receiver. */
    private void push(int type, long hoursAgo, String extras) {
        // Single quotes become double quotes on sending; 'when' is in milliseconds, e.g. hoursAgo
        // 30 gives now minus 108,000,000.
        String raw = "{'type':" + type + ",'when':" + (now - hoursAgo * HOUR)
                + ",'from':{'name':'Alnoro','contact':'alnoro'},'extras':" + extras + "}";
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", raw.replace('\'', '"')));
        // Runs the receiver's queued work, so the message is stored before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        rows = (RecyclerView) screen.findViewById(R.id.layNotifications);
        // The 8000-pixel height lays out enough rows for position 9 to get a view holder; for a
        // row that was not laid out, findViewHolderForAdapterPosition gives null.
        rows.layout(0, 0, 480, 8000);
    }

    private View row(int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The time label of a row, and what it should say. */
    private void assertSent(int position, String pattern, long hoursAgo) {
        assertEquals(new SimpleDateFormat(pattern, Locale.US).format(new Date(now - hoursAgo * HOUR)),
                ((TextView) row(position).findViewById(R.id.txtSent)).getText().toString());
    }

    private int background(int position) {
        return ((ColorDrawable) row(position).getBackground()).getColor();
    }

    @Test
    public void pushedMessagesAreListedNewestFirstMarkedReadAndOpenTheirChannel() throws Exception {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layEmpty).getVisibility());
        // Channel messages 30, 54, 78 ... 1230 hours old; with the two below that makes 53 pushes,
        // of which 50 are listed.
        for (int i = 0; i < 51; i++)
            push(10, 30 + 24 * i, "{'id':'103','type':0}");
        push(10, 2, "{'id':'104','name':'Circuit Talk','type':0}");
        push(20, 1, "{'id':'1011','name':'Snow closes the high passes','type':1,'pid':'101'}");
        // Stores channel 101, the pid of episode 1011, which the click on row 0 opens.
        AlnoroApplication.db.createCast(new Gson().fromJson("{id:'101',name:'Morning Bulletin',type:0}", Series.class));
        open();
        // Newest first: row 0 is the 1-hour episode, row 1 the 2-hour channel, and row k from 2 on
        // is 30 + 24(k - 2) hours old, so row 9 is 198 hours old.
        assertEquals(50, rows.getAdapter().getItemCount());
        assertSent(0, "'Today at' hh:mm a", 1);
        assertSent(2, "'Yesterday at' hh:mm a", 30);
        assertSent(3, "EEE 'at' hh:mm a", 54);
        assertSent(9, "dd MMM 'at' hh:mm a", 198);
        // Row 1 has not been opened yet; after its click, the reopened screen below shows it in
        // another colour.
        assertEquals(0xFFFFF3E0, background(1));

        row(0).performClick();
        Intent channel = shadowOf(screen).getNextStartedActivity();
        assertEquals("Morning Bulletin", ((Series) channel.getParcelableExtra("cast")).getName());
        assertEquals("1011", ((Series) channel.getParcelableExtra("current_playing")).getId());
        assertTrue(channel.getBooleanExtra("auto_play", false));
        row(1).performClick();
        assertEquals("Circuit Talk", ((Series) shadowOf(screen).getNextStartedActivity().getParcelableExtra("cast")).getName());

        open();
        assertEquals(0xFFFFFFFF, background(1));
    }

    @Test
    public void outgoingMessagesRecordTheirStatus() {
        DatabaseHelper db = AlnoroApplication.db;
        Message message = new Message();
        message.setMessageId("m1");
        db.addOutgoingMessage(message, 0);
        db.markMessageAsSent(message);
        assertEquals(1, db.getMessageStatusById("m1"));
        db.markMessageAsDelivered(message);
        assertEquals(2, db.getMessageStatusById("m1"));
        db.markMessageAsDiscarded(message);
        assertEquals(3, db.getMessageStatusById("m1"));
        db.markMessageAsUnSent(message);
        assertEquals("m1", db.getAllOfflineMessagesToSend().get(0).getMessageId());
    }

    @Test
    public void aRowReboundToAMessageWithoutSenderShowsNeitherTheLastSenderNorItsPicture() throws Exception {
        push(20, 1, "{'id':'1011','name':'Snow closes the high passes','type':1,'pid':'101'}");
        Message message = new Message();
        message.setFrom(new UserProfile());
        // Stored directly with an empty UserProfile and no 'from' in the raw JSON, and 2 hours
        // old, so it is listed second.
        AlnoroApplication.db.addIncomingMessage(message, "{\"type\":10,\"when\":" + (now - 2 * HOUR) + ",\"extras\":{}}", false);
        open();
        // Rebinds row 0's holder to position 1's message, as view reuse does; the asserts check
        // that the bind clears the sender and picture left from the earlier message.
        rows.getAdapter().onBindViewHolder(rows.findViewHolderForAdapterPosition(0), 1);
        assertEquals("", ((TextView) row(0).findViewById(R.id.txtWho)).getText().toString());
        assertNull(((ImageView) row(0).findViewById(R.id.imgProfile)).getDrawable());
    }
}
