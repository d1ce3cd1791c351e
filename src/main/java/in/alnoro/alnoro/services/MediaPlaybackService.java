/*
 * Runs audio playback in the background. Start intents carrying the ACTION_ strings arrive in
 * onStartCommand and are turned into play, pause, resume, seek, next, previous, echo and stop
 * operations on one MediaPlayer. A play goes through processPlayRequest, then startPlayback (audio
 * focus), then playTrack (choose a source, prepareAsync), then onPrepared, which starts the sound,
 * sets mediaReady and runs any pause queued while preparing; on completion, playNextOrStop moves
 * along the playlist that bound clients set through LocalBinder. The fields currentPlaying,
 * mMediaPlayer, mediaReady, pausedPlayback and action_queue hold the shared state. A 100 ms
 * handler loop posts ProgressEvents, and progress is saved to the database on pause, switch and
 * completion.
 */
package in.alnoro.alnoro.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import in.alnoro.alnoro.R;
import in.alnoro.alnoro.AlnoroApplication;
import in.alnoro.alnoro.data.Constants;
import in.alnoro.alnoro.data.DatabaseHelper;
import in.alnoro.alnoro.data.Playlist;
import in.alnoro.alnoro.data.Series;
import in.alnoro.alnoro.events.ForwardEvent;
import in.alnoro.alnoro.events.PlayEvent;
import in.alnoro.alnoro.events.PlayStartEvent;
import in.alnoro.alnoro.events.ProgressEvent;
import in.alnoro.alnoro.events.ShowEpisodeEvent;
import in.alnoro.alnoro.network.NetworkUtils;
import in.alnoro.alnoro.utils.AlbumArtCache;
import in.alnoro.alnoro.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Its state is changed from several places: start intents, MediaPlayer listeners, the audio focus
 * listener, Glide and album-art callbacks, and the handler loop.
 */
