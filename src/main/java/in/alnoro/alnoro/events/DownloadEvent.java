/*
 * Carries the Series to act on, fixed at construction, and a stop flag that starts false until
 * setStop changes it.
 */
package in.alnoro.alnoro.events;

import in.alnoro.alnoro.data.Series;

public class DownloadEvent {
    private boolean stop;
    private Series episode;

    public DownloadEvent(Series ep){
        episode=ep;
    }
    public Series getEpisode() {
        return episode;
    }


    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
