package in.alnoro.alnoro.ui;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.gson.JsonObject;

import in.alnoro.alnoro.R;

/**
 * Base class for any activity that uses network requests for fetch data
 */
public abstract class NetworkFragmentActivity extends FragmentActivity {

    /**
     * Use this TAG while logging
     */
    private static String TAG = NetworkFragmentActivity.class.getSimpleName();

    /**
     * Called when the server responds to the request and the content is sent back as a json
     */
    public abstract void onNetworkJSONLoad(JsonObject result);

    /**
     * Call when the request is still loading
     */
    public abstract void showActivityIndicator(Boolean show);

    /**
     * Indicates if the network call is already in progress and must not be executed multiple times
     */
    public abstract Boolean isActivityInProgress();

    /**
     * Callback for error when call to server fails
     */
    public void onNetworkServiceError() {
        if(isOnline())
            Toast.makeText(this, getResources().getString(R.string.error_generic_server), Toast.LENGTH_SHORT).show();
    }

    /**
     * Utility method to check if Internet is available
     */
    protected boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
