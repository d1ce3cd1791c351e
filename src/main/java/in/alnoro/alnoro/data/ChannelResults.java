/*
 * Bundles a status string, a list of Series as casts and a ts string, each read and replaced
 * through plain getters and setters.
 */
package in.alnoro.alnoro.data;

import java.util.ArrayList;
import java.util.List;

public class ChannelResults {
    private String status;
    /**
     * Starts empty; setCasts stores the caller's list itself, so later changes to that list show
     * here.
     */
    private List<Series> casts=new ArrayList<Series>();
    private String ts;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Series> getCasts() {
        return casts;
    }

    public void setCasts(List<Series> chans) {
        this.casts = chans;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
