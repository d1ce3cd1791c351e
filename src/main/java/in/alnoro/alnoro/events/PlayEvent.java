/*
 * Carries a Series to play with flags for playing all, firing a play trigger, showing a card and
 * loading related items, plus a source label.
 */
package in.alnoro.alnoro.events;

import in.alnoro.alnoro.data.Series;

public class PlayEvent {

    private boolean playAll;

    private Series episode;

    private boolean triggerPlayEvent;

    private boolean displayCard;

    private boolean loadRelated;

    /**
     * Never null unless setSource(null) is called, since the constructor sets it.
     */
    private String source;


    /**
     * Defaults: triggerPlayEvent and loadRelated start true and source starts as "NONE", while
     * playAll and displayCard stay false as Java leaves unset booleans.
     */
    public PlayEvent(Series ep)
    {
        episode=ep;
        triggerPlayEvent=true;
        loadRelated=true;
        source="NONE";
    }

    public Series getEpisode() {
        return episode;
    }

    public void setPlayAll(boolean playAll) {
        this.playAll=playAll;
    }

    public boolean isPlayAll() {
        return playAll;
    }
    public void setEpisode(Series episode) {
        this.episode=episode;
    }

    public void setTriggerPlayEvent(boolean triggerPlayEvent) {
        this.triggerPlayEvent=triggerPlayEvent;
    }

    public boolean isTriggerPlayEvent() {
        return triggerPlayEvent;
    }

    public void setDisplayCard(boolean displayCard) {
        this.displayCard = displayCard;
    }

    public boolean isDisplayCard() {
        return displayCard;
    }

    public boolean isLoadRelated() {
        return loadRelated;
    }

    public void setLoadRelated(boolean loadRelated) {
        this.loadRelated = loadRelated;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
