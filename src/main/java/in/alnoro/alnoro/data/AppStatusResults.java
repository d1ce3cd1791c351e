package in.alnoro.alnoro.data;

public class AppStatusResults {
    // "error" when this version code is no longer supported
    private String status;

    public String getStatus() {
        return status;
    }
}
