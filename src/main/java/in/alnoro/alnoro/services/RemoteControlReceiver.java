/*
 * Maps each incoming broadcast to at most one MediaPlaybackService action and starts the service
 * with it. The two notification actions map one to one, a media-button key goes through actionFor,
 * and any other broadcast does nothing. For the toggle keys the choice reads the service's static
 * currentPlaying, so the result depends on what the service holds at that moment.
 */
package in.alnoro.alnoro.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import in.alnoro.alnoro.data.Series;

/**
 * Hands media buttons and the play/pause taps of the notification to MediaPlaybackService.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    /**
     * Actions of the notification's own broadcasts, translated below to the service's actions with
     * the same meaning.
     */
    private static final String ACTION_PAUSE = "in.alnoro.ACTION_PAUSE";
    private static final String ACTION_RESUME = "in.alnoro.ACTION_RESUME";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null;
        if (ACTION_PAUSE.equals(intent.getAction())) {
            action = MediaPlaybackService.ACTION_PAUSE;
        } else if (ACTION_RESUME.equals(intent.getAction())) {
            action = MediaPlaybackService.ACTION_RESUME;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // A press sends a down and an up; only the down acts.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                action = actionFor(event.getKeyCode());
            }
        }
        // An unknown action, a missing key event, an up event or an unmapped key all leave action
        // null, so the service is not started.
        if (action != null) {
            Intent service = new Intent(context, MediaPlaybackService.class);
            service.setAction(action);
            context.startService(service);
        }
    }

    private static String actionFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return MediaPlaybackService.ACTION_RESUME;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return MediaPlaybackService.ACTION_PAUSE;
            // The toggle keys give pause only when an item is loaded and marked playing; with
            // nothing loaded they give resume.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                Series playing = MediaPlaybackService.currentPlaying;
                return (playing != null && playing.isPlaying())
                        ? MediaPlaybackService.ACTION_PAUSE : MediaPlaybackService.ACTION_RESUME;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return MediaPlaybackService.ACTION_NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return MediaPlaybackService.ACTION_BACK;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return MediaPlaybackService.ACTION_STOP;
            default:
                return null;
        }
    }
}
