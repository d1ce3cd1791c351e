/*
 * Models both a channel and an episode. Gson fills the server fields through their SerializedName
 * keys, while the unannotated fields further down carry playback, subscription and download state
 * kept on the device. Instances travel between screens and MediaPlaybackService as Parcelable
 * extras, and the Parcel constructor reads back exactly what writeToParcel wrote. TABLE supplies
 * the column names that database code uses for the same data. Lists find a Series by its id, since
 * equals and hashCode look at nothing else.
 */
package in.alnoro.alnoro.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A channel (CAST_SERIES) or one of its episodes (CAST_EPISODE). Both share the casts table and
 * the same JSON; episodes point to their channel through parentId.
 */
public class Series implements Parcelable {

    /**
     * Compared against getType(); FeedActivity.onEvent(List) uses CAST_SERIES on the first item to
     * tell a posted channel list from an episode list.
     */
    public static final int CAST_SERIES = 0;
    public static final int CAST_EPISODE = 1;
    /**
     * ENABLED is also the initial value of status, so a cast parsed from JSON without a status key
     * counts as enabled.
     */
    public static final int ENABLED = 1;
    public static final int SUBSCRIBED = 1;
    public static final int EPISODE_FEATURED = 1;

    /**
     * Column names for database code; several differ from the JSON keys, for example DESC is
     * "description" while the JSON key is "desc".
     */
    public static class TABLE{
        public static String _ID="_id";
        public static String CID="cid";
        public static String CAT="cat";
        public static String NAME="name";
        public static String TYPE="type";
        public static String DESC="description";
        public static String COVER="cover";
        public static String AUTHOR="author";
        public static String LANG="lang";
        public static String DURATION="duration";
        public static String PROGRESS="progress";
        public static String SIZE="size";
        public static String MEDIA="media";
        public static String PID="pid";
        public static String STATUS="status";
        public static String SUBSCRIBERS="subscribers";
        public static String HEARD="heard";
        public static String AUTHORED="authored";
        public static String SUBSCRIBED="subscribed";
        public static String SCORE="score";
        public static String LISTENED="listened";
        public static String UPDATED="updated";
    }

    @SerializedName("id")
    private String id;

    @SerializedName("cat")
    private String catId;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private int type;

    @SerializedName("desc")
    private String desc;

    @SerializedName("cover")
    private String coverImage;

    @SerializedName("author")
    private String author;

    // a language name, e.g. "Tibetan"
    @SerializedName("lang")
    private String language;

    // the locale code shown as a label when not the default
    @SerializedName("locale")
    private String locale = Constants.LANGUAGE_DEFAULT;

    // seconds
    @SerializedName("duration")
    private long duration;

    @SerializedName("size")
    private long size;

    @SerializedName("media")
    private String media;

    @SerializedName("pid")
    private String parentId;

    @SerializedName("cast_name")
    private String castName;

    @SerializedName("status")
    private int status = ENABLED;

    @SerializedName("followers")
    private int followerCount;

    @SerializedName("episode_count")
    private int episodeCount;

    @SerializedName("score")
    private int score;

    @SerializedName("authored")
    private double authored;

    @SerializedName("episode_type")
    private int episodeType;

    // local state
    private int subscribed;
    // milliseconds
    private int playProgress;
    private int listened;
    private long heard;
    private boolean downloaded;
    private boolean downloading;
    // percent of the download done
    private int downloadProgress;
    private boolean playing;
    /**
     * Gson skips transient fields, and the Parcel methods below do not write it, so a parsed or
     * unparcelled Series has this list null.
     */
    private transient List<Series> episodes;

    /**
     * Gson uses this no-arg constructor, so the initial values of locale and status stay in place
     * whenever their keys are missing from the JSON.
     */
    public Series() {
    }

    /**
     * Reads each field in the same order and with the same type that writeToParcel writes it;
     * adding a field means adding it at the same position in both, or every value after it is read
     * from the wrong slot.
     */
    protected Series(Parcel in) {
        id = in.readString();
        catId = in.readString();
        name = in.readString();
        type = in.readInt();
        desc = in.readString();
        coverImage = in.readString();
        author = in.readString();
        language = in.readString();
        locale = in.readString();
        duration = in.readLong();
        size = in.readLong();
        media = in.readString();
        parentId = in.readString();
        castName = in.readString();
        status = in.readInt();
        followerCount = in.readInt();
        episodeCount = in.readInt();
        score = in.readInt();
        authored = in.readDouble();
        episodeType = in.readInt();
        subscribed = in.readInt();
        playProgress = in.readInt();
        listened = in.readInt();
        heard = in.readLong();
        // Each boolean travels as one byte: 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        downloaded = in.readByte() != 0;
        downloading = in.readByte() != 0;
        playing = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(catId);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(desc);
        dest.writeString(coverImage);
        dest.writeString(author);
        dest.writeString(language);
        dest.writeString(locale);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeString(media);
        dest.writeString(parentId);
        dest.writeString(castName);
        dest.writeInt(status);
        dest.writeInt(followerCount);
        dest.writeInt(episodeCount);
        dest.writeInt(score);
        dest.writeDouble(authored);
        dest.writeInt(episodeType);
        dest.writeInt(subscribed);
        dest.writeInt(playProgress);
        dest.writeInt(listened);
        dest.writeLong(heard);
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (downloading ? 1 : 0));
        dest.writeByte((byte) (playing ? 1 : 0));
    }

    /**
     * The parcel holds no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild a Series from a parcel, for example
     * when the "cast" extra that FeedActivity puts into an Intent is read back.
     */
    public static final Creator<Series> CREATOR = new Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel in) {
            return new Series(in);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLocale() {
        return locale;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getCastName() {
        return castName;
    }

    public int getStatus() {
        return status;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public int getScore() {
        return score;
    }

    public double getAuthored() {
        return authored;
    }

    public void setAuthored(double authored) {
        this.authored = authored;
    }

    public int getEpisodeType() {
        return episodeType;
    }

    public int getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(int subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * FeedActivity passes this value as the "position" extra when it asks the service to start
     * playback.
     */
    public int getPlayProgress() {
        return playProgress;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public int getListened() {
        return listened;
    }

    public void setListened(int listened) {
        this.listened = listened;
    }

    public long getHeard() {
        return heard;
    }

    public void setHeard(long heard) {
        this.heard = heard;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * RemoteControlReceiver reads this on the service's current item to turn a play/pause key into
     * either pause or resume.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setEpisodes(List<Series> episodes) {
        this.episodes = episodes;
    }

    // Copies of one cast or episode are equal by id.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Series))
            return false;
        Series s = (Series) o;
        // Two Series with null ids are equal, so indexOf for an id-less Series finds
        // FeedActivity's blank header entry at index 0.
        return id != null ? id.equals(s.id) : s.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0 and any other id to its string hash, so equal
        // objects always share a hash.
        return id != null ? id.hashCode() : 0;
    }
}
