package tw.com.fentarel;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * @Class TokenAndSession 通話憑證
 * @Explain 視訊 session、token
 */
@Data
public class TokenAndSession {

    /** Session **/
    @SerializedName("Session")
    private String session;

    /** Token **/
    @SerializedName("Token")
    private String token;
}
