/*
 * Declares the HTTP endpoints for logging in, getting a call token and session, starting, rating
 * and ending a call, listing translators and sending GPS updates, which Retrofit turns into
 * request objects. Each method returns an unexecuted Call whose body is an ApiResponse wrapping
 * the payload type. Every endpoint other than login carries the tkx token and the i user id as
 * query parameters.
 */
package tw.com.fentarel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface RestfulApi {

    // The password goes in the form body, so it stays out of the URL.
    @FormUrlEncoded
    @POST("Member/memberLogin")
    Call<ApiResponse<User>> login(
        @Query("login") String login,
        @Field("password") String password,
        @Query("language") String language,
        @Query("promoCode") String promoCode);

    @GET("Call/GetToken")
    Call<ApiResponse<TokenAndSession>> getTokenAndSession(
        @Query("tkx") String token,
        @Query("i") String userId,
        @Query("callee") String callee);

    @GET("Call/NewOne")
    Call<ApiResponse<TalkConnection>> startToTalk(
        @Query("tkx") String token,
        @Query("i") String userId,
        @Query("caller") String caller,
        @Query("callee") String callee,
        @Query("gps") String gps,
        @Query("type") String type
    );

    /**
     * Shares the Call/SetOne path with stopTalking; the id picks the call record and only the rate
     * parameter is set here.
     */
    @GET("Call/SetOne")
    Call<ApiResponse<Map>> rate(
        @Query("tkx") String token,
        @Query("i") String userId,
        @Query("id") String id,
        @Query("rate") int rate
    );

    /**
     * Same path as rate, but sends the end time and the duration instead.
     */
    @GET("Call/SetOne")
    Call<ApiResponse<Map>> stopTalking(
        @Query("tkx") String token,
        @Query("i") String userId,
        @Query("id") String id,
        @Query("endtime") String endTime,
        @Query("duration") int duration
    );

    @GET("Translator/QueryByList")
    Call<ApiResponse<Translator>> queryTranslatorList(
        @Query("tkx") String token,
        @Query("i") String userId,
        @Query("lang") String lang
    );

    @GET("Map/NewGPS")
    Call<ApiResponse<Map>> updateGps(
        @Query("tkx") String token,
        @Query("i") String userId,
        @Query("id") String id,
        @Query("gps") String gps,
        @Query("speed") String speed,
        @Query("bear") String bearing,
        @Query("height") String height
    );

}
