/*
 * Carries an int seek target, set at construction and changeable through setSeekTo.
 */
package in.alnoro.alnoro.events;

public class ForwardEvent {
    private int seekTo;

    public ForwardEvent(int sto)
    {
        seekTo=sto;
    }

    public int getSeekTo() {
        return seekTo;
    }

    public void setSeekTo(int seekTo) {
        this.seekTo = seekTo;
    }
}
