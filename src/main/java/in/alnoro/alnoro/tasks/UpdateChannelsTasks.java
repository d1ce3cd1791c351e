/*
 * Saves a batch of series on a background thread and marks each one as a series. For an id that
 * already exists, only the stored subscription value is kept. The whole list is then posted on the
 * default EventBus.
 */
package in.alnoro.alnoro.tasks;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;

import java.util.List;

public class UpdateChannelsTasks extends AsyncTask<List<Series>, Void, List<Series>> {
    private static String TAG = UpdateChannelsTasks.class.getSimpleName();
    private DatabaseHelper dbHelper;

    public UpdateChannelsTasks(DatabaseHelper db) {
        dbHelper = db;
    }

    @Override
    protected List<Series> doInBackground(List<Series>... incoming) {
        List<Series> new_series = incoming[0];
        for (Series cast : new_series) {
            cast.setType(Series.CAST_SERIES);
            Series n_cast = dbHelper.getCast(cast.getId());
            // A new id keeps whatever subscription value the incoming object already carries.
            if (n_cast != null) {
                cast.setSubscribed(n_cast.getSubscribed());
            }
            dbHelper.createCast(cast);
        }
        return new_series;
    }

    @Override
    protected void onPostExecute(List<Series> series) {
        EventBus.getDefault().post(series);
    }
}
