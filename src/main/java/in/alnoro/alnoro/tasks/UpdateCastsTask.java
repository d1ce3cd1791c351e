/*
 * Runs on a background thread to save a batch of episodes. Each item is marked as an episode and
 * takes the listening, subscription and download state already stored under the same id. It is
 * then written back through createCast. The merged list is posted on the default EventBus from the
 * main thread.
 */
package in.alnoro.alnoro.tasks;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;

import java.util.List;

public class UpdateCastsTask extends AsyncTask<List<Series>, Void, List<Series>> {
    private static String TAG = UpdateCastsTask.class.getSimpleName();
    private DatabaseHelper dbHelper;

    public UpdateCastsTask(DatabaseHelper db) {
        dbHelper = db;
    }

    @Override
    protected List<Series> doInBackground(List<Series>... incoming) {
        List<Series> new_series = incoming[0];
        for (Series cast : new_series) {
            cast.setType(Series.CAST_EPISODE);
            Series db_record = dbHelper.getCast(cast.getId());

            if (db_record != null) {
                cast.setPlayProgress(db_record.getPlayProgress());
                // A stored duration of zero or less is not copied, so the incoming duration is
                // kept in that case.
                if(db_record.getDuration() > 0)
                    cast.setDuration(db_record.getDuration());
                cast.setSubscribed(db_record.getSubscribed());
                cast.setHeard(db_record.getHeard());
                cast.setListened(db_record.getListened());
                cast.setDownloaded(db_record.isDownloaded());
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
