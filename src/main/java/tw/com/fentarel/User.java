package tw.com.fentarel;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * @Class User 會員
 * @Explain 登入憑證、ID、租用卡ID、租用卡、點數、類型、暱稱、國籍、語言、性別
 */
@Data
public class User {

    /** 登入憑證 **/
    @SerializedName("Token")
    private String token;

    /** ID **/
    @SerializedName("Id")
    private String id;

    /** 租用卡ID **/
    @SerializedName("RentCardId")
    private String rentCardId;

    /** 租用卡 (登入後設定) **/
    private transient RentCard rentCard;

    /** 點數 **/
    @SerializedName("Point")
    private String point;

    /** 類型 **/
    @SerializedName("Type")
    private String type;

    /** 暱稱 **/
    @SerializedName("Nickname")
    private String nickname;

    /** 國籍 **/
    @SerializedName("Nation")
    private String nation;

    /** 語言 **/
    @SerializedName("Language")
    private String language;

    /** 性別 **/
    @SerializedName("Sex")
    private String sex;
}
