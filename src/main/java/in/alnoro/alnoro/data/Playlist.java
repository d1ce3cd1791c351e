/*
 * Holds an ordered list of Series that starts empty and can be swapped whole through setEpisodes.
 */
package in.alnoro.alnoro.data;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private List<Series> episodes = new ArrayList<Series>();

    public void setEpisodes(List<Series> episodes) {
        this.episodes = episodes;
    }

    public List<Series> getEpisodes() {
        return episodes;
    }
}
