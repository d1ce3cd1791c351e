/*
 * Holds the signed-in user's profile: the login answer carries it, and FeedActivity reads it back
 * from shared preferences as JSON through the same SerializedName keys. Topics are interest names,
 * a list of strings of the same kind UserService.updateUser sends. TABLE gives the column names
 * that database code uses for profiles.
 */
package in.alnoro.alnoro.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {

    public static class TABLE{
        public static String _ID="_id";
        public static String CID="cid";
        public static String NAME="name";
        public static String IMG="img";
        public static String IMGV="imgv";
        public static String PRIORITY="priority";
        public static String UPDATED="updated";
        public static String TYPE="type";
        public static String PHONE="phone";
    }

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("contact")
    private String contact;

    @SerializedName("desc")
    private String desc;

    @SerializedName("image")
    private String profileImage;

    @SerializedName("cover")
    private String coverImage;

    /**
     * Starts empty for a profile built in code or parsed without a topics key; an explicit JSON
     * null replaces it with null.
     */
    @SerializedName("topics")
    private ArrayList<String> topics = new ArrayList<String>();

    /**
     * Only a setter exists; the value leaves the object only when the object is serialized as a
     * whole.
     */
    @SerializedName("updated")
    private long updated;

    public UserProfile() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    // Never null: a stored profile with "topics": null reads back as an empty list.
    public List<String> getTopics() {
        // Repairs a null list in place and returns the stored list itself, so items a caller adds
        // stay in the profile.
        if (topics == null)
            topics = new ArrayList<String>();
        return topics;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up here; a null stored here
     * becomes an empty list on the next getTopics.
     */
    public void setTopics(ArrayList<String> topics) {
        this.topics = topics;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
