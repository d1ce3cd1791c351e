/*
 * Event carrying a track's length and current position, so a listener can show how far playback
 * has gone.
 */
package in.alnoro.alnoro.events;

public class ProgressEvent {
    // both in milliseconds
    private int max;
    private int progress;

    public ProgressEvent(int max, int progress)
    {
        this.max=max;
        this.progress=progress;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }
}
