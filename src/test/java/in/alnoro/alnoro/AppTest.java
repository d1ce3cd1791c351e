package in.alnoro.alnoro;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;

import apiserver.ApiServer;
import de.greenrobot.event.EventBus;
import in.alnoro.alnoro.analytics.AnalyticsLogger;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.services.MediaPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric as its host here does: the replacement API server on a free local
 * port with NetworkUtils.NEW_API_URL pointed at it, and the playback service bound to the screens.
 * Each test starts with a new database, event bus and analytics logger.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;
    protected Application app;
    protected MediaPlaybackService service;

    @Before
    public void startHost() throws Exception {
        server = ApiServer.start();
        NetworkUtils.NEW_API_URL = server.url();
        app = RuntimeEnvironment.getApplication();
        reset(DatabaseHelper.class, "sInstance");
        reset(EventBus.class, "defaultInstance");
        reset(AnalyticsLogger.class, "logger");
        AlnoroApplication.db = DatabaseHelper.getInstance(app);
        service = Robolectric.setupService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
    }

    @After
    public void stopHost() {
        server.stop();
    }

    private static void reset(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, letting network and background work land, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
    }

    /** The next screen the activity opened, once it has opened one. */
    protected static Intent waitForNext(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Stores a signed-in user the way the sign-in screens do. */
    protected void storeProfile(String name, String contact) {
        UserProfile profile = new UserProfile();
        profile.setName(name);
        profile.setContact(contact);
        SharedPreferences.Editor editor = app.getSharedPreferences(AlnoroApplication.PREFS, 0).edit();
        editor.putString(Constants.PREFS_USER_PROFILE, new Gson().toJson(profile));
        editor.putString(NetworkUtils.TOKEN, "unknown");
        editor.commit();
    }
}
