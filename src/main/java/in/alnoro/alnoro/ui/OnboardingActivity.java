/*
 * Runs first-time onboarding: a three-page swipeable intro with indicator dots, then phone
 * verification through the Digits library. Both the login and register buttons start the same
 * Digits flow. A verified number goes to the server's login call through Retrofit. On success the
 * returned token and profile JSON are saved to shared preferences, and the user moves on to
 * profile setup or to the feed. Failures log an analytics event and show a retry snackbar.
 */
package in.alnoro.alnoro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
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
import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class OnboardingActivity extends FragmentActivity implements OnFragmentInteractionListener {

    /**
     * Returned by getCount, so it must match the positions getItem handles (0 to 2) and the number
     * of indicator children.
     */
    private static final int NUM_PAGES = 3;
    private static String TAG = "OnboardingActivity";
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private LinearLayout layoutPageIndicators;
    private LinearLayout layoutLogin;
    private LinearLayout layoutRegister;
    private String contact;
    private FrameLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        loadingView = (FrameLayout) findViewById(R.id.loadingOverlay);
        mPager = (ViewPager) findViewById(R.id.pager);
        layoutPageIndicators = (LinearLayout) findViewById(R.id.layIndicator);
        // The pager opens on page 0, so the first dot is selected up front.
        layoutPageIndicators.findViewById(R.id.indicator_1).setSelected(true);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A dot is selected only when its index equals the page position; for example,
                // position 2 selects the third child and clears the other two.
                for(int x=0;x<layoutPageIndicators.getChildCount();x++) {
                    layoutPageIndicators.getChildAt(x).setSelected(position == x);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        layoutLogin = (LinearLayout) findViewById(R.id.btnLogin);
        layoutRegister = (LinearLayout) findViewById(R.id.btnRegister);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing any active Digits session on every start makes each attempt verify the phone
        // again.
        Digits.getSessionManager().clearActiveSession();
        DigitsAuthConfig.Builder builder = new DigitsAuthConfig.Builder();
        AuthCallback digitsCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                Log.d(TAG, "Successful auth, login");
                // The overlay stays up until the server call fails or the activity moves on.
                loadingView.setVisibility(View.VISIBLE);
                contact = phoneNumber;
                verifyWithServer(phoneNumber);
            }

            @Override
            public void failure(DigitsException exception) {
                Snackbar.make(mPager, "Unable to verify your phone number, please retry", Snackbar.LENGTH_LONG).show();
            }
        };

        // The config is rebuilt on each start, and both click listeners below capture it.
        final DigitsAuthConfig config = builder
                .withAuthCallBack(digitsCallback)
                .withThemeResId(R.style.CustomDigitsTheme)
                .build();

        // Login and register run the same flow; the server's isNew flag decides which screen
        // follows.
        layoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Digits.authenticate(config);
            }
        });

        layoutRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Digits.authenticate(config);
            }
        });

    }

    /**
     * Builds a Retrofit client with a Gson converter on each call and enqueues the login
     * asynchronously; the results come back in the callback below.
     */
    public void verifyWithServer(final String phoneNumber) {
        // Stored here as well so setupUserProfile still has the number when this method is called
        // directly.
        contact = phoneNumber;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UserService service = retrofit.create(UserService.class);

        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        Call<UserResults> feedCall = service.login(phoneNumber);

        feedCall.enqueue(new Callback<UserResults>() {
            @Override
            public void onResponse(Call<UserResults> call, Response<UserResults> response) {
                // Any non-2xx response skips this branch and goes to the else below.
                if (response.isSuccess()) {
                    Gson gson = new Gson();
                    final UserResults results = response.body();
                    SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
                    SharedPreferences.Editor edt = settings.edit();
                    edt.putString(NetworkUtils.TOKEN, results.getToken());
                    edt.putString(Constants.PREFS_USER_PROFILE, gson.toJson(results.getProfile()));
                    // commit writes synchronously, so the token and profile are saved before
                    // navigation begins.
                    edt.commit();
                    Log.d(TAG, "Saving User Profile (has) " + settings.contains(Constants.PREFS_USER_PROFILE));
                    AnalyticsLogger.getInstance(getApplication()).logEvent("onboarding", "login.success", "logged_in", "" + phoneNumber, 1);
                    // Navigation is posted to the UI thread because it starts activities and
                    // finishes this one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only isNew equal to 1 opens profile setup; any other value goes to
                            // the feed.
                            if(results.getIsNew()==1) {
                                setupUserProfile();
                            } else {
                                gotoFeed();
                            }
                        }
                    });
                } else {
                    // Sends HTTP errors down the same failure path; a 401, for example, logs
                    // "Error from server HTTP 401".
                    onFailure(call, new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<UserResults> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
                AnalyticsLogger.getInstance(getApplication()).logEvent("onboarding", "login.failed", "failed_logged_in", "" + phoneNumber, 1);
                // Hiding the overlay lets the user tap login or register again.
                loadingView.setVisibility(View.GONE);
                Snackbar.make(mPager, "Unable to verify your phone number, please retry", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes the verified number as the "contact" extra and finishes, so pressing back does not
     * return to onboarding.
     */
    private void setupUserProfile() {
        Intent intent = new Intent(this, SetupProfileActivity.class);
        intent.putExtra("contact", contact);
        startActivity(intent);
        finish();
    }

    private void gotoFeed() {
        Intent intent = new Intent(this, FeedActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * Creates each intro fragment on demand, mapping pager positions 0 to 2 to page numbers 1 to 3
     * along with their title and subtitle.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            OnboardingFragment fragment = null;

            switch (position) {
                case 0:
                    fragment = OnboardingFragment.newInstance(1, "Discover awesome voices", "Explore a brand new universe of storytellers");
                    break;

                case 1:
                    fragment = OnboardingFragment.newInstance(2, "Delivered fresh to you", "Listen to new & exclusive stories every single day");
                    break;

                case 2:
                    fragment = OnboardingFragment.newInstance(3, "Handpicked with love", "Hear stories you'll love, handpicked with care");
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at NUM_PAGES, whatever the number of indicator dots in the layout.
            return NUM_PAGES;
        }
    }
}
