/*
 * Hosts a settings screen whose preference fragment shows a version string and one entry that acts
 * as Login or Sign Out. The activity decides which by checking whether a user profile is stored in
 * the app's shared preferences, and passes that result to the fragment as the "guest" argument.
 * Signing out, after confirmation, posts a LogoutEvent, removes the stored profile and token, and
 * opens onboarding. Choosing Login opens LoginActivity.
 */
package in.alnoro.alnoro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.events.LogoutEvent;
import in.alnoro.alnoro.network.NetworkUtils;

public class MyPreferencesActivity extends AppCompatActivity {

    private static String TAG = MyPreferencesActivity.class.getSimpleName();

    /**
     * True when a stored user profile exists; loadUser sets it and onCreate passes it to the
     * fragment.
     */
    private boolean isGuest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Must run before the fragment's arguments are built, because isGuest is put into them.
        loadUser();
        MyPreferenceFragment fr = new MyPreferenceFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("guest", isGuest);
        fr.setArguments(bundle);
        // Replaces whatever is in content_frame with the new fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fr).commit();
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

    }

    private void loadUser() {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        // Only the presence of the key matters, not its contents; deleteUserData removes it on
        // sign out, so this reads false on the next visit.
        isGuest = settings.contains(Constants.PREFS_USER_PROFILE);

    }

    public static class MyPreferenceFragment extends PreferenceFragment {
        private Preference signOutPref;
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Read from the arguments set by the activity; true means a profile is stored.
            boolean isGuest = getArguments().getBoolean("guest");
            addPreferencesFromResource(R.xml.preferences);
            SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
            EditTextPreference editTextPref = (EditTextPreference) findPreference("in.alnoro.version");
            // Shows the stored version string from the screen's shared preferences, or a fallback
            // literal when none is stored.
            editTextPref.setSummary(sp.getString("in.alnoro.version", "1.0.7"));
            signOutPref = getPreferenceManager().findPreference("login");
            // The title set here is also what the click handler checks, so these strings and that
            // equals test must stay in step.
            if(!isGuest) {
                signOutPref.setTitle("Login");
                signOutPref.setSummary("");
            } else {
                signOutPref.setTitle("Sign Out");
                signOutPref.setSummary("Sign out from AlnoroActive");

            }
            if(signOutPref != null) {
                signOutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // Chooses the action from the current title text, which the dialog also
                        // changes to Login after signing out. Returning true marks the click as
                        // handled.
                        if(preference.getTitle().equals("Sign Out")) {
                            confirmSignOut();
                        } else {
                            gotoSignIn();
                        }
                        return true;
                    }
                });
            }

        }
        private void gotoSignIn() {
            Intent login = new Intent(getActivity(), LoginActivity.class);
            startActivity(login);
        }
        private void gotoFeed() {
            Intent feed = new Intent(getActivity(), FeedActivity.class);
            startActivity(feed);
        }
        /**
         * Builds a cancellable confirmation dialog; only Yes signs out, while Cancel or dismissing
         * the dialog leaves all data in place.
         */
        private void confirmSignOut() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Sign out");
            dialog.setMessage("We are sorry to see you go. Are you sure you want to sign out?");
            dialog.setCancelable(true);
            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    // Subscribers to LogoutEvent are notified before the stored data is cleared.
                    // The entry is then reset to its Login state, so a later click opens
                    // LoginActivity.
                    EventBus.getDefault().post(new LogoutEvent());
                    deleteUserData();
                    signOutPref.setTitle("Login");
                    signOutPref.setSummary("");
                    gotoOnboarding();
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    dlg.cancel();
                }
            });
            AlertDialog al = dialog.create();
            al.show();
        }
        private void gotoOnboarding() {
            Intent feed = new Intent(getActivity(), OnboardingActivity.class);
            startActivity(feed);
        }

        /**
         * Removes only the profile and token keys from the app preferences and commits
         * synchronously; other keys in the same file remain.
         */
        private void deleteUserData() {
            Log.d(TAG, "Deleting User");

            SharedPreferences settings  = getActivity().getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
            SharedPreferences.Editor userPref = settings.edit();
            userPref.remove(Constants.PREFS_USER_PROFILE);
            userPref.remove(NetworkUtils.TOKEN);
            userPref.commit();
        }
    }


}
