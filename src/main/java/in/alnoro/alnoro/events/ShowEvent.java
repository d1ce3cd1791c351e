/*
 * Wraps one untyped item, set at construction and replaceable through setItem.
 */
package in.alnoro.alnoro.events;

public class ShowEvent {
    private Object item;

    public ShowEvent(Object it){
        item=it;
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }
}
