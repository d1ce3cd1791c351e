/*
 * Drives the splash, onboarding, login, profile-setup and interest-picking screens under
 * Robolectric against the server field inherited from AppTest. Each test checks which screen is
 * started next and what ends up in the app's shared preferences. Sign-in goes through the latest
 * alert dialog: enterNumber fills its edit field and clicks its positive button, so it must be
 * called right after the click that opened that dialog. login chains those steps and returns the
 * next intent, which the profile tests pass straight into SetupProfileActivity. Picture picks are
 * simulated by registering bytes for a content URI and answering the picker with it, and private
 * activity fields are read and replaced by reflection.
 */
package in.alnoro.alnoro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.AppTest;
import in.alnoro.alnoro.R;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void startOpensTheFeedForASupportedVersionElseAsksForAnUpgrade() throws Exception {
        // With a profile already stored, the splash's next screen is expected to be the feed once
        // the compatibility check passes.
        storeProfile("Dawa", "+977100");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(FeedActivity.class.getName(), waitForNext(splash).getComponent().getClassName());

        // the server's minimum is 1: code 0 is refused
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode = 0;
        // Reinstalling the edited PackageInfo through the shadow package manager is what makes the
        // next SplashActivity read version code 0 instead of the real one.
        shadowOf(app.getPackageManager()).installPackage(info);
        final SplashActivity old = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The upgrade dialog only appears after the compatibility answer arrives, so the test
        // waits for it before reading its title; the old splash must have started no activity.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Upgrade App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    @Test
    public void startWithoutTheServerOpensTheFeedAfterASecond() throws Exception {
        storeProfile("Dawa", "+977100");
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Uptime is taken before waiting so the condition can demand a main-looper task scheduled
        // at least 1000 ms ahead; that delayed navigation exists but has not run, so nothing is
        // started yet.
        final long now = SystemClock.uptimeMillis();
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= now + 1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Advancing the main looper by exactly one second runs the delayed task, which must now
        // open the feed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(FeedActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startOnAServerErrorOpensTheFeedAfterASecond() throws Exception {
        storeProfile("Dawa", "+977100");
        // A 500 from the compatibility endpoint must fall back to the same one-second delayed feed
        // as an unreachable server.
        server.fail("/api/v1/app/compatibility", 500);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final long now = SystemClock.uptimeMillis();
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= now + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(FeedActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInTellsOfAServerErrorAndOfNoServer() throws Exception {
        // signInFails runs twice, first against a login endpoint failing with 500 and then against
        // a stopped server, so both error paths must show the message and stay put.
        server.fail("/api/v1/user/login", 500);
        signInFails();
        server.stop();
        signInFails();
    }

    /** Signs in on the onboarding, then on the login screen: each says so and stays. */
    private void signInFails() throws Exception {
        // Each screen is built fresh, so the dialog enterNumber finds is the one this click
        // opened.
        final OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        onboarding.findViewById(R.id.btnLogin).performClick();
        enterNumber("+977500");
        waitFor(() -> shadowOf(onboarding.getWindow().getDecorView()).innerText().contains("Unable to verify your phone number"));
        // After the failure the loading overlay must be hidden again and no activity started.
        assertEquals(View.GONE, onboarding.findViewById(R.id.loadingOverlay).getVisibility());
        assertNull(shadowOf(onboarding).getNextStartedActivity());

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.auth_button).performClick();
        enterNumber("+977500");
        waitFor(() -> shadowOf(login.getWindow().getDecorView()).innerText().contains("Unable to verify your phone number"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void onboardingSignsInANewUserThenAKnownOne() throws Exception {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.pager);
        // There are three onboarding pages; after moving to the last one and idling the looper,
        // the third indicator child is selected and the first is not.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(pager).innerText().contains("Handpicked with love"));
        View indicators = onboarding.findViewById(R.id.layIndicator);
        assertFalse(indicators.findViewById(R.id.indicator_1).isSelected());
        assertTrue(((android.view.ViewGroup) indicators).getChildAt(2).isSelected());

        onboarding.findViewById(R.id.btnRegister).performClick();
        // An empty number produces the verification message after a single looper idle.
        enterNumber("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(onboarding.getWindow().getDecorView()).innerText().contains("Unable to verify your phone number"));

        onboarding.findViewById(R.id.btnLogin).performClick();
        enterNumber("+977200");
        // A number the server has not seen leads to profile setup, with the number sent as the
        // contact extra, written into the stored profile and paired with a token in the
        // preferences.
        Intent next = waitForNext(onboarding);
        assertEquals(SetupProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+977200", next.getStringExtra("contact"));
        SharedPreferences prefs = app.getSharedPreferences(AlnoroApplication.PREFS, 0);
        assertEquals("+977200", storedProfile().getContact());
        String token = prefs.getString(NetworkUtils.TOKEN, null);
        assertNotNull(token);

        // Signing in again with the same number is a known user: the feed opens and the stored
        // token is replaced by a different one.
        onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        onboarding.findViewById(R.id.btnLogin).performClick();
        enterNumber("+977200");
        assertEquals(FeedActivity.class.getName(), waitForNext(onboarding).getComponent().getClassName());
        assertFalse(token.equals(prefs.getString(NetworkUtils.TOKEN, null)));
    }

    @Test
    public void loginScreenSignsInANewUserThenAKnownOne() throws Exception {
        // The first login with a new number goes to setup with the contact extra; the second with
        // the same number goes to the feed.
        Intent next = login("+977300");
        assertEquals(SetupProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+977300", next.getStringExtra("contact"));
        assertEquals("+977300", storedProfile().getContact());
        assertEquals(FeedActivity.class.getName(), login("+977300").getComponent().getClassName());
    }

    @Test
    public void profileSetupSavesNamePicturesAndInterestsOnTheServer() throws Exception {
        // The intent returned by login for a new user carries the contact extra that the setup
        // screen is built with.
        final SetupProfileActivity setup = Robolectric.buildActivity(SetupProfileActivity.class, login("+977400")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button next = (Button) setup.findViewById(R.id.btnNext);
        // With no name typed the button reads Next and skips straight to the feed; typing any name
        // turns it into Save, which rejects names shorter than three characters with a toast and
        // stays.
        assertEquals("Next", next.getText().toString());
        next.performClick();
        assertEquals(FeedActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        EditText name = (EditText) setup.findViewById(R.id.txtName);
        name.setText("Al");
        assertEquals("Save", next.getText().toString());
        next.performClick();
        assertEquals("Name must be atleast 3 characters", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setup).getNextStartedActivity());

        // the upload endpoints arrive before the user picks
        waitFor(() -> field(setup, "profileUploadURL") != null && field(setup, "coverUploadURL") != null);
        // pick registers the bytes of the word profile under its own content URI and answers the
        // picker with it; the cover pick below uses the word cover, so each upload carries
        // distinct content.
        pick(setup, R.id.btnProfile, "profile");
        // the preview cross-fades from the placeholder to the loaded picture
        final ImageView preview = (ImageView) setup.findViewById(R.id.imgProfile);
        waitFor(() -> preview.getDrawable() instanceof TransitionDrawable);
        // Once a picture is chosen, the image view is shown and the add-picture button is hidden.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.imgProfile).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.btnProfile).getVisibility());
        pick(setup, R.id.btnEditCover, "cover");

        setup.findViewById(R.id.btnInterests).performClick();
        Intent choose = shadowOf(setup).getNextStartedActivity();
        assertEquals(ChooseFavouritesActivity.class.getName(), choose.getComponent().getClassName());
        // The interests screen's result arrives as a categories list, which the setup screen joins
        // with a comma and a space, here into news, music.
        shadowOf(setup).receiveResult(choose, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("categories", new ArrayList<>(Arrays.asList("news", "music"))));
        assertEquals("news, music", ((TextView) setup.findViewById(R.id.myInterests)).getText().toString());

        name.setText("Alina");
        next.performClick();
        // Save waits, a second at a time, for the uploads
        final Intent[] feed = new Intent[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (feed[0] = shadowOf(setup).getNextStartedActivity()) != null;
        });
        assertEquals(FeedActivity.class.getName(), feed[0].getComponent().getClassName());
        assertEquals("Alina", storedProfile().getName());
        // Topics are saved as JSON text, so the check looks for the quoted value.
        assertTrue(app.getSharedPreferences(AlnoroApplication.PREFS, 0)
                .getString(Constants.PREFS_SELECTED_TOPICS, "").contains("\"music\""));

        // signing in again brings the server's copy
        assertEquals(FeedActivity.class.getName(), login("+977400").getComponent().getClassName());
        // The profile now comes from the server's copy, so name and topics must match what Save
        // sent.
        UserProfile stored = storedProfile();
        assertEquals("Alina", stored.getName());
        assertEquals(Arrays.asList("news", "music"), stored.getTopics());
        // Each stored picture URL must serve back exactly the word that was picked, which shows
        // every upload reached its own endpoint.
        assertEquals("profile", new Scanner(new URL(stored.getProfileImage()).openStream()).next());
        assertEquals("cover", new Scanner(new URL(stored.getCoverImage()).openStream()).next());
    }

    @Test
    public void profileSetupSavesWhenAnUploadFails() throws Exception {
        // no upload address, a refused connection, or an answer that is no JSON
        String refused = "http://127.0.0.1:1/upload", text = server.url() + "/failing";
        // Three new users cover each upload slot with no address, a refused connection, or a 500
        // answer, in different pairings, and Save must still open the feed every time.
        server.fail("/failing", 500);
        saveWithUploadsTo("+977601", refused, null);
        saveWithUploadsTo("+977602", text, refused);
        saveWithUploadsTo("+977603", null, text);
    }

    @Test
    public void profileSaveThatCannotReachTheServerCanBeTriedAgain() throws Exception {
        // The server is stopped after the name is typed, so Save cannot reach it.
        SetupProfileActivity setup = Robolectric.buildActivity(SetupProfileActivity.class, login("+977700")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) setup.findViewById(R.id.txtName)).setText("Alina");
        server.stop();
        final Button next = (Button) setup.findViewById(R.id.btnNext);
        next.performClick();
        // The error toast must appear and the button be enabled again so Save can be retried.
        waitFor(() -> "Unable to update your profile, please retry".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(next.isEnabled());
    }

    /**
     * The 1000dp-tall qualifier makes the screen tall enough for all eight rows to be laid out as
     * children, which the loop below reads in order.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void interestsMergeTheServersTopicsAndReturnTheChosen() throws Exception {
        // The incoming interests preselect rows, and comedy's row must be selected among the eight
        // shown.
        Intent intent = new Intent(app, ChooseFavouritesActivity.class)
                .putStringArrayListExtra("interests", new ArrayList<>(Arrays.asList("news", "comedy")));
        ChooseFavouritesActivity choose = Robolectric.buildActivity(ChooseFavouritesActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) choose.findViewById(R.id.itemFavs);
        // Waits until the server's topics are merged to eight items, then lets 100 ms of queued UI
        // work settle before reading row order.
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        assertEquals(Arrays.asList("News", "Music", "Comedy", "Technology", "Sports", "Education", "Culture", "Health"), shown);
        assertTrue(row(list, "Comedy").isSelected());

        // Tapping News deselects it and tapping Music selects it, so with comedy kept the returned
        // categories are comedy then music.
        tap(list, "News");
        tap(list, "Music");
        choose.findViewById(R.id.btnNext).performClick();
        assertEquals(Arrays.asList("comedy", "music"), shadowOf(choose).getResultIntent().getStringArrayListExtra("categories"));
    }

    /** Sets up a new user's profile with both pictures uploaded to the addresses given; Save opens the feed. */
    private void saveWithUploadsTo(String number, String profileURL, String coverURL) throws Exception {
        final SetupProfileActivity setup = Robolectric.buildActivity(SetupProfileActivity.class, login(number)).setup().get();
        waitFor(() -> field(setup, "profileUploadURL") != null && field(setup, "coverUploadURL") != null);
        // The real endpoints are awaited first so they cannot arrive later and overwrite the
        // values set here, which may be null.
        setField(setup, "profileUploadURL", profileURL);
        setField(setup, "coverUploadURL", coverURL);
        pick(setup, R.id.btnProfile, "profile");
        pick(setup, R.id.btnEditCover, "cover");
        ((EditText) setup.findViewById(R.id.txtName)).setText("Alina");
        setup.findViewById(R.id.btnNext).performClick();
        final Intent[] feed = new Intent[1];
        // Polls the same way as the main save test, a second of looper time per check, until the
        // feed is started.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (feed[0] = shadowOf(setup).getNextStartedActivity()) != null;
        });
        assertEquals(FeedActivity.class.getName(), feed[0].getComponent().getClassName());
    }

    /** Signs in on the login screen; the screen it opens next. */
    private Intent login(String number) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.auth_button).performClick();
        enterNumber(number);
        return waitForNext(login);
    }

    /** Answers the sign-in stand-in's dialog. */
    private static void enterNumber(String number) {
        // Uses the most recently shown dialog and its android.R.id.edit field, so it depends on
        // the preceding click having opened that dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private UserProfile storedProfile() {
        // Gson parses the profile JSON kept under PREFS_USER_PROFILE and returns null when nothing
        // is stored.
        return new Gson().fromJson(app.getSharedPreferences(AlnoroApplication.PREFS, 0)
                .getString(Constants.PREFS_USER_PROFILE, null), UserProfile.class);
    }

    /** Picks a picture through the picker: a content URI whose content is the text given. */
    private void pick(Activity activity, int button, String content) {
        // The URI's last segment is the content itself, so each pick gets a distinct URI; its
        // stream is registered before the click so the activity can read it.
        Uri uri = Uri.parse("content://media/external/images/media/" + content);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
        activity.findViewById(button).performClick();
        // The picker intent started by the click is answered with RESULT_OK and the URI as data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Searches only attached children, so the row must already be laid out; throws AssertionError
     * when no title matches.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static void tap(RecyclerView list, String name) {
        View row = row(list, name);
        // The down and up events, 10 ms apart, go through the list's own touch dispatch at the
        // row's centre, computed from its bounds.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the named
     * field must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Same lookup as field, but writes the value, which may be null.
     */
    private static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
