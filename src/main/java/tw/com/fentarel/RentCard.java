package tw.com.fentarel;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * @Class RentCard 租用卡
 * @Explain ID、卡號、卡密、天數、成數、啟用日、啟用者、建立帳號、建立時間、發行、是否停用、到期日、備註、啟用點數、使用點數
 */
@Data
public class RentCard {

    /** ID **/
    @SerializedName("Id")
    private String	id;

    /** 卡號 **/
    @SerializedName("CardNumber")
    private String	cardNumber;

    /** 卡密 **/
    @SerializedName("CardPassword")
    private String	cardPassword;

    /** 天數 **/
    @SerializedName("BaseDay")
    private String	baseDay;

    /** 成數 **/
    @SerializedName("BonusDay")
    private String	bonusDay;

    /** 啟用日期 **/
    @SerializedName("ActivateDate")
    private String	activateDate;

    /** 啟用者 **/
    @SerializedName("ActivateMember")
    private String	activateMember;

    /** 建立帳號 **/
    @SerializedName("CreateAccount")
    private String	createAccount;

    /** 建立時間 **/
    @SerializedName("CreateDate")
    private String	createDate;

    /** 發行 **/
    @SerializedName("Sold")
    private String	sold;

    /** 是否停用 **/
    private String	isDisabled;

    /** 到期日 **/
    @SerializedName("ExpireDate")
    private String	expireDate;

    /** 備註 **/
    @SerializedName("Memo")
    private String	memo;

    /** 啟用點數 **/
    @SerializedName("BasePoint")
    private String basePoint;

    /** 使用點數 **/
    @SerializedName("UsesPoint")
    private String usersPoint;

    /** 是否啟用 **/
    private Boolean isActivate;
}
