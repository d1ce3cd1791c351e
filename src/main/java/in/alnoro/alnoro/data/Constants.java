/*
 * Gathers shared string keys: preference names for topics, profile, downloads, playback,
 * registration and upgrade, plus a version key, a default language tag and two sync-timestamp
 * keys.
 */
package in.alnoro.alnoro.data;

public class Constants {

    public static String PREFS_SELECTED_TOPICS = "com.alnoro.topics";
    public static String PREFS_USER_PROFILE = "com.alnoro.user.profile";
    public static String PREFS_MEDIA_DOWNLOAD = "in.alnoro.download";
    public static String PREFS_CURRENT_PLAYING= "in.alnoro.media.playing";
    public static String PREFS_PLAY_STATUS = "in.alnoro.media.playing.status";
    public static String PREFS_USER_REGISTERED="in.alnoro.user.registered";
    public static String PREFS_APPLICATION_UPGRADE="in.alnoro.app";

    public static String APP_VERSION_CHECK="version";



    /**
     * Language and region tag, here English as used in the United States.
     */
    public static String LANGUAGE_DEFAULT="en-US";



    public static String EPISODE_SYNC_TS="com.alnoro.cast.synced";
    public static String MESSAGE_SYNC_TS="com.alnoro.messages.synced";






}
