/*
 * Bundles a status string, one Series as the cast and a list of Series as episodes, read and
 * replaced through plain getters and setters.
 */
package in.alnoro.alnoro.data;

import java.util.ArrayList;
import java.util.List;

public class CastResults {
    private String status;
    private Series cast;
    /**
     * Starts empty, so getEpisodes gives null only after setEpisodes(null).
     */
    private List<Series> episodes=new ArrayList<Series>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Series getCast() {
        return cast;
    }

    public void setCast(Series cast) {
        this.cast = cast;
    }

    public List<Series> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<Series> episodes) {
        this.episodes = episodes;
    }


}
