/*
 * Retrofit interface that posts one analytics record to the server as URL-encoded form fields;
 * every value, the time stamp included, goes as a string, and the raw body comes back unparsed.
 */
package in.alnoro.alnoro.network.services;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Logs one analytics event with the server; ts is epoch milliseconds.
 */
public interface EventService {

    @FormUrlEncoded
    @POST("api/v1/event")
    Call<ResponseBody> log(@Field("action") String action, @Field("by") String by, @Field("category") String category,
                           @Field("label") String label, @Field("ts") String ts, @Field("extra") String extra,
                           @Field("token") String token);
}
