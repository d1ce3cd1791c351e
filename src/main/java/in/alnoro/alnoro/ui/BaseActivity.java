/*
 * Base activity that connects screens to the media playback service, the system DownloadManager,
 * connectivity broadcasts and the EventBus. onStart registers with the bus, binds the service and
 * registers the download and network receivers; onStop undoes each of these, so the two must stay
 * paired. Episode downloads are saved as Downloads/alnoro/<episode id>. The downloads and
 * runningDownloads maps link DownloadManager ids and episode ids in both directions until
 * updateStatus clears them. syncCasts fetches channels changed since the stored sync time, hands
 * them to UpdateChannelsTasks and saves the server's new time.
 */
package in.alnoro.alnoro.ui;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.analytics.AnalyticsLogger;
import in.alnoro.alnoro.data.ChannelResults;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.SearchEvent;
import in.alnoro.alnoro.events.ShareEvent;
import in.alnoro.alnoro.events.UpdateEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.network.services.CastService;
import in.alnoro.alnoro.services.MediaPlaybackService;
import in.alnoro.alnoro.tasks.UpdateChannelsTasks;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class BaseActivity extends AppCompatActivity {
    private static String TAG = BaseActivity.class.getSimpleName();
    /**
     * Assigned in onServiceConnected and null before the first binding; mBound tells whether the
     * binding is currently live.
     */
    protected MediaPlaybackService mService;
    /**
     * Used here only for analytics labels; when it is null, events are logged as "Guest".
     */
    protected UserProfile currentUser;
    protected EventBus bus = EventBus.getDefault();
    protected boolean mBound = false;
    /**
     * Registered for CONNECTIVITY_ACTION in onStart and unregistered in onStop.
     */
    BroadcastReceiver networkChangeReceiver = new NetworkChangeReceiver();

    class NetworkChangeReceiver extends BroadcastReceiver {

        private static final String LOG_TAG = "NetworkChangeReceiver";
        /**
         * Starts false, so the first connected broadcast calls onConnected. Later connected
         * broadcasts do nothing until a disconnected one resets it, and it keeps its value across
         * stop and start because the receiver is a field of the activity.
         */
        private boolean isConnected = false;

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // The returned boolean is not used; only the logging, the toast and the onConnected
            // call matter here.
            isNetworkAvailable(context);
        }


        /**
         * A missing ConnectivityManager, no active network or any state other than CONNECTED all
         * fall through to the disconnected branch. That branch shows the toast on every such
         * broadcast, not only on a change of state.
         */
        private boolean isNetworkAvailable(final Context context) {

            final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivity != null) {

                final NetworkInfo info = connectivity.getActiveNetworkInfo();

                if (info != null) {

                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        if (!isConnected) {
                            Log.v(LOG_TAG, "Now you are connected to Internet!");
                            isConnected = true;
                            onConnected();
                        }

                        return true;
                    }
                }
            }

            Log.v(LOG_TAG, "You are not connected to Internet!");
            Toast.makeText(context, "Disconnected, please check your network connection", Toast.LENGTH_SHORT).show();
            isConnected = false;
            return false;
        }
    }

    /**
     * Hook for subclasses, called from the receiver on each change to connected; the base version
     * does nothing.
     */
    protected void onConnected() {

    }

    /**
     * Bound in onStart with BIND_AUTO_CREATE and unbound in onStop.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            MediaPlaybackService.LocalBinder binder = (MediaPlaybackService.LocalBinder) service;
            mService = binder.getService();
            // If the service already has a current item, a PlayEvent for it is posted with its
            // trigger flag set to false.
            Series playing = mService.getCurrentPlaying();
            if (playing != null) {
                PlayEvent evt = new PlayEvent(playing);
                evt.setTriggerPlayEvent(false);
                EventBus.getDefault().post(evt);
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Maps a DownloadManager id to the episode object that requested it; onComplete ignores ids
     * missing from this map.
     */
    protected HashMap<Long, Series> downloads;
    /**
     * Maps an episode id to its DownloadManager id so cancelDownload can remove the request. Both
     * maps are created per activity instance in onCreate, filled together in downloadMedia and
     * cleared together in updateStatus.
     */
    protected HashMap<String, Long> runningDownloads;
    private DownloadManager mgr;
    /**
     * Id returned by the most recent enqueue.
     */
    private long lastDownload;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloads = new HashMap<>();
        runningDownloads = new HashMap<>();

        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    protected boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    protected boolean isOnWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return (mWifi != null && mWifi.isConnected() && mWifi.getType()==ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Removes the tracked download if there is one, deletes Downloads/alnoro/<episode id>, and
     * clears the subscription on the object and in the database.
     */
    protected void cancelDownload(Series episode) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        mgr.query(query).close();
        // Only a download queued by this activity instance is found in runningDownloads.
        if (runningDownloads.containsKey(episode.getId())) {
            mgr.remove(runningDownloads.get(episode.getId()));
        }
        // Also remove any old downloaded episodes
        File download_file = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS) + "/alnoro",
                episode.getId());
        // The result of delete is not checked; the subscription is cleared either way.
        if (download_file.exists()) {
            download_file.delete();
        }
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        // Subscription 0 is saved through updateSubscription even when nothing had been
        // downloaded.
        episode.setSubscribed(0);
        dbHelper.updateSubscription(episode);
    }

    /**
     * Creates Downloads/alnoro on first use. It queues a download only when the file is not
     * already there and no pending, running or paused download has the same URI.
     */
    protected void downloadMedia(Series episode) {
        File downloadDirectory = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "alnoro");
        // On first creation the folder gets an empty .nomedia file, which media scanners take as a
        // sign to skip the folder. A failure to create it is only printed, and the download still
        // goes ahead.
        if(!downloadDirectory.exists()) {
            downloadDirectory.mkdir();
            try {
                File nomedia = new File(downloadDirectory, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // updateDownloadedFile sets the downloaded flag when the file is found, so this check has
        // that side effect. Because of short-circuiting, the queue is only queried when no file
        // exists.
        if(!updateDownloadedFile(episode) && !inDownloadQueue(episode)) {
            AnalyticsLogger.getInstance(getApplication()).logEvent("feed", "episode.download", episode.getName(), currentUser != null ? currentUser.getId() : "Guest", 1, episode.getCatId());
            String urlDownload;
            // Missing media, the old alnoro.in host or a relative API path goes through the serve
            // endpoint. Example: id "42" gives NEW_API_URL + "/api/v1/episode/42/serve".
            // inDownloadQueue compares COLUMN_URI against this same rule, so the two must stay
            // identical.
            if (episode.getMedia() == null ||
                    episode.getMedia().startsWith("http://www.alnoro.in") ||
                    episode.getMedia().startsWith("/api/v1/episode")) {
                urlDownload = NetworkUtils.NEW_API_URL + "/api/v1/episode/" + episode.getId() + "/serve";
            } else {
                urlDownload = episode.getMedia();
            }
            Log.d(TAG, "Downloading from " + urlDownload + " : " + episode.getMedia());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlDownload));
            request.setDescription(episode.getName());
            request.setTitle("Downloading " + episode.getName());
            request.allowScanningByMediaScanner();

            // Wi-Fi only and no roaming: on mobile data the request stays in the queue, which is
            // why the else branch below shows a toast instead of setting downloading.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
                /* Show the notification while downloading and after completion. */
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The file name is the bare episode id with no extension, the same path that
            // cancelDownload and updateDownloadedFile check.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "alnoro" + "/" + episode.getId());

            // Both maps get the new id, so onComplete can find the episode and cancelDownload can
            // find the request.
            lastDownload = mgr.enqueue(request);
            downloads.put(lastDownload, episode);
            runningDownloads.put(episode.getId(), lastDownload);
            // The downloading flag is set only if Wi-Fi is the active network at the moment of
            // enqueueing.
            if (isOnWifi()) {
                episode.setDownloading(true);
            } else {
                Toast.makeText(BaseActivity.this, episode.getName() + " is now queued for download on a wifi network.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scans every pending, running or paused download the DownloadManager returns, not only those
     * in runningDownloads. Only an exact string match between COLUMN_URI and the URL built for
     * this episode counts as queued.
     */
    private boolean inDownloadQueue(Series episode) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor cursor = mgr.query(query);
        if (cursor.moveToFirst()) {
            do {
                String urlDownload;
                if (episode.getMedia() == null ||
                        episode.getMedia().startsWith("http://www.alnoro.in") ||
                        episode.getMedia().startsWith("/api/v1/episode")) {
                    urlDownload = NetworkUtils.NEW_API_URL + "/api/v1/episode/" + episode.getId() + "/serve";
                } else {
                    urlDownload = episode.getMedia();
                }
                Log.d(TAG, "Download already exists for " + urlDownload);
                if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)).equals(urlDownload)) {
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }

    /**
     * Returns whether Downloads/alnoro/<id> exists and sets the episode's downloaded flag when it
     * does. It never clears the flag when the file is missing.
     */
    private boolean updateDownloadedFile(Series episode) {
        boolean fileExists = false;
        File download_file = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS) + "/alnoro",
                episode.getId());
        if (download_file.exists()) {
            fileExists=true;
            String path = download_file.getAbsolutePath();
            Log.d(TAG, "Checking for Downloaded media at " + path);
            episode.setDownloaded(true);
        }
        return fileExists;
    }

    /**
     * Registered in onStart for both completion and notification-click broadcasts.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            // A click broadcast does not carry this extra, so getLong yields 0 there; the id
            // matters only for completion broadcasts.
            Long downloaded_id = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

            // remove drops each clicked download from the DownloadManager, which also deletes its
            // file, and an UpdateEvent is posted afterwards.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // a click names its downloads in an array of its own
                mgr.remove(extras.getLongArray(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS));
                EventBus.getDefault().post(new UpdateEvent());
            } else if (downloads.containsKey(downloaded_id)) {
                updateStatus(downloaded_id);
            }
        }
    };

    /**
     * Looks up one download by id, and any status other than running ends its tracking. Success
     * marks the episode downloaded, while failed, paused or pending mark it not downloaded. In
     * every case downloading is cleared and the id is dropped from both maps. Example: failed
     * download 17 for episode "42" sets downloaded to false and removes 17 and "42".
     */
    protected void updateStatus(long dlid) {
        DownloadManager.Query q = new DownloadManager.Query();
        Cursor cursor = mgr.query(q.setFilterById(dlid));

        if (cursor == null) {
            Toast.makeText(BaseActivity.this, "Download not found!", Toast.LENGTH_LONG).show();
        } else {
            // An id the DownloadManager no longer knows gives an empty cursor and changes nothing.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_RUNNING) {
                    Series episode = downloads.get(dlid);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (episode != null) {
                            episode.setDownloaded(true);
                            episode.setDownloading(false);
                            downloads.remove(dlid);
                            runningDownloads.remove(episode.getId());
                        }
                    } else if (episode != null) {
                        episode.setDownloaded(false);
                        episode.setDownloading(false);
                        downloads.remove(dlid);
                        runningDownloads.remove(episode.getId());
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Requests channels changed since EPISODE_SYNC_TS, which is 0 before the first sync, with
     * 60-second connect and read timeouts. The call runs asynchronously, and Retrofit delivers the
     * callbacks on the Android main thread.
     */
    protected void syncCasts() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(60L, TimeUnit.SECONDS)
                .connectTimeout(60L, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkUtils.NEW_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        CastService service = retrofit.create(CastService.class);

        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        String token = settings.getString(NetworkUtils.TOKEN, "YOUR_API_TOKEN");

        Call<ChannelResults> feedCall = service.getCasts(1, settings.getLong(Constants.EPISODE_SYNC_TS, 0), token);

        feedCall.enqueue(new retrofit2.Callback<ChannelResults>() {
            @Override
            public void onResponse(Call<ChannelResults> call, retrofit2.Response<ChannelResults> response) {

                // A non-success HTTP response is ignored, and the stored timestamp stays as it
                // was.
                if (response.isSuccess()) {
                    // The server sends ts as a decimal string; parsing it as a double and casting
                    // truncates it, so "1450000000.75" becomes 1450000000.
                    long updatedTS = (long) Double.parseDouble(response.body().getTs());
                    new UpdateChannelsTasks(DatabaseHelper.getInstance(BaseActivity.this)).execute(response.body().getCasts());
                    // The new timestamp is stored as soon as the background task starts, without
                    // waiting for its database writes to finish.
                    updateSyncTimestamp(updatedTS);
                }
            }

            // Failures are only logged; the timestamp is unchanged, so the next sync asks from the
            // same point.
            @Override
            public void onFailure(Call<ChannelResults> call, Throwable t) {
                Log.d(TAG, "Error from server " + t.getMessage());
            }
        });
    }

    /**
     * commit writes the preference synchronously on the calling thread; its boolean result is not
     * used.
     */
    protected void updateSyncTimestamp(long time) {
        SharedPreferences settings = getSharedPreferences(AlnoroApplication.PREFS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(Constants.EPISODE_SYNC_TS, time);
        editor.commit();
    }

    /**
     * Turns a DownloadManager status into a short user message; any unknown code gets the fallback
     * text.
     */
    private String statusMessage(int status) {
        String msg = "";
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;
            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;
            default:
                msg = "Download is nowhere in sight";
                break;
        }
        return (msg);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsLogger.getInstance(getApplication()).logEvent("screen", "view",
                this.getLocalClassName(),
                (currentUser != null ? currentUser.getName() : "Guest"),
                1);

        // greenrobot EventBus throws if the same subscriber registers twice, so the check keeps
        // repeated starts from failing.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }

        Intent intent = new Intent(BaseActivity.this, MediaPlaybackService.class);
        // BIND_AUTO_CREATE creates the playback service if needed; the binding lasts until
        // unbindService in onStop.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter ift = new IntentFilter();
        ift.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ift.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // Both receivers only run between onStart and onStop, so download and network broadcasts
        // that arrive while the activity is stopped are not handled here.
        BaseActivity.this.registerReceiver(onComplete, ift);
        BaseActivity.this.registerReceiver(networkChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each of these calls mirrors a registration in onStart; unregistering a receiver that is
        // not registered throws.
        bus.unregister(this);
        if (mConnection != null) {
            unbindService(mConnection);
        }
        BaseActivity.this.unregisterReceiver(onComplete);
        BaseActivity.this.unregisterReceiver(networkChangeReceiver);
    }

    /**
     * EventBus calls this subscriber by its onEvent name. Only Series data is shared, as a
     * plain-text chooser holding the name and a render link. Example: id 42 gives SHARE_URL +
     * "/api/episode/42/render". Any other data type is ignored.
     */
    public void onEvent(ShareEvent event) {
        Object data = event.getDataToShare();
        if (data instanceof Series) {
            Series series = (Series) data;
            AnalyticsLogger.getInstance(getApplication()).logEvent("feed", "episode.share", series.getName(), currentUser != null ? currentUser.getName() : "Guest", 1, series.getCatId());
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out - " + series.getName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, series.getName() + "\n" + NetworkUtils.SHARE_URL + "/api/episode/" + series.getId() + "/render");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share with"));
        }
    }

    public void onEvent(SearchEvent searchEvent) {
        // A null topic is ignored. Otherwise SearchResultsActivity opens with the topic as the
        // search query and query_facet set to "cat".
        if (searchEvent.getTopic() != null) {
            AnalyticsLogger.getInstance(getApplication()).logEvent("feed", "search.topic", searchEvent.getTopic(), currentUser != null ? currentUser.getName() : "Guest", 1);
            Intent intent = new Intent(this, SearchResultsActivity.class);
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, searchEvent.getTopic());
            intent.putExtra("query_facet", "cat");
            startActivity(intent);
        }
    }
}
