/*
 * Gson holder for the server's topic names; a missing topics key leaves the empty list.
 */
package in.alnoro.alnoro.data;

import java.util.ArrayList;
import java.util.List;

public class TopicResults {
    private List<String> topics=new ArrayList<String>();

    public List<String> getTopics() {
        return topics;
    }
}
