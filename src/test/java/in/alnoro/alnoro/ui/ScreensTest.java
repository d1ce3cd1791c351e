/*
 * Smoke tests for activities: each listed screen is built through create, start and resume with a
 * channel extra and must not be finishing. The splash screen must show the version and then start
 * onboarding.
 */
package in.alnoro.alnoro.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Series;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ScreensTest extends AppTest {

    @Test
    public void everyScreenOfTheManifestOpens() {
        Series cast = new Series();
        cast.setId("c1");
        cast.setName("A channel");
        cast.setCoverImage(server.url() + "/api/v1/image/none.png");
        cast.setType(Series.CAST_SERIES);
        Class<?>[] screens = {SplashActivity.class, OnboardingActivity.class, LoginActivity.class,
                SetupProfileActivity.class, ChooseFavouritesActivity.class, FeedActivity.class,
                CastDetailsActivity.class, SearchResultsActivity.class, SavedOfflineActivity.class,
                NotificationsActivity.class, MyPreferencesActivity.class};
        for (Class<?> screen : screens) {
            // Every screen gets the same channel, whose cover points at the test server, so
            // screens that read a cast extra have one.
            Intent intent = new Intent(app, screen).putExtra("cast", cast);
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            // The splash screen may finish as it hands over; the failure message names any other
            // screen that did.
            assertFalse(screen.getSimpleName(), activity.isFinishing() && screen != SplashActivity.class);
        }
    }

    @Test
    public void aNewUserSeesTheVersionThenTheOnboarding() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("v1.2+12", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(OnboardingActivity.class.getName(), waitForNext(splash).getComponent().getClassName());
    }
}
