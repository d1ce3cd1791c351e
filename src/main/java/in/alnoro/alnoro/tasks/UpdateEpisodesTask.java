/*
 * Stores a batch of episodes in the background, merging stored progress, duration, heard,
 * subscription and download state for ids already saved. The listened flag is not copied. The
 * result is announced as a NewEpisodesEvent rather than as a bare list.
 */
package in.alnoro.alnoro.tasks;

import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.NewEpisodesEvent;

import java.util.List;

public class UpdateEpisodesTask extends AsyncTask<List<Series>, Void, List<Series>> {
    private static String TAG = "SyncCasts";
    private DatabaseHelper dbHelper;

    public UpdateEpisodesTask(DatabaseHelper db) {
        dbHelper = db;
    }

    @Override
    protected List<Series> doInBackground(List<Series>... episodeList) {
        List<Series> new_series = episodeList[0];
        for (Series cast : new_series) {
            cast.setType(Series.CAST_EPISODE);
            Series n_cast = dbHelper.getCast(cast.getId());
            if (n_cast != null) {
                cast.setPlayProgress(n_cast.getPlayProgress());
                // Only a positive stored duration overrides the one that came from the server.
                if(n_cast.getDuration() > 0)
                    cast.setDuration(n_cast.getDuration());
                cast.setHeard(n_cast.getHeard());
                cast.setSubscribed(n_cast.getSubscribed());
                cast.setDownloaded(n_cast.isDownloaded());
            }
            dbHelper.createCast(cast);
        }
        return new_series;
    }

    @Override
    protected void onPostExecute(List<Series> episodes) {
        // An empty batch posts nothing, so subscribers only hear of a sync that brought at least
        // one episode.
        if (episodes.size() > 0) {
            EventBus.getDefault().post(new NewEpisodesEvent(episodes));
        }
    }
}
