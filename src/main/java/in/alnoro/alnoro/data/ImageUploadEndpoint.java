package in.alnoro.alnoro.data;

public class ImageUploadEndpoint {
    // the URL an image is uploaded to
    private String endpoint;

    public String getEndpoint() {
        return endpoint;
    }
}
