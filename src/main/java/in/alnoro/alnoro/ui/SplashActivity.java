/*
 * Decides where the app goes on launch. onCreate shows the splash layout, and init reads the
 * installed version and displays it, then warns by toast when no network is active. With no saved
 * user profile it opens onboarding; otherwise it asks the server whether this version code is
 * still supported. The asynchronous answer either shows an upgrade dialog that cannot be dismissed
 * and points to the store listing, or opens the feed. showHomeScreen and showOnBoarding finish the
 * splash, so Back does not return to it.
 */
package in.alnoro.alnoro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.data.AppStatusResults;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.AppService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SplashActivity extends BaseActivity {
    private static String TAG = "SplashActivity";
    /**
     * Installed version code set by init; it stays 0 if the package lookup fails, and that 0 is
     * what checkCompatibility then sends.
     */
    private int versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();
    }

    private void init() {

        /** Initailze Version  */
        try {
            PackageInfo pInfo  = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.versionCode = pInfo.versionCode;
            TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
            // Label example: versionName "1.2" with code 7 shows "v1.2+7".
            txtVersion.setText("v" + pInfo.versionName + "+" + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found");
        }
        /** Check if the device can connect to the internet  */
        if(!activeConnection()) {
            // The toast only warns; routing continues without a network, and a failed
            // compatibility call still reaches the feed through onFailure.
            Toast.makeText(getApplicationContext(), "Unable to get a network connection, please check your network settings", Toast.LENGTH_LONG).show();
        }
        // restore preferences
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);

        // Only the presence of the profile key is tested, not its value; the onboarding path skips
        // the compatibility check entirely.
        if(!settings.contains(Constants.PREFS_USER_PROFILE)) {
            showOnBoarding();
        } else {
            checkCompatibility(versionCode);
        }
    }

    /**
     * Check if connected to networks
     */
    private boolean activeConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no default network; isConnectedOrConnecting also counts a
        // connection still being set up, so no warning is shown in that state.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Show main application screen
     */
    private void showHomeScreen() {
        Intent i = new Intent(SplashActivity.this, FeedActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Get started with the Onboarding
     */
    private void showOnBoarding() {
        Intent i = new Intent(this, OnboardingActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Show an upgrade dialog
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setTitle("Upgrade App");
        final String appPackageName = "in.alnoro.alnoro";
        final String appURI = "market://details?id=" + appPackageName;

        // With setCancelable(false) and only a positive button, Back and outside taps do nothing,
        // and the splash is not finished here, so this dialog never leads to the feed.
        builder.setMessage("Looks like the people at the back decided to gimme an upgrade. There's a brand new release with new features and improvements lined up for you.")
                .setCancelable(false)
                .setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(appURI));
                        startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    /**
     * Check for app compatibility with server
     */
    private void checkCompatibility(int version) {
        // A new Retrofit instance is built on each check; the Gson converter turns the JSON body
        // into AppStatusResults.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AppService service = retrofit.create(AppService.class);
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");
        Call<AppStatusResults> feedCall = service.checkCompatibility(version);
        // A successful HTTP response routes on its status: "error" means this version code is
        // rejected and any other status opens the feed. Any other HTTP answer goes as a failure.
        feedCall.enqueue(new Callback<AppStatusResults>() {
            @Override
            public void onResponse(Call<AppStatusResults> call, Response<AppStatusResults> response) {
                // isSuccess holds for HTTP codes 200 to 299 only.
                if(response.isSuccess()) {
                    final AppStatusResults results = response.body();
                    // Run on UI Thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The match is exact and case-sensitive: a status of "Error" or "ok"
                            // opens the feed.
                            if(results.getStatus().equals("error")) {
                                showUpgradeDialog();
                            } else {
                                showHomeScreen();
                            }
                        }
                    });
                } else {
                    // A non-2xx answer such as 503 reaches onFailure as "HTTP 503" and so also
                    // opens the feed after the delay.
                    onFailure(call, new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AppStatusResults> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
                // A network, parsing or HTTP failure still opens the feed after 1000 ms, so the app
                // stays usable when the server cannot be reached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showHomeScreen();
                    }
                }, 1000);
            }
        });

    }


}
