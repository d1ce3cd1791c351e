// Stand-in for Fabric (io.fabric.sdk.android, not served), the loader of the Crashlytics and
// Digits kits: Fabric.with marks it initialised and tracks the resumed activity for Digits.
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class Fabric {
    private static Fabric singleton;
    private Activity currentActivity;

    public static Fabric with(Context context, Kit... kits) {
        final Fabric fabric = new Fabric();
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                fabric.currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (fabric.currentActivity == activity) {
                    fabric.currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        singleton = fabric;
        return fabric;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /**
     * The resumed activity of the app Fabric.with was last given, or null.
     */
    public static Activity getCurrentActivity() {
        return singleton == null ? null : singleton.currentActivity;
    }
}
