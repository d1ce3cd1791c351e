package in.alnoro.alnoro.data;

public class ImageUploadResults {
    // where the uploaded image is served from
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
