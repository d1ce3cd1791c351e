/*
 * Sends every analytics event along two paths: as a hit to the tracker that the application object
 * provides, and as an asynchronous Retrofit call to the app's own event service. One shared
 * instance holds the Application, which must be the first one passed to getInstance. The three
 * logEvent overloads differ only in what they add to the tracker hit. The server call receives the
 * same fields from all three. Its outcome is only written to the debug log and is never returned
 * to the caller.
 */
package in.alnoro.alnoro.analytics;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.EventService;

import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AnalyticsLogger {
    /**
     * Tag for every debug log line written by the server callbacks.
     */
    private static String TAG = "AnalyticsLogger";
    /**
     * Used both to reach the tracker and to read saved preferences, so it must stay the
     * application object for the whole process.
     */
    private Application app;
    private static AnalyticsLogger logger;

    private AnalyticsLogger(Application app) {
        this.app = app;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their argument,
     * so a different Application passed later has no effect.
     */
    public static AnalyticsLogger getInstance(Application app) {
        if(logger == null)
            logger = new AnalyticsLogger(app);
        return logger;
    }

    /**
     * The tracker category gets the "app.android." prefix, so "feed" becomes "app.android.feed",
     * but the server receives the bare category. The value is sent only to the tracker.
     */
    public void logEvent(String category, String action, String label, String by, int value){
        // The stored Application must be a AlnoroApplication, or this cast throws
        // ClassCastException.
        Tracker t = ((AlnoroApplication)app).getDefaultTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                            .setCategory("app.android."+category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value)
                            .build());

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // A new client and Retrofit instance are built on every call, so no connection state is
        // shared between events.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(NetworkUtils.NEW_API_URL).addConverterFactory(GsonConverterFactory.create()).build();
        EventService service = retrofit.create(EventService.class);
        SharedPreferences settings = app.getSharedPreferences(AlnoroApplication.PREFS, 0);
        // Reads the token from the AlnoroApplication.PREFS file in private mode. If no token is
        // saved, the default string is sent as the token.
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        // The timestamp is the current time in epoch milliseconds as a decimal string, read when
        // the call is built rather than when it reaches the server.
        Call<ResponseBody> feedCall = service.log(action,by,category,label,new Date().getTime()+"","",token);
        // enqueue returns at once, so logEvent finishes before the server answers.
        feedCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An HTTP error reply reaches this method, not onFailure, and is dropped without a
                // log line.
                if(response.isSuccess())
                    Log.d(TAG,"Successfully Logged Event");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Runs when no HTTP reply arrives, for example on a network error; if the
                // Throwable has no message, "null" is logged.
                Log.d(TAG,"Error from server "+t.getMessage());
            }
        });
    }

    /**
     * Adds the custom dimension, at index 3, to the tracker hit only. The server call does not
     * receive it.
     */
    public void logEvent(String category, String action, String label, String by, int value, String custom_dimension){
        Tracker t = ((AlnoroApplication)app).getDefaultTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("app.android."+category)
                .setAction(action)
                .setCustomDimension(3, custom_dimension)
                .setLabel(label)
                .setValue(value)
                .build());

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        EventService service = retrofit.create(EventService.class);
        SharedPreferences settings = app.getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        // The server receives the same arguments as in the shorter overload, so custom_dimension
        // never reaches it.
        Call<ResponseBody> feedCall = service.log(action,by,category,label,new Date().getTime()+"","",token);
        feedCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccess())
                    Log.d(TAG,"Successfully Logged Event");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG,"Error from server "+t.getMessage());
            }
        });
    }


    /**
     * Adds timeTaken as custom metric 1 on top of the dimension. Like the dimension, it goes only
     * to the tracker hit.
     */
    public void logEvent(String category, String action, String label, String by, int value, String custom_dimension, long timeTaken){
        Tracker t = ((AlnoroApplication)app).getDefaultTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("app.android."+category)
                .setAction(action)
                .setCustomDimension(3, custom_dimension)
                .setCustomMetric(1, timeTaken)
                .setLabel(label)
                .setValue(value)
                .build());

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        Retrofit retrofit = new Retrofit.Builder().client(okHttpClient).baseUrl(NetworkUtils.NEW_API_URL).addConverterFactory(GsonConverterFactory.create()).build();
        EventService service = retrofit.create(EventService.class);
        SharedPreferences settings = app.getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        // timeTaken is not passed here; the server cannot tell this event from one logged by the
        // shorter overloads.
        Call<ResponseBody> feedCall = service.log(action,by,category,label,new Date().getTime()+"","",token);
        feedCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccess())
                    Log.d(TAG,"Successfully Logged Event");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG,"Error from server "+t.getMessage());
            }
        });
    }
}
