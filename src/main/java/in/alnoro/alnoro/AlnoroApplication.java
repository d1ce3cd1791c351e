package in.alnoro.alnoro;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import in.alnoro.alnoro.data.DatabaseHelper;

public class AlnoroApplication extends Application {

    // the shared preferences file of the app
    public static String PREFS = "in.alnoro.prefs";

    // opened once at start-up; screens read it directly
    public static DatabaseHelper db;

    private static final String TRACKING_ID = "UA-00000000-1";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // crash reporting and phone sign-in
        Fabric.with(this, new Crashlytics(), new Digits());
        db = DatabaseHelper.getInstance(this);
    }

    /**
     * The default tracker, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
