package in.alnoro.alnoro.network.services;

import in.alnoro.alnoro.data.ImageUploadEndpoint;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Hands out a fresh URL that takes one multipart image upload (see NetworkUtils.uploadFile).
 */
public interface ImageService {

    @GET("api/v1/image/endpoint")
    Call<ImageUploadEndpoint> fetchUploadEndpoint(@Query("token") String token);
}
