/*
 * Verifies the user's phone number with the Digits SDK and then logs in against the API with that
 * number. A successful server login stores the returned token and profile JSON in the app's shared
 * preferences and records an analytics event. It then opens profile setup for new users or the
 * feed for returning ones. Digits failures and server failures both show the same snackbar
 * message. The phone number is kept in contact between the Digits callback and the navigation that
 * follows.
 */
package in.alnoro.alnoro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.RelativeLayout;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.google.gson.Gson;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.analytics.AnalyticsLogger;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.UserResults;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.UserService;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends BaseActivity {
    private static String TAG = LoginActivity.class.getSimpleName();
    private RelativeLayout loginLayout;
    Toolbar toolbar;
    private String contact;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        loginLayout = (RelativeLayout) findViewById(R.id.layLogin);
        // Clears any stored Digits session, so the button starts a fresh verification rather than
        // reusing an earlier one.
        Digits.getSessionManager().clearActiveSession();

        DigitsAuthButton digitsButton = (DigitsAuthButton) findViewById(R.id.auth_button);
        digitsButton.setAuthTheme(R.style.CustomDigitsTheme);
        toolbar = (Toolbar) findViewById(R.id.layToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the up arrow with the title colour; SRC_ATOP keeps the drawable's shape and
        // replaces its colour.
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        digitsButton.setCallback(new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                contact = phoneNumber;

                // Digits success only proves the number; the app account is resolved by the server
                // call.
                verifyWithServer(phoneNumber);
            }

            @Override
            public void failure(DigitsException exception) {
                Snackbar.make(loginLayout, "Unable to verify your phone number", Snackbar.LENGTH_LONG).show();
                Log.d("Digits", "Sign in with Digits failure", exception);
            }
        });


    }
    /**
     * Sends the phone number to the login endpoint and handles the result asynchronously. It sets
     * contact itself, so createProfile has the number even when this is called without the Digits
     * callback.
     */
    public void verifyWithServer(final String phoneNumber) {
        Log.d(TAG, "Verifying Phone Number "+phoneNumber);
        contact = phoneNumber;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UserService service = retrofit.create(UserService.class);
        SharedPreferences settings  = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        settings.getString(NetworkUtils.TOKEN, "YOUR_DEFAULT_API_TOKEN");
        Call<UserResults> feedCall = service.login(phoneNumber);
        feedCall.enqueue(new retrofit2.Callback<UserResults>() {
            @Override
            public void onResponse(Call<UserResults> call, Response<UserResults> response) {
                Log.d(TAG, "Saving User Profile "+response.body());
                if(response.isSuccess()) {
                    Gson gson = new Gson();
                    UserResults results = response.body();
                    SharedPreferences settings  = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor edt = settings.edit();
                    edt.putString(NetworkUtils.TOKEN, results.getToken());
                    edt.putString(Constants.PREFS_USER_PROFILE, gson.toJson(results.getProfile()));

                    // Writes synchronously, so the token and profile are on disk before the next
                    // activity starts and reads them.
                    edt.commit();
                    AnalyticsLogger.getInstance(getApplication()).logEvent("login", "login.success", "logged_in", ""+phoneNumber, 1);
                    // A getIsNew value of 1 sends the user to SetupProfileActivity with the
                    // number; any other value goes to the feed.
                    if(results.getIsNew() == 1) {
                        createProfile();
                    } else {
                        gotoFeed();
                    }
                } else {
                    // Routes an unsuccessful HTTP status through the same failure path; for
                    // example, a 401 is logged as "HTTP 401" and shows the same snackbar.
                    onFailure(call, new Throwable("HTTP "+response.code()));
                }
            }

            @Override
            public void onFailure(Call<UserResults> call, Throwable t) {
                Log.d(TAG, "Error from server "+t.getMessage());
                AnalyticsLogger.getInstance(getApplication()).logEvent("login", "login.failed", "failed_logged_in", ""+phoneNumber, 1);
                Snackbar.make(loginLayout, "Unable to verify your phone number", Snackbar.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Passes the verified number under "contact" so the setup screen receives it.
     */
    private void createProfile() {
        Intent intent = new Intent(this, SetupProfileActivity.class);
        intent.putExtra("contact", contact);
        startActivity(intent);
    }
    /**
     * Starts the feed without finishing this activity, so it stays on the back stack.
     */
    private void gotoFeed() {
        Intent intent = new Intent(this, FeedActivity.class);
        startActivity(intent);
    }

    private void saveProfileToLocalPreferences(String profileRaw) {
        SharedPreferences settings  = getSharedPreferences(AlnoroApplication.PREFS, MODE_PRIVATE);
        SharedPreferences.Editor userPrefs = settings.edit();
        userPrefs.putString(Constants.PREFS_USER_PROFILE, profileRaw);
        userPrefs.commit();
    }
}
