package in.alnoro.alnoro.network.services;

import in.alnoro.alnoro.data.CastResults;
import in.alnoro.alnoro.data.ChannelResults;
import in.alnoro.alnoro.data.EpisodeResult;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Channels and their episodes. ts is in epoch seconds; the answer carries the next one.
 */
public interface CastService {

    @GET("api/v1/casts")
    Call<ChannelResults> getCasts(@Query("status") int status, @Query("ts") long ts, @Query("token") String token);

    @GET("api/v1/episodes")
    Call<CastResults> getEpisodes(@Query("status") int status, @Query("cast") String castId, @Query("token") String token);

    @GET("api/v1/episode/{id}")
    Call<EpisodeResult> getEpisode(@Path("id") String episodeId, @Query("token") String token);

    // Episodes of the same category, without the episode itself.
    @GET("api/v1/episode/{id}/related")
    Call<CastResults> getRelated(@Path("id") String episodeId, @Query("token") String token);

    // The latest enabled episodes, newest first.
    @GET("api/v1/feed")
    Call<CastResults> getFeed(@Query("token") String token);
}
