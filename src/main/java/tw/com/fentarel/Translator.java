package tw.com.fentarel;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * @Class Translator 譯者
 * @Explain ID、狀態 ("1" 可通話)、語言 (查詢清單時設定)
 */
@Data
public class Translator {

    /** ID **/
    @SerializedName("Id")
    private String id;

    /** 狀態 **/
    @SerializedName("Status")
    private String status;

    /** 語言 **/
    private transient String language;
}
