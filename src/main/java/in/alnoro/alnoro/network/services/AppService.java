package in.alnoro.alnoro.network.services;

import in.alnoro.alnoro.data.AppStatusResults;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Asks the server whether this version code is still supported.
 */
public interface AppService {

    @GET("api/v1/app/compatibility")
    Call<AppStatusResults> checkCompatibility(@Query("version") int version);
}
