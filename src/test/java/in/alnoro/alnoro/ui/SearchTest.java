/*
 * Exercises the search results screen under Robolectric. The controller is kept so that query()
 * can deliver ACTION_SEARCH intents to the same activity, and waitForRows() waits for an expected
 * row count, then measures and lays out the list so view holders exist. Tests cover a word search,
 * category taps, following a channel through its details screen, playing, appended pages, a fresh
 * list for each search, a page asked for again after a failed request, and the download pulse
 * being stopped on rebind.
 */
package in.alnoro.alnoro.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {

    private ActivityController<SearchResultsActivity> controller;
    private SearchResultsActivity search;
    private RecyclerView rows;

    private void open(int count) throws Exception {
        controller = Robolectric.buildActivity(SearchResultsActivity.class).setup();
        search = controller.get();
        rows = (RecyclerView) search.findViewById(R.id.rvresults);
        waitForRows(count);
    }

    private void waitForRows(final int count) throws Exception {
        waitFor(() -> rows.getAdapter().getItemCount() == count);
        // Measuring with exact specs before layout gives the list a 480 by 4000 frame, so the rows
        // in it are bound.
        rows.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rows.layout(0, 0, 480, 4000);
    }

    /** A query typed in the toolbar's SearchView. */
    private void query(String text) {
        // newIntent hands the search to the live activity instead of building a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
    }

    private String title() {
        return ((TextView) search.findViewById(R.id.toolTitle)).getText().toString();
    }

    private View row(int position, int id) throws Exception {
        // Scrolls first, since only rows that are laid out have a holder.
        rows.scrollToPosition(position);
        waitForRows(rows.getAdapter().getItemCount());
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) throws Exception {
        return ((TextView) row(position, id)).getText().toString();
    }

    @Test
    public void searchesAWordACategoryThenOpensAChannelAndPlays() throws Exception {
        storeProfile("Tenzin", "+15550100");
        open(13);
        query("snow");
        waitForRows(2);
        assertEquals("snow - 2 results", title());
        // The suggestions provider's query path returns recent searches, and 'snow' comes first.
        Cursor recent = app.getContentResolver().query(Uri.parse("content://in.alnoro.SearchSuggestionsProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{""}, null);
        assertTrue(recent.moveToFirst());
        assertEquals("snow", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));

        // A category tap searches that category; the title then shows only the count.
        row(0, R.id.txtCat).performClick();
        waitForRows(6);
        assertEquals("6 results", title());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The details screen was started for a result, so it is built from that intent and its
        // result is returned with receiveResult, which is how the row learns of the follow.
        Intent shown = shadowOf(search).getNextStartedActivityForResult().intent;
        CastDetailsActivity cast = Robolectric.buildActivity(CastDetailsActivity.class, shown).setup().get();
        cast.findViewById(R.id.btnSubscribe).performClick();
        cast.onBackPressed();
        shadowOf(search).receiveResult(shown, Activity.RESULT_OK, shadowOf(cast).getResultIntent());
        assertEquals("Following", text(1, R.id.btnFollow));

        row(2, R.id.btnPlay).performClick();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service, since earlier steps may have started others.
        Intent play = started.get(started.size() - 1);
        assertEquals("in.alnoro.action.PLAY", play.getAction());
        assertEquals("Snow closes the high passes", ((Series) play.getParcelableExtra("cast")).getName());
    }

    @Test
    public void pagesAppendTheCountIsCappedAndEachSearchStartsAfresh() throws Exception {
        // With 101 extra episodes the unfiltered list grows from 13 to 114 items: a first page of
        // 100, then the scroll to the end appends 14.
        server.addEpisodes("104", 101);
        open(100);
        assertEquals("* - 100 results", title());
        rows.scrollBy(0, 100000);
        waitForRows(114);
        query("nothing like this");
        waitFor(() -> search.findViewById(R.id.empty_search).getVisibility() == View.VISIBLE);
        query("extra");
        // Pages of 20: the new search replaces the old rows rather than adding to them.
        waitForRows(20);
        assertEquals(View.GONE, search.findViewById(R.id.empty_search).getVisibility());
        rows.scrollBy(0, 100000);
        waitForRows(40);
        assertEquals("Extra episode 21", text(20, R.id.txtTitle));
        // The category search also starts again from 20 rows, not the 40 already shown.
        row(0, R.id.txtCat).performClick();
        waitForRows(20);
        rows.scrollBy(0, 100000);
        waitForRows(40);
        assertEquals("Extra episode 17", text(20, R.id.txtTitle));

        // a page lost offline is asked for again at the next scroll
        String api = NetworkUtils.NEW_API_URL;
        // For this one scroll, requests go to a port with no server, so that page fails; the real
        // address is restored straight after.
        NetworkUtils.NEW_API_URL = "http://127.0.0.1:1";
        rows.scrollBy(0, 100000);
        NetworkUtils.NEW_API_URL = api;
        // Until the missing page arrives, each poll scrolls up and back down to ask again; 60 rows
        // means the third page of 20 was added.
        waitFor(() -> {
            if (rows.getAdapter().getItemCount() == 60)
                return true;
            rows.scrollBy(0, -500);
            rows.scrollBy(0, 100000);
            return false;
        });
        assertEquals("Extra episode 37", text(40, R.id.txtTitle));
    }

    @Test
    public void aDownloadingRowReboundEndsItsEarlierPulse() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(13);
        query("snow");
        waitForRows(2);
        row(0, R.id.btnListenLater).performClick();
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(0);
        rows.getAdapter().onBindViewHolder(holder, 0); // the row as it downloads, then refreshed
        ValueAnimator pulse = (ValueAnimator) holder.itemView.findViewById(R.id.btnListenLater).getTag(R.id.action_add_member);
        rows.getAdapter().onBindViewHolder(holder, 0);
        // The second bind must stop the animator that the first one left on the button.
        assertFalse(pulse.isRunning());
    }
}
