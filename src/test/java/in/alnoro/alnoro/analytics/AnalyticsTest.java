/*
 * Checks that opening the search results screen records one screen view both on the local API
 * server and in Google Analytics. The test logs in against the server to get a token it accepts,
 * stores the profile and that token, and turns on Analytics dry run. It then starts the activity
 * and polls first the server's recorded events, then the Analytics log.
 */
package in.alnoro.alnoro.analytics;

import android.Manifest;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.ui.SearchResultsActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsTest extends AppTest {

    @Test
    public void aScreenViewGoesToTheTrackerAndTheServerLogWithTheToken() throws Exception {
        // a token the server knows
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/api/v1/user/login")
                .post(new FormBody.Builder().add("contact", "+15550100").build()).build()).execute().body().string();
        // storeProfile writes a placeholder token, so the server's token is written afterwards to
        // replace it.
        storeProfile("Tenzin", "+15550100");
        app.getSharedPreferences(AlnoroApplication.PREFS, 0).edit()
                .putString(NetworkUtils.TOKEN, new JsonParser().parse(body).getAsJsonObject().get("token").getAsString()).commit();
        // in dry run Analytics keeps its hits here, and logs them
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Dry run keeps hits from leaving the device while still logging each one under the GAv4
        // tag, which the last check reads.
        GoogleAnalytics.getInstance(app).setDryRun(true);

        Robolectric.buildActivity(SearchResultsActivity.class).setup();
        waitFor(() -> !server.events().isEmpty());
        JsonObject view = server.events().get(0);
        // The timestamp differs on every run, so it is only checked to be within a minute of now,
        // then removed before the exact comparison.
        assertTrue(Math.abs(view.get("ts").getAsLong() - System.currentTimeMillis()) < 60000);
        view.remove("ts");
        // Double quotes become single quotes to keep the expected text readable. Gson's JsonObject
        // keeps insertion order, so the keys must appear in the order the event was built.
        assertEquals("{'action':'view','by':'Tenzin','category':'screen','label':'ui.SearchResultsActivity','extra':'',"
                + "'contact':'+15550100'}", view.toString().replace('"', '\''));
        // Polled on its own because the hit can be logged after the server event arrives. A match
        // needs the dry-run prefix plus action, category, label and value together.
        waitFor(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(hit -> hit.msg.startsWith("Dry run enabled. Would have sent hit")
                && hit.msg.contains(", ea=view, ec=app.android.screen, el=ui.SearchResultsActivity, ev=1, ")));
    }
}
