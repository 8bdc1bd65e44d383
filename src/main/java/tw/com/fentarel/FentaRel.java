/*
 * Client for a remote service reached through a Retrofit RestfulApi. Each public action starts an
 * AsyncTask that sends one request on a background thread, checks the HTTP result and then the
 * body's status, and, except for GPS updates, reports to the FentaRelListener on the main thread.
 * Results are stored in fields and read by later requests, so order matters: login supplies the
 * token and id every later request sends, getTokenAndSession stores the translator startToTalk
 * uses, and startToTalk stores the talk connection whose id stopTalking and rate send.
 */
package tw.com.fentarel;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("unchecked")
public class FentaRel {
  public static FentaRel instance;

  /**
   * The service base URL is not final, so code in this package can repoint it before a FentaRel is built.
   */
  static String BASE_URL = "https://prdg.service.example/API/v2/";

  /**
   * A single Retrofit proxy is created in the constructor and shared by every task. BASE_URL is
   * read only there, so changing it later does not affect an existing FentaRel.
   */
  private final RestfulApi api;
  private Date startTime;
  private Date endTime;
  /**
   * Set only by a successful login, from the returned User. Both are sent with later requests, and
   * hasLoggedIn needs both to be non-null.
   */
  private String userToken;
  private String userId;
  User user;
  TokenAndSession tokenAndSession;
  /**
   * Set only when a token-and-session request succeeds. startToTalk sends its id, and the stop
   * callback reports its language.
   */
  private Translator translator;
  /**
   * Replaced after each successful list query, and holds only translators whose status is "1".
   */
  private List<Translator> translatorList;
  /**
   * Set from the start-to-talk reply and cleared by getTokenAndSession. rate and stopTalking send
   * its id.
   */
  private TalkConnection talkConnection;
  /**
   * With no listener set, finished tasks drop both their results and their errors.
   */
  private FentaRelListener listener;

  /**
   * FentaRel 建構子
   */
  public FentaRel() {
    OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpClient).build();

