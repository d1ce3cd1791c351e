/*
 * Carries a Series and a UserProfile, both null at first; a holder may fill either or both through
 * the setters, so readers should check each for null.
 */
package in.alnoro.alnoro.events;

import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.data.UserProfile;

public class UpdateEvent {

    private Series episode;
    private UserProfile profile;

    public Series getEpisode() {
        return episode;
    }

    public void setEpisode(Series episode) {
        this.episode = episode;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }
}
