package in.alnoro.alnoro.network.services;

import java.util.List;

import in.alnoro.alnoro.data.UserResults;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Login by phone number and profile updates. updateUser is sent on a Retrofit without a
 * converter, so it takes plain form fields and returns the raw body.
 */
public interface UserService {

    @FormUrlEncoded
    @POST("api/v1/user/login")
    Call<UserResults> login(@Field("contact") String contact);

    // Each topic goes as its own "topics" field; null values are left out.
    @FormUrlEncoded
    @POST("api/v1/user/update")
    Call<ResponseBody> updateUser(@Field("contact") String contact, @Field("name") String name,
                                  @Field("cover") String coverImage, @Field("image") String profileImage,
                                  @Field("topics") List<String> topics, @Field("token") String token);
}