    api = retrofit.create(RestfulApi.class);
  }

  public int getUsedMinutes() {
    // A call hung up before any talk started (e.g. rejected) has no start time and used no minutes.
    if (startTime == null) {
      return 0;
    }
    // A talk still running has no end time, so the current time is used. Partial minutes round
    // up: 61,000 ms gives 1 + 1 = 2 minutes, and 120,000 ms gives exactly 2.
    long timestampOfTotalTime = (endTime == null ? System.currentTimeMillis() : endTime.getTime()) - startTime.getTime();
    long ONE_MINUTE_TIMESTAMP = 60 * 1000;
    return (int) (timestampOfTotalTime / ONE_MINUTE_TIMESTAMP + (timestampOfTotalTime % ONE_MINUTE_TIMESTAMP > 0 ? 1 : 0));
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setListener(FentaRelListener listener) {
    this.listener = listener;
  }

  public boolean hasLoggedIn() {
    return userToken != null && userId != null;
  }

  public void login(String phone, String password) {
    // Defaults the language to Language.ENGLISH. The three-argument form then passes a null
    // promotion code.
    login(phone, password, Language.ENGLISH);
  }

  public void login(String phone, String password, String language) {
    login(phone, password, language, null);
  }

  public void login(String phone, String password, String language, String promotionCode) {
    // Returns at once, and the outcome arrives later through onLogin or onError.
    new LoginAsyncTask(this, phone, password, language, promotionCode).execute();
  }

  public void getTranslatorList(String language) {
    // The token and id are copied now, while the other tasks read them from the fields when they
    // run. Calling this before login has finished therefore sends null values.
    new TranslatorListAsyncTask(this, userToken, userId, language).execute();
  }

  public void getTokenAndSession(Translator translator) {
    // A new call begins here, so a hang-up before its talk starts cannot stop the earlier talk.
    // The state is kept until now so that the earlier talk can still be rated after it stops.
    startTime = null;
    talkConnection = null;
    new TokenAndSessionAsyncTask(this, translator).execute();
  }

  public void startToTalk(String cameraMode, double latitude, double longitude) {
    // The start time is set before the request, so the session is timed from the call rather than
    // from the server reply. An earlier talk's end time is dropped: this talk is still running.
    startTime = new Date();
    endTime = null;
    new StartToTalkAsyncTask(this, cameraMode, latitude, longitude).execute();
  }

  public void stopTalking() {
    endTime = new Date();
    // Minutes are computed here, after endTime is set, so the server receives the count for the
    // finished talk; e.g. a talk of 3 min 10 s sends 4.
    new StopTalkingAsyncTask(this, getUsedMinutes()).execute();
  }

  public void rate(final int rating) {
    // Needs a talk started by startToTalk, since the rating is sent with the talk connection's id.
    new RateAsyncTask(this, rating).execute();
  }

  public void updateGps(double latitude, double longitude, float speed, float bearing, float altitude) {
    // Fire-and-forget: there is no listener callback, and failures are only printed.
    new UpdateGpsAsyncTask(this, latitude, longitude, speed, bearing, altitude).execute();
  }

  private static class UpdateGpsAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Each task holds FentaRel weakly, so a pending request does not keep it alive. If it has been
     * collected, the task ends without calling the listener.
     */
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final double latitude;
    private final double longitude;
    private final float speed;
    private final float bearing;
    private final float altitude;

    private UpdateGpsAsyncTask(FentaRel fentaRel, double latitude, double longitude, float speed, float bearing,
                               float altitude) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.latitude = latitude;
      this.longitude = longitude;
      this.speed = speed;
      this.bearing = bearing;
      this.altitude = altitude;
    }

    @Override
    protected Void doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      try {
        // Latitude and longitude travel as one "lat,lng" string, e.g. 25.0 and 121.5 give
        // "25.0,121.5". Speed, bearing and altitude are sent as strings, and the user id goes in
        // twice.
        fentaRel.api.updateGps(fentaRel.userToken, fentaRel.userId, fentaRel.userId,
            latitude + "," + longitude, String.valueOf(speed), String.valueOf(bearing), String.valueOf(altitude))
            .execute();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Like the other reporting tasks, doInBackground returns null for success or a FentaRelException
   * describing the failure. onPostExecute then turns that into the matching listener call.
   */
  private static class RateAsyncTask extends AsyncTask<Void, Void, FentaRelException> {
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final int rating;

    private RateAsyncTask(FentaRel fentaRel, int rating) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.rating = rating;
    }

    @Override
    protected FentaRelException doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      Response<ApiResponse<Map>> response;
      try {
        // If no talk has started, talkConnection is null. The exception thrown here is caught
        // below and reported through onError, as is any network failure.
        Call<ApiResponse<Map>> call = fentaRel.api.rate(fentaRel.userToken, fentaRel.userId, fentaRel.talkConnection.getId(), rating);
        response = call.execute();
      } catch (Exception e) {
        return new FentaRelException(e);
      }
      // A reply outside the 2xx range becomes an error such as "HTTP 500 Internal Server Error"
      // before the body is read.
      if (!response.isSuccessful()) {
        return new FentaRelException("HTTP " + response.code() + " " + response.message());
      }
      ApiResponse<Map> apiResponse = response.body();
      // A 2xx reply can still carry a status other than 200. In that case the server's message
      // from results is passed on.
      if (apiResponse.getStatus() != ApiResponse.Status.OK) {
        return new FentaRelException(apiResponse.getMessage());
      }
      return null;
    }

    @Override
    protected void onPostExecute(FentaRelException e) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      // If the FentaRel has been collected or no listener is set, the outcome is dropped.
      if (fentaRel == null || fentaRel.listener == null) {
        return;
      }
      if (e == null) {
        fentaRel.listener.onRate(rating);
      } else {
        fentaRel.listener.onError(e);
      }
    }
  }

  private static class StopTalkingAsyncTask extends AsyncTask<Void, Void, FentaRelException> {
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final int usedMinutes;

    /**
     * usedMinutes was computed by stopTalking when endTime was set, and it is not recomputed when
     * the request runs.
     */
    private StopTalkingAsyncTask(FentaRel fentaRel, int usedMinutes) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.usedMinutes = usedMinutes;
    }

    @Override
    protected FentaRelException doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      Response<ApiResponse<Map>> response;
      try {
        Call<ApiResponse<Map>> call = fentaRel.api
            .stopTalking(fentaRel.userToken, fentaRel.userId, fentaRel.talkConnection.getId(), "yes", usedMinutes);
        response = call.execute();
      } catch (Exception e) {
        return new FentaRelException(e);
      }
      if (!response.isSuccessful()) {
        return new FentaRelException("HTTP " + response.code() + " " + response.message());
      }
      ApiResponse<Map> apiResponse = response.body();
      if (apiResponse.getStatus() != ApiResponse.Status.OK) {
        return new FentaRelException(apiResponse.getMessage());
      }
      return null;
    }

    @Override
    protected void onPostExecute(FentaRelException e) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null || fentaRel.listener == null) {
        return;
      }
      if (e == null) {
        // Fields are read at callback time. getUsedMinutes here gives the count sent to the server
        // unless another call has changed startTime or endTime since.
        fentaRel.listener.onStopTalking(fentaRel.talkConnection, fentaRel.translator.getLanguage(), fentaRel.startTime, fentaRel.endTime,
            fentaRel.getUsedMinutes());
      } else {
        fentaRel.listener.onError(e);
      }
    }
  }

  private static class StartToTalkAsyncTask extends AsyncTask<Void, Void, FentaRelException> {
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final String cameraMode;
    private final double latitude;
    private final double longitude;

    private StartToTalkAsyncTask(FentaRel fentaRel, String cameraMode, double latitude, double longitude) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.cameraMode = cameraMode;
      this.latitude = latitude;
      this.longitude = longitude;
    }

    @Override
    protected FentaRelException doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      Response<ApiResponse<TalkConnection>> response;
      try {
        // Sends the id of the translator stored by the last successful getTokenAndSession,
        // together with the location as one "lat,lng" string.
        Call<ApiResponse<TalkConnection>> call = fentaRel.api.startToTalk(fentaRel.userToken, fentaRel.userId, fentaRel.userId, fentaRel.translator.getId(),
            latitude + "," + longitude, cameraMode);
        response = call.execute();
      } catch (IOException e) {
        return new FentaRelException(e);
      }
      if (!response.isSuccessful()) {
        return new FentaRelException("HTTP " + response.code() + " " + response.message());
      }
      ApiResponse<TalkConnection> apiResponse = response.body();
      if (apiResponse.getStatus() != ApiResponse.Status.OK) {
        return new FentaRelException(apiResponse.getMessage());
      }
      // getResult takes the first record of the reply, or null if the reply has none.
      fentaRel.talkConnection = apiResponse.getResult(TalkConnection.class);
      return null;
    }

    @Override
    protected void onPostExecute(FentaRelException e) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null || fentaRel.listener == null) {
        return;
      }
      if (e == null) {
        fentaRel.listener.onStartToTalk(fentaRel.talkConnection);
      } else {
        fentaRel.listener.onError(e);
      }
    }
  }

  private static class TokenAndSessionAsyncTask extends AsyncTask<Void, Void, FentaRelException> {
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final Translator translator;

    private TokenAndSessionAsyncTask(FentaRel fentaRel, Translator translator) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.translator = translator;
    }

    @Override
    protected FentaRelException doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      Response<ApiResponse<TokenAndSession>> response;
      try {
        // Uses the translator given to this task rather than the stored field, which is replaced
        // only once the request succeeds.
        Call<ApiResponse<TokenAndSession>> call = fentaRel.api.getTokenAndSession(fentaRel.userToken, fentaRel.userId, translator.getId());
        response = call.execute();
      } catch (IOException e) {
        return new FentaRelException(e);
      }
      if (!response.isSuccessful()) {
        return new FentaRelException("HTTP " + response.code() + " " + response.message());
      }
      ApiResponse<TokenAndSession> apiResponse = response.body();
      if (apiResponse.getStatus() != ApiResponse.Status.OK) {
        return new FentaRelException(apiResponse.getMessage());
      }
      fentaRel.tokenAndSession = apiResponse.getResult(TokenAndSession.class);
      // Stored after the session, so a failed request keeps the previous translator.
      fentaRel.translator = translator;
      return null;
    }

    @Override
    protected void onPostExecute(FentaRelException e) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null || fentaRel.listener == null) {
        return;
      }
      if (e == null) {
        fentaRel.listener.onGetTokenAndSession(fentaRel.tokenAndSession);
      } else {
        fentaRel.listener.onError(e);
      }
    }
  }

  private static class TranslatorListAsyncTask extends AsyncTask<Void, Void, FentaRelException> {
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final String userToken;
    private final String userId;
    private final String language;

    private TranslatorListAsyncTask(FentaRel fentaRel, String userToken, String userId, String language) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.userToken = userToken;
      this.userId = userId;
      this.language = language;
    }

    @Override
    protected FentaRelException doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      Response<ApiResponse<Translator>> response;
      try {
        Call<ApiResponse<Translator>> call = fentaRel.api.queryTranslatorList(userToken, userId, language);
        response = call.execute();
      } catch (IOException e) {
        return new FentaRelException(e);
      }
      if (!response.isSuccessful()) {
        return new FentaRelException("HTTP " + response.code() + " " + response.message());
      }
      ApiResponse<Translator> apiResponse = response.body();
      if (apiResponse.getStatus() != ApiResponse.Status.OK) {
        return new FentaRelException(apiResponse.getMessage());
      }
      List<Translator> translatorList = apiResponse.getResultList(Translator.class);
      List<Translator> availableTranslatorList = new ArrayList<>();
      for (Translator t : translatorList) {
        // Only translators with status "1" are kept. Each one gets the requested language, which
        // the stop callback later reports.
        if (t.getStatus().equals("1")) {
          t.setLanguage(language);
          availableTranslatorList.add(t);
        }
      }
      fentaRel.translatorList = availableTranslatorList;
      return null;
    }

    @Override
    protected void onPostExecute(FentaRelException e) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null || fentaRel.listener == null) {
        return;
      }
      if (e == null) {
        fentaRel.listener.onGetTranslatorList(fentaRel.translatorList);
      } else {
        fentaRel.listener.onError(e);
      }
    }
  }

  private static class LoginAsyncTask extends AsyncTask<Void, Void, FentaRelException> {
    private final WeakReference<FentaRel> fentaRelWeakReference;
    private final String phone;
    private final String password;
    private final String language;
    private final String promotionCode;

    private LoginAsyncTask(FentaRel fentaRel, String phone, String password, String language, String promotionCode) {
      this.fentaRelWeakReference = new WeakReference<>(fentaRel);
      this.phone = phone;
      this.password = password;
      this.language = language;
      this.promotionCode = promotionCode;
    }

    @Override
    protected FentaRelException doInBackground(Void... params) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null) {
        return null;
      }
      Response<ApiResponse<User>> response;
      try {
        Call<ApiResponse<User>> call = fentaRel.api.login(phone, password, language, promotionCode);
        response = call.execute();
      } catch (IOException e) {
        return new FentaRelException(e);
      }
      if (!response.isSuccessful()) {
        return new FentaRelException("HTTP " + response.code() + " " + response.message());
      }
      ApiResponse<User> apiResponse = response.body();
      if (apiResponse.getStatus() != ApiResponse.Status.OK) {
        return new FentaRelException(apiResponse.getMessage());
      }
      // The first record is the User. Its token and id are copied into the fields that later
      // requests send.
      fentaRel.user = apiResponse.getResult(User.class);
      fentaRel.userToken = fentaRel.user.getToken();
      fentaRel.userId = fentaRel.user.getId();
      // The rent card arrives as a separate "RentCard" object under results. It is attached only
      // when the user has a rent card id.
      if (fentaRel.user.getRentCardId() != null) {
        RentCard rentCard = apiResponse.getObject("RentCard", RentCard.class);
        fentaRel.user.setRentCard(rentCard);
      }
      return null;
    }

    @Override
    protected void onPostExecute(FentaRelException e) {
      FentaRel fentaRel = fentaRelWeakReference.get();
      if (fentaRel == null || fentaRel.listener == null) {
        return;
      }
      if (e == null) {
        fentaRel.listener.onLogin(fentaRel.user);
      } else {
        fentaRel.listener.onError(e);
      }
    }
  }
}
