/*
 * Event carrying the topic a search should run for.
 */
package in.alnoro.alnoro.events;

public class SearchEvent {
    private String topic;

    public SearchEvent(String topic){
        this.topic=topic;
    }

    public String getTopic() {
        return topic;
    }
}
