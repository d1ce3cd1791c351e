/*
 * Carries a Series that stays null after the no-argument constructor until setEpisode sets it.
 */
package in.alnoro.alnoro.events;

import in.alnoro.alnoro.data.Series;

public class PlayStartEvent {
    private Series episode;

    public PlayStartEvent(){

    }

    public Series getEpisode() {
        return episode;
    }

    public void setEpisode(Series episode) {
        this.episode = episode;
    }
}
