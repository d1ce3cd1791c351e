package in.alnoro.alnoro.data;

public class UserResults {
    private String token;
    private UserProfile profile;
    // 1 the first time this contact signs in, else 0
    private int isNew;

    public String getToken() {
        return token;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public int getIsNew() {
        return isNew;
    }
}
