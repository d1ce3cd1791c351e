/*
 * Gson wrapper for a server answer that carries a single episode.
 */
package in.alnoro.alnoro.data;

public class EpisodeResult {
    private Series episode;

    public Series getEpisode() {
        return episode;
    }
}
