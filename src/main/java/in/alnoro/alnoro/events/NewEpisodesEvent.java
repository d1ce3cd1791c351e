/*
 * Carries a list of Series given at construction; it keeps the caller's list itself, so later
 * changes to it are visible through getNewEpisodes.
 */
package in.alnoro.alnoro.events;

import in.alnoro.alnoro.data.Series;

import java.util.List;

public class NewEpisodesEvent  {
    private List<Series> newEpisodes;
    public NewEpisodesEvent(List<Series> eps)
    {
        newEpisodes=eps;
    }

    public List<Series> getNewEpisodes() {
        return newEpisodes;
    }

    public void setNewEpisodes(List<Series> newEpisodes) {
        this.newEpisodes = newEpisodes;
    }
}
