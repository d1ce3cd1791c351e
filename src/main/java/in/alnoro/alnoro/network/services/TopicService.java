package in.alnoro.alnoro.network.services;

import in.alnoro.alnoro.data.TopicResults;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The topics the server knows, offered as interests.
 */
public interface TopicService {

    @GET("api/v1/topics")
    Call<TopicResults> getTopics(@Query("token") String token);
}
