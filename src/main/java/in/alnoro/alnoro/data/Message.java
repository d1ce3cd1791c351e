/*
 * Models a message parsed by Gson, where the annotated fields take the JSON names mid, type, when,
 * desc and from, and the rest map by field name. The nested Type and Status interfaces give
 * integer codes for the kind of message and its read state, and TABLE names the columns of a
 * stored row. Two messages are equal when their senders share a contact and their when and type
 * values match, and hashCode uses the same when and type.
 */
package in.alnoro.alnoro.data;

import com.google.gson.annotations.SerializedName;

public class Message{

    /**
     * Codes are grouped by tens, with casts at 10, episodes at 20 and 21, user actions at 30 to 32
     * and playlists at 40 and 41.
     */
    public interface Type {
        int USER_LIKE = 32;
        int USER_FOLLOW = 30;
        int USER_UNFOLLOW = 31;
        int CAST_NEW=10;
        int EPISODE_NEW=20;
        int EPISODE_RECOMMEND=21;
        int PLAYLIST_CURATE=41;
        int PLAYLIST_NEW = 40;
    }

    public interface Status {
        int UNREAD=0;
        int READ=1;
    }

    /**
     * Maps each field to its column name; several are shortened, so TYPE is stored as TP and TO as
     * TU.
     */
    public static class TABLE{
        public static String _ID="ID";
        public static String MID="MID";
        public static String TYPE="TP";
        public static String FROM="FRM";
        public static String TO="TU";
        public static String CHANNEL="CHANNEL";
        public static String CONTEXT="CONTEXT";
        public static String DURATION ="DURATION";
        public static String UPDATED= "UPDATED";
        public static String RAW="RAW";
        public static String READ="READ";
        public static String FAVOURITED="FAV";
        public static String LOCATION="LOC";
    }

    @SerializedName("mid")
    private String messageId;

    @SerializedName("type")
    private int type;

    /**
     * Has no SerializedName, so Gson reads and writes it under its own field name.
     */
    private boolean heard;

    @SerializedName("when")
    private long when;

    @SerializedName("desc")
    private String context;

    private String uri;

    private Object what;

    public Object getWhat() {
        return what;
    }

    public void setWhat(Object what) {
        this.what = what;
    }



    @SerializedName("from")
    private UserProfile from;

    public UserProfile getFrom() {
        return from;
    }

    public void setFrom(UserProfile from) {
        this.from = from;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isHeard() {
        return heard;
    }

    public void setHeard(boolean heard) {
        this.heard = heard;
    }



    @Override
    public boolean equals(Object o)
    {
        boolean equal=false;

        // Anything not a Message, including null, fails this test and gives false; a null sender
        // or a null contact on this side also gives false.
        if(o instanceof Message)
        {
            Message m = (Message) o;
            // Same sender, same time and same type
            if(m.getFrom()!=null &&
                    from!=null &&
                    from.getContact()!=null &&
                    from.getContact().equals(m.getFrom().getContact()) &&
                    m.getWhen()==when &&
                    m.getType()==type)
                equal=true;
        }
        return equal;
    }

    /**
     * For when 5 and type 20 the hash is 31*5+20 = 175; the XOR folds the high 32 bits of when
     * into the low ones before the cast to int.
     */
    @Override
    public int hashCode() {
        // Built from the fields equals compares, so equal messages hash alike.
        return 31 * (int) (when ^ (when >>> 32)) + type;
    }

}