public class MediaPlaybackService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    //Service that plays media in background for Alnoro App.
    //Implements playback and notifications for the service
    public static final String ACTION_PLAY = "in.alnoro.action.PLAY";
    /**
     * onStartCommand matches these strings with equals, and the notification's PendingIntents send
     * them. A sender must use exactly these values.
     */
    public static final String ACTION_PAUSE = "in.alnoro.action.PAUSE";
    public static final String ACTION_STOP = "in.alnoro.action.STOP";
    public static final String ACTION_RESUME = "in.alnoro.action.RESUME";
    public static final String ACTION_FORWARD = "in.alnoro.action.FORWARD";
    public static final String ACTION_ECHO = "in.alnoro.action.ECHO";
    public static final String ACTION_NEXT = "in.alnoro.action.NEXT";
    public static final String ACTION_BACK = "in.alnoro.action.BACK";
    /**
     * Static, so it can be read outside the service instance. Null means no episode is loaded.
     * stopPlayer sets it back to null whenever it releases a player.
     */
    public static Series currentPlaying;
    /**
     * Every notify and cancel uses this one id, so each showNotification replaces the previous
     * notification instead of adding another.
     */
    private static int NOTIFICATION_ID = 548853;
    private static String TAG = "AlnoroMediaPlayer";
    private final IBinder mBinder = new LocalBinder();
    private MediaSessionCompat mediaSession;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Only a transient focus loss sets this. A later focus gain then restarts only playback the
     * service paused itself, never a pause the user made.
     */
    private boolean autoPaused = false;
    /**
     * Saved on each successful play request. It is sent back as the "track" extra of the
     * notification's play action.
     */
    private int currentTrackNumber;
    /**
     * True only after a user pause of a prepared, playing player. processPlayRequest then restarts
     * the same episode in place instead of reloading it. stopPlayer clears it, and so does each
     * completed play request.
     */
    private boolean pausedPlayback;
    /**
     * False from the moment a player is created until onPrepared runs. stop, getDuration, seek,
     * resume and the save-progress paths all check it first, because those calls need a prepared
     * player.
     */
    private boolean mediaReady = false;
    private Handler handler;
    /**
     * The cover bitmap from Glide. It is reused as the large icon and in the custom view of every
     * later notification until another load replaces it.
     */
    private Bitmap iconToShow;
    /**
     * The progress loop reposts itself every 100 ms. Only removeCallbacks stops it: onDestroy
     * calls that, and onStartCommand calls it before posting a single fresh copy.
     */
    private Runnable moveSeekBarThread = new Runnable() {

        @Override
        public void run() {
            try {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    int mediaPos_new = mMediaPlayer.getCurrentPosition();
                    int mediaMax_new = mMediaPlayer.getDuration();
                    // When the player reports no duration, the stored duration, kept in seconds,
                    // is turned into ms. For example, a stored 90 gives 90 * 1000 = 90,000 ms.
                    if (mediaMax_new <= 0) {
                        mediaMax_new = (int) currentPlaying.getDuration() * 1000;

                    }
                    // An event is skipped only when both the position and the duration are zero or
                    // less.
                    if (mediaMax_new > 0 || mediaPos_new > 0) {
                        EventBus.getDefault().post(new ProgressEvent(mediaMax_new, mediaPos_new));
                    }
                }
            } catch (IllegalStateException ise) {
                if (Fabric.isInitialized()) {
                    Crashlytics.log(Log.ERROR, TAG, ise.getMessage());
                }
            }
            // The repost sits outside the try. The loop therefore keeps running after an
            // exception, and also while nothing is playing.
            handler.postDelayed(this, 100);

        }
    };

    /**
     * The same listener object is passed to both requestAudioFocus and abandonAudioFocus, which is
     * how the system pairs the two calls.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {

                public void onAudioFocusChange(int focusChange) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Resumes only if the transient-loss branch below paused the player.
                            if (mMediaPlayer != null && autoPaused) {
                                mMediaPlayer.start();
                                autoPaused = false;
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // A permanent loss pauses as the user's pause does and gives up focus.
                            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                                processPauseRequest();
                            }
                            // Focus is given up even when nothing was playing, so no later focus
                            // gain can restart playback.
                            am.abandonAudioFocus(afChangeListener);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Pauses the player directly rather than through processPauseRequest.
                            // So no progress is saved, the notification is left as it is, and
                            // autoPaused marks the pause for resume when focus returns.
                            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();
                                autoPaused = true;
                            }
                            break;
                        // No action is taken for a loss where the player may keep playing quietly.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                }
            };

    /**
     * Bound clients fill this through updatePlaylist. Next, back and completion find their
     * position with indexOf(currentPlaying), which depends on Series.equals.
     */
    private Playlist playlist = new Playlist();
    /**
     * Holds commands that arrive before the player is prepared. Only ACTION_PAUSE is ever added,
     * and at most once. onPrepared takes one entry, and stopPlayer empties it.
     */
    private Queue<String> action_queue = new LinkedList<>();

    public MediaPlaybackService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no action, such as a sticky restart, stops any player and
        // removes the notification.
        if (intent == null || intent.getAction() == null) {
            stopPlayer();
            hideNotification();
            return super.onStartCommand(intent, flags, startId);
        }
        // The session is set up before any branch, so notifications built later in this call have
        // a session token to attach.
        initializeMediaSession();

        if (intent.getAction().equals(ACTION_PLAY)) {
            // Play reads "cast" as the Series parcelable, plus "track" and "position", which both
            // default to 0.
            Series incomingSeries = intent.getParcelableExtra("cast");
            int trackToPlay = intent.getIntExtra("track", 0);
            int trackPos = intent.getIntExtra("position", 0);
            processPlayRequest(incomingSeries, trackToPlay, trackPos);
        } else if (currentPlaying != null && intent.getAction().equals(ACTION_PAUSE)) {
            processPauseRequest();
        } else if (currentPlaying != null && intent.getAction().equals(ACTION_RESUME)) {
            int seekTo = intent.getIntExtra("position", 0);
            processResumeRequest(seekTo);
        } else if (intent.getAction().equals(ACTION_FORWARD)) {
            int seekTo = intent.getIntExtra("position", 0);
            // Takes effect only while the player is prepared and playing. The target is in
            // milliseconds.
            processForwardRequest(seekTo);
        } else if (intent.getAction().equals(ACTION_ECHO)) {
            // Sends the current episode out again, but only while it is actually playing.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                EventBus.getDefault().post(new ShowEpisodeEvent(currentPlaying));
        } else if (intent.getAction().equals(ACTION_NEXT)) {
            // Stays -1 when the playlist is empty, when nothing is current, or when indexOf cannot
            // find the episode. processNextRequest maps -1 to the first episode.
            int idx = -1;
            if (!playlist.getEpisodes().isEmpty() && currentPlaying != null) {
                idx = playlist.getEpisodes().indexOf(currentPlaying);
            }
            processNextRequest(idx);
        } else if (intent.getAction().equals(ACTION_BACK)) {
            processPrevRequest();
        } else if (intent.getAction().equals(ACTION_STOP)) {
            stopPlayer();
        }

        //Keep UI Updated with Player Progress
        handler.removeCallbacks(moveSeekBarThread);
        handler.postDelayed(moveSeekBarThread, 100);

        // After the process is killed, the system restarts the service with a null intent, which
        // the first branch turns into stop and hide.
        return START_STICKY;
    }

    private void hideNotification() {
        //Hide and Cancel any active notification
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Picks the next episode with wrap-around. For example, with 3 episodes, index 2 gives (2+1)%3
     * = 0, the first episode, and index -1 also gives 0. The chosen episode is flagged as playing
     * and handed to processPlayRequest along with its stored progress.
     */
    private void processNextRequest(int index) {
        if (!playlist.getEpisodes().isEmpty()) {
            int i = ((index < 0) ?
                    0 : (index + 1) % playlist.getEpisodes().size());
            Series toPlay = playlist.getEpisodes().get(i);
            Log.d(TAG, "Now playing next episode " + toPlay.getName() + ", " + i);
            toPlay.setPlaying(true);
            processPlayRequest(toPlay, i, toPlay.getPlayProgress());
        }
    }

    /**
     * No wrap-around. indexOf returns -1 when the episode is not found and 0 for the first, and
     * both give 0, so back on the first episode replays it. Index 3 gives 2.
     */
    private void processPrevRequest() {
        if (playlist.getEpisodes().size() > 0) {
            int idx = playlist.getEpisodes().indexOf(currentPlaying);
            idx = (idx <= 0) ? 0 : idx - 1;
            Series toPlay = playlist.getEpisodes().get(idx);
            toPlay.setPlaying(true);
            processPlayRequest(toPlay, idx, toPlay.getPlayProgress());
        }
    }

    /**
     * While playing, the player is paused, sought and started again. When paused or not yet
     * prepared, the request does nothing.
     */
    private void processForwardRequest(int forwardTo) {
        if (mediaReady) {
            if (mMediaPlayer == null) {

            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMediaPlayer.seekTo(forwardTo);
                mMediaPlayer.start();
            }
        }
    }

    /**
     * A position of 0 or less resumes from where the player stopped. Only a positive value seeks
     * first. Either way, the episode is flagged as playing and the notification shows the pause
     * button.
     */
    private void processResumeRequest(int resumeFrom) {
        if (mediaReady) {
            if (mMediaPlayer == null) {

            } else {
                if (!mMediaPlayer.isPlaying()) {
                    if (resumeFrom > 0) {
                        mMediaPlayer.seekTo(resumeFrom);
                    }
                    mMediaPlayer.start();
                }
            }
        }
        currentPlaying.setPlaying(true);
        showNotification(false);
    }

    /**
     * With no player, this does nothing. With a player not yet prepared, it queues one pause for
     * onPrepared. With a prepared, playing player, it pauses, saves progress and keeps a
     * dismissible notification. In every other case it saves progress if possible, releases the
     * player and hides the notification.
     */
    private void processPauseRequest() {
        if (mMediaPlayer != null) {
            if (!mediaReady && !action_queue.contains(ACTION_PAUSE)) {
                Log.d(TAG, "Media not ready, pushing pause to action queue");
                action_queue.add(ACTION_PAUSE);
            } else {

                // The position is read before pausing, so the saved progress matches the point
                // where playback stopped.
                int progress = mMediaPlayer.getCurrentPosition();
                if (mediaReady && mMediaPlayer.isPlaying()) {
                    pausedPlayback = true;
                    mMediaPlayer.pause();
                    currentPlaying.setPlaying(false);
                    updateProgress(progress, mMediaPlayer.getDuration(), currentPlaying);
                    showNotification(true, null, false);
                } else {
                    currentPlaying.setPlaying(false);
                    if (mediaReady) {
                        updateProgress(progress, mMediaPlayer.getDuration(), currentPlaying);
                    }
                    // stopPlayer also sets currentPlaying to null. So the PlayEvent below is
                    // posted only after a real pause, never after a stop.
                    stopPlayer();
                    hideNotification();
                }

                if (currentPlaying != null) {
                    currentPlaying.setPlaying(false);
                    PlayEvent pev = new PlayEvent(currentPlaying);
                    pev.setSource(TAG);
                    pev.setTriggerPlayEvent(false);
                    pev.setLoadRelated(false);
                    EventBus.getDefault().post(pev);
                }
                // Passing false leaves the posted notification in place while the service leaves
                // the foreground.
                stopForeground(false);
            }
        }
    }

    /**
     * The episode id and a playing flag are saved to preferences first, so incomingSeries must not
     * be null. A different episode saves the old one's progress if it was prepared, then stops the
     * old player and starts the new one. The same episode after a user pause restarts in place.
     * The same episode while playing or preparing changes no player state.
     */
    private void processPlayRequest(Series incomingSeries, int trackNumber, int trackPosition) {
        SharedPreferences sp = getSharedPreferences(AlnoroApplication.PREFS, 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(Constants.PREFS_CURRENT_PLAYING, incomingSeries.getId());
        ed.putBoolean(Constants.PREFS_PLAY_STATUS, true);
        ed.commit();

        if (currentPlaying == null) {
            startPlayback(incomingSeries);
        } else if (!currentPlaying.equals(incomingSeries)) {
            if (mMediaPlayer != null) {
                if (mediaReady) {
                    int progress = mMediaPlayer.getCurrentPosition();
                    updateProgress(progress, mMediaPlayer.getDuration(), currentPlaying);
                }
            }
            // stopPlayer sets currentPlaying to null, so it must come after the comparisons and
            // the progress save that read currentPlaying.
            stopPlayer();
            startPlayback(incomingSeries);
        } else if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && pausedPlayback) {
            mMediaPlayer.start();
            EventBus.getDefault().post(new PlayStartEvent());
            // The lock-screen cover is refreshed only when the incoming object is not already
            // flagged as playing.
            if (!incomingSeries.isPlaying()){
                updateLockScreenCover();
                incomingSeries.setPlaying(true);
            }
        }
        // Audio focus refused, or media that could not be set, leaves no player: nothing plays,
        // so no episode is current and a later play asks again.
        if (mMediaPlayer == null) {
            currentPlaying = null;
            hideNotification();
            return;
        }

        // The event carries TAG as its source and has triggerPlayEvent and loadRelated turned off.
        PlayEvent pev = new PlayEvent(incomingSeries);
        pev.setTriggerPlayEvent(false);
        pev.setLoadRelated(false);
        pev.setSource(TAG);
        EventBus.getDefault().post(pev);
        pausedPlayback = false;
        // Assigned here, after playTrack has only called prepareAsync. onPrepared therefore reads
        // this episode's stored progress.
        currentPlaying = incomingSeries;
        currentTrackNumber = trackNumber;
        showNotification(false);
    }

    /**
     * When focus is refused, no player is created. processPlayRequest then finds mMediaPlayer null
     * and clears the current episode.
     */
    private void startPlayback(Series incomingSeries) {
        AudioManager am =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Request audio focus
        int result = am.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d(TAG, "Triggered Playing track " + incomingSeries.getName());
            // Start playback
            playTrack(incomingSeries);
        }
    }

    /**
     * progress and duration are in ms. The database row is looked up by media.getId(). Only when
     * that row exists are both the row and the passed object updated.
     */
    private void updateProgress(int progress, int duration, Series media) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        Series new_series = dbHelper.getCast(media.getId());
        if (new_series != null) {
            media.setPlayProgress(progress);
            media.setDuration(duration / 1000L);
            new_series.setPlayProgress(progress);
            // Durations are kept in whole seconds, in the Series object passed in as in the
            // database row. For example, 90,500 ms is stored as 90. Nothing is written when the
            // episode has no database row.
            new_series.setDuration(duration / 1000L);
            dbHelper.updateProgess(new_series);
        }
    }

    public void onCreate() {
        // One handler for the service's life, so removeCallbacks keeps a single progress loop.
        handler = new Handler();
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification left over from an earlier run of the service.
        mNM.cancel(NOTIFICATION_ID);
    }


    /**
     * Reads currentPlaying both when the fetch starts and when the callback runs. If the current
     * episode changes in between, the metadata mixes the fetched art with the newer episode's
     * title. Covers that do not start with "http" are skipped.
     */
    private void updateLockScreenCover() {
        if (!Utils.isBlackberry()) {
            //Load Image from URI
            Log.d(TAG, "Cover image = " + currentPlaying.getCoverImage());
            if (currentPlaying.getCoverImage() != null && currentPlaying.getCoverImage().startsWith("http")) {
                AlbumArtCache.getInstance().fetch(currentPlaying.getCoverImage(),
                        new AlbumArtCache.FetchListener() {
                            @Override
                            public void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage) {

                                MediaMetadataCompat md = new MediaMetadataCompat.Builder()
                                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bigImage)
                                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentPlaying.getName())
                                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentPlaying.getDesc())
                                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconImage)
                                        .build();
                                // onUnbind may have released the session since the fetch began.
                                if (mediaSession != null)
                                    mediaSession.setMetadata(md);
                            }
                        });
            }
        }
    }

    private void initializeMediaSession() {
        // The session is created when there is none: once per service instance, and again after
        // onUnbind released it. It starts in the playing state at position 0.
        if (mediaSession == null && !Utils.isBlackberry()) {
            // Media button events for the session are sent to this receiver component.
            ComponentName receiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
            mediaSession = new MediaSessionCompat(getApplicationContext(), TAG, receiver, null);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    // Logs the event and then hands it to the default callback handling.
                    Log.i("TAG", "GOT EVENT");
                    return super.onMediaButtonEvent(mediaButtonIntent);

                }
            });

            // Transport controls and media buttons go through this session.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID ).setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())
                    .build();

            mediaSession.setPlaybackState(state);
            mediaSession.setActive(true);
        }
    }

    /**
     * The order matters. stop is called only on a prepared player, then the player is reset,
     * released and set to null, and only then are flags, queue, focus and current episode cleared.
     * An exception is logged, and every step after it is skipped.
     */
    private void stopPlayer() {
        try {
            if (mMediaPlayer != null) {
                Log.d(TAG, "Now stopping player " + currentPlaying.getName());
                if (mediaReady)
                    mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                mediaReady = false;
                pausedPlayback = false;
                action_queue.clear();
                AudioManager am =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(afChangeListener);
                currentPlaying = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Sets the lock-screen metadata asynchronously, creates a fresh player, picks the media source
     * and starts an asynchronous prepare. On any failure the player is released and left null, and
     * a toast is shown.
     */
    private void playTrack(Series series) {

        //Load Image from URI
        if (!Utils.isBlackberry()) {
            if (series.getCoverImage() != null && series.getCoverImage().startsWith("http")) {
                AlbumArtCache.getInstance().fetch(series.getCoverImage(),
                        new AlbumArtCache.FetchListener() {
                            @Override
                            public void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage) {

                                MediaMetadataCompat md = new MediaMetadataCompat.Builder()
                                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bigImage)
                                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, series.getName())
                                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, series.getDesc())
                                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconImage)
                                        .build();
                                // onUnbind may have released the session since the fetch began.
                                if (mediaSession != null)
                                    mediaSession.setMetadata(md);
                            }
                        });
            }
        }

        mMediaPlayer = new MediaPlayer();
        //initialize MediaPlayer and set the audio stream type
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
            // The stored row is preferred for the media reference and the downloaded flag. The
            // object passed in is used when no row exists.
            Series new_series = dbHelper.getCast(series.getId());
            Log.d(TAG, "Found series " + new_series);
            if (new_series == null) {
                new_series = series;
            }
            String contentURI = new_series.getMedia();


            // A file named after the episode id in the alnoro folder of the public downloads
            // directory takes priority over the stored reference.
            File download_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                    "/alnoro", new_series.getId());
            if (download_file.exists()) {
                contentURI = download_file.getAbsolutePath();
            }
            // Copies the stored downloaded flag and media reference back onto the caller's object.
            series.setDownloaded(new_series.isDownloaded());
            series.setMedia(new_series.getMedia());


            // Placeholder or API media references are streamed from the serve endpoint
            if (contentURI == null || contentURI.startsWith(NetworkUtils.NEW_API_URL) ||
                    contentURI.equals("http://www.audiocast.example")
                    || contentURI.startsWith("/api/v1/episode/")) {
                contentURI = NetworkUtils.NEW_API_URL + "/api/v1/episode/" + new_series.getId() + "/serve";
            } else {
                if (contentURI.startsWith("file")) {
                    contentURI = contentURI.substring(7);
                }
                File tempFile = new File(contentURI);
            }


            mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(contentURI));
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNextOrStop();

                }
            });

            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(this);

        } catch (Exception ioe) {
            Log.d(TAG, "Unable to play media " + ioe.getMessage());
            mMediaPlayer.release();
            mMediaPlayer = null;
            Toast.makeText(getApplicationContext(), "Unable to play media file, please check that it is downloaded",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The full duration is saved as the progress and the episode is marked listened. The index is
     * read before stopPlayer sets currentPlaying to null. For example, with 3 episodes, index 2
     * stops playback and index 1 plays index 2. Index -1 plays the first episode unless the
     * playlist is empty, because then size-1 is also -1.
     */
    private void playNextOrStop() {
        if (mMediaPlayer != null) {
            updateProgress(mMediaPlayer.getDuration(), mMediaPlayer.getDuration(), currentPlaying);
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
            dbHelper.markAsListened(currentPlaying);
            int idx = playlist.getEpisodes().indexOf(currentPlaying);
            stopPlayer();
            hideNotification();
            if (idx != playlist.getEpisodes().size() - 1) {
                processNextRequest(idx);
            }
        }
    }

    public Series getCurrentPlaying() {
        return currentPlaying;
    }

    /**
     * In-process clients get LocalBinder and call the service's public methods directly.
     */
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean onUnbind(Intent intent) {
        // While a player is loaded, the session stays for the notification and media controls,
        // and onDestroy releases it. Otherwise the next start command creates a new one.
        if (mediaSession != null && mMediaPlayer == null) {
            mediaSession.release();
            mediaSession = null;
        }
        return super.onUnbind(intent);
    }


    /**
     * Returning false lets MediaPlayer call the completion listener as well. By then stopPlayer
     * has set mMediaPlayer to null, so playNextOrStop does nothing.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mediaReady = false;
        stopPlayer();
        return false;
    }

    /**
     * Starts playback. A ForwardEvent with the stored progress is posted only below 98% of the
     * duration. For example, 60,000 of 3,600,000 ms is about 1.7%, so it is posted. 3,590,000 is
     * about 99.7%, so it is not. A duration of 0 makes the ratio infinite or NaN, which is never
     * below 0.98.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        //We can start a media player here
        if (currentPlaying == null) {
            Log.d(TAG, "Entered Invalid State ");
        } else {
            mp.start();
            double playedPercent = (double) currentPlaying.getPlayProgress() / mp.getDuration();
            if (playedPercent < 0.98) {
                EventBus.getDefault().post(new ForwardEvent(currentPlaying.getPlayProgress()));
            }
            EventBus.getDefault().post(new PlayStartEvent());

            Log.d(TAG, "Prepared to Play Media from " + currentPlaying.getName() + ", played percent " + playedPercent +
                    ", " + currentPlaying.getPlayProgress() + ", " + mp.getDuration());
            showNotification(false);
            updateNotificationImage();
            // Set only after start. The queued pause is run after this, because
            // processPauseRequest queues again when the player is not ready. Only one queued
            // command is taken.
            mediaReady = true;
            if (!action_queue.isEmpty()) {
                String command = action_queue.poll();
                if (command.equals(ACTION_PAUSE)) {
                    processPauseRequest();
                }
            }
        }
    }

    /**
     * Loads the cover at 512x384. On success it stores the bitmap and redraws the notification
     * with the pause button and the ongoing flag. A failure is only logged.
     */
    private void updateNotificationImage() {
        int myWidth = 512;
        int myHeight = 384;
        Glide.with(this).load(currentPlaying.getCoverImage()).asBitmap().into(
                new SimpleTarget<Bitmap>(myWidth, myHeight) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        iconToShow = bitmap;
                        showNotification(false);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        Log.e(TAG, "Unable to load Bitmap " + e);
                    }
                }
        );
    }

    /**
     * The flag is true when playback is paused. It selects the play button and a dismissible
     * notification. false shows pause and keeps the notification ongoing.
     */
    private void showNotification(boolean playing) {
        showNotification(playing, null, true);
    }

    private void showNotification(boolean playing, String from, boolean ongoing) {

        // With no current episode, nothing is posted or changed.
        if (currentPlaying != null) {
            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(this);
            if (!Utils.isBlackberry()) {
                mBuilder.setColor(0xFFDB4437);
            }
            mBuilder.setStyle(new NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));

            mBuilder.setShowWhen(false);
            mBuilder.setSmallIcon(R.drawable.ic_alnoro_logo_white_1);
            if (iconToShow != null) {
                mBuilder.setLargeIcon(iconToShow);
            }

            mBuilder.setContentText(currentPlaying.getName());
            mBuilder.setContentTitle(currentPlaying.getAuthor());


            Log.d(TAG, "Showing notification with intent " + currentPlaying.getName());
            mBuilder.addAction(android.R.drawable.ic_media_previous, "prev", retreivePlaybackAction(2, currentPlaying));
            if (!playing) {
                mBuilder.addAction(android.R.drawable.ic_media_pause, "pause", retreivePlaybackAction(1, currentPlaying));
            } else {
                mBuilder.addAction(android.R.drawable.ic_media_play, "play", retreivePlaybackAction(3, currentPlaying));
            }
            mBuilder.addAction(android.R.drawable.ic_media_next, "next", retreivePlaybackAction(0, currentPlaying));

            // Swiping the notification away sends a pause to the service.
            Intent deleteIntent = new Intent(getApplicationContext(), MediaPlaybackService.class);
            deleteIntent.setAction(MediaPlaybackService.ACTION_PAUSE);
            PendingIntent pendingIntent =
                    PendingIntent.getService(getApplicationContext(), 1, deleteIntent, 0);
            mBuilder.setDeleteIntent(pendingIntent);


            Log.d(TAG, "Starting to play " + currentPlaying.getName()
                    + " - " + currentPlaying.getParentId());
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.messageview);
            if (iconToShow != null) {
                contentView.setImageViewBitmap(R.id.imgAppIc, iconToShow);
            }
            mBuilder.setContent(contentView);

            // The custom view's button sends broadcasts, not service intents, using their own
            // action strings.
            if (playing) {
                Intent switchIntent = new Intent("in.alnoro.ACTION_RESUME");
                PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setImageViewResource(R.id.play_pause, android.R.drawable.ic_media_play);
                contentView.setOnClickPendingIntent(R.id.play_pause, pendingSwitchIntent);
                mBuilder.setOngoing(false);
            } else {

                Intent switchIntent = new Intent("in.alnoro.ACTION_PAUSE");
                PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setImageViewResource(R.id.play_pause, android.R.drawable.ic_media_pause);
                contentView.setOnClickPendingIntent(R.id.play_pause, pendingSwitchIntent);
                mBuilder.setOngoing(true);
            }

            contentView.setTextViewText(R.id.textView1, currentPlaying.getName());
            contentView.setTextColor(R.id.textView1,
                    ContextCompat.getColor(this, R.color.DarkBlue));
            contentView.setTextViewText(R.id.textView2, currentPlaying.getDesc());
            contentView.setTextColor(R.id.textView2,
                    ContextCompat.getColor(this, R.color.Blue));


            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }

    }

    /**
     * which maps 0 to next, 1 to pause, 2 to previous and 3 to play. Any other value returns null.
     * With flag 0, an existing matching PendingIntent is reused and keeps its first extras. The
     * resume branch of onStartCommand reads only "position", which is never set here, so resume
     * keeps the current position.
     */
    private PendingIntent retreivePlaybackAction(int which, Series playing) {
        Intent action;
        PendingIntent pendingIntent;
        final ComponentName serviceName = new ComponentName(this, MediaPlaybackService.class);
        switch (which) {
            case 0:
                // Next
                action = new Intent(ACTION_NEXT);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 0, action, 0);
                return pendingIntent;
            case 1:
                // Pause
                action = new Intent(ACTION_PAUSE);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 1, action, 0);
                return pendingIntent;
            case 2:
                // Previous
                action = new Intent(ACTION_BACK);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 2, action, 0);
                return pendingIntent;
            case 3:
                // Play
                action = new Intent(ACTION_RESUME);
                action.putExtra("cast", playing);
                action.putExtra("track", currentTrackNumber);
                action.setComponent(serviceName);
                pendingIntent = PendingIntent.getService(this, 1, action, 0);
                return pendingIntent;
            default:
                break;
        }
        return null;
    }

    /**
     * Releases the player and notification, marks playback stopped in preferences, ends the
     * progress loop and releases any session.
     */
    public void onDestroy() {
        if (mMediaPlayer != null) {
            stopPlayer();
            hideNotification();
        }
        Log.d(TAG, "Removing element from shared preferences");
        SharedPreferences sp = getSharedPreferences(AlnoroApplication.PREFS, 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(Constants.PREFS_CURRENT_PLAYING);
        ed.putBoolean(Constants.PREFS_PLAY_STATUS, false);
        ed.commit();
        hideNotification();
        stopForeground(true);
        handler.removeCallbacks(moveSeekBarThread);
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The playlist is replaced as a whole. Next, back and completion work out their indices
     * against whatever list is current when they run.
     */
    public void updatePlaylist(List<Series> media) {
        playlist.setEpisodes(media);
    }

    /**
     * Gives in-process clients a direct reference to the running service instance.
     */
    public class LocalBinder extends Binder {
        public MediaPlaybackService getService() {
            // Return this service instance so clients can call public methods
            return MediaPlaybackService.this;
        }
    }


}
