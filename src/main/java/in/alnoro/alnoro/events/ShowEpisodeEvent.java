/*
 * Carries a Series set at construction, which setEpisode can replace later; a null argument is
 * stored as given.
 */
package in.alnoro.alnoro.events;

import in.alnoro.alnoro.data.Series;

public class ShowEpisodeEvent {
    private Series episode;

    public ShowEpisodeEvent(Series ep){
        episode=ep;
    }
    public Series getEpisode() {
        return episode;
    }

    public void setEpisode(Series episode) {
        this.episode = episode;
    }
}
