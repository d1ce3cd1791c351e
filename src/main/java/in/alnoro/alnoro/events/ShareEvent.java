/*
 * Wraps one untyped object given at construction, readable but not replaceable.
 */
package in.alnoro.alnoro.events;

public class ShareEvent {
    private Object dataToShare;

    public ShareEvent(Object ep){
        dataToShare=ep;
    }
    public Object getDataToShare() {
        return dataToShare;
    }

}
