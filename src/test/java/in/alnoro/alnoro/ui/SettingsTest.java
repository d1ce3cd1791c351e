/*
 * Tests the settings screen and the feed's reaction to connectivity under Robolectric. The test
 * instance registers on the default EventBus and counts LogoutEvents in onEvent; open() builds
 * Settings and reads the version summary and the sign-in title, tapSignIn() clicks that entry, and
 * next() names the activity started after it. Signing out asks first, clears the stored profile
 * and token and goes to onboarding; once signed out, the same entry opens login.
 */
package in.alnoro.alnoro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.events.LogoutEvent;
import in.alnoro.alnoro.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    private MyPreferencesActivity settings;
    private int logouts;

    /**
     * Found by EventBus through its onEvent naming, once register(this) has run.
     */
    public void onEvent(LogoutEvent event) {
        logouts++;
    }

    /** Opens Settings: version summary, sign-in title. */
    private String[] open() {
        settings = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        PreferenceFragment shown = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // The "" + turns each CharSequence, or a null, into a String.
        return new String[]{"" + shown.findPreference("in.alnoro.version").getSummary(), "" + shown.findPreference("login").getTitle()};
    }

    /** Taps the sign-in entry, the second. */
    private void tapSignIn() {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Builds the row's view from the adapter and clicks position 1 with it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    }

    private String next() {
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheVersionSignsOutAfterAskingThenOffersLogin() throws Exception {
        Robolectric.buildActivity(SavedOfflineActivity.class).setup();
        storeProfile("Tenzin", "+15550100");
        EventBus.getDefault().register(this);
        assertEquals("1.0.15+b175 Sign Out", String.join(" ", open()));
        tapSignIn();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, one LogoutEvent must arrive.
        waitFor(() -> logouts == 1);
        SharedPreferences prefs = app.getSharedPreferences(AlnoroApplication.PREFS, 0);
        assertFalse(prefs.contains(Constants.PREFS_USER_PROFILE) || prefs.contains(NetworkUtils.TOKEN));
        assertEquals(OnboardingActivity.class.getName(), next());

        // Signed out, the entry reads Login and opens LoginActivity with no dialog.
        assertEquals("Login", open()[1]);
        tapSignIn();
        assertEquals(LoginActivity.class.getName(), next());
    }

    @Test
    public void losingTheNetworkWarnsAndItsReturnResyncsTheFeed() throws Exception {
        // The feed's first load goes to an address with no server, so the list starts empty.
        NetworkUtils.NEW_API_URL = "http://127.0.0.1:1";
        RecyclerView casts = (RecyclerView) Robolectric.buildActivity(FeedActivity.class).setup().get().findViewById(R.id.layCasts);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // With no active network, the connectivity broadcast makes the app warn with a toast.
        shadowOf(network).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "Disconnected, please check your network connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, casts.getAdapter().getItemCount());

        // With the server address back and Wi-Fi connected, the broadcast makes the feed load its
        // 4 channels.
        NetworkUtils.NEW_API_URL = server.url();
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> casts.getAdapter().getItemCount() == 4);
    }
}
