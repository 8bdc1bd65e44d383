package tw.com.fentarel;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * @Class TalkConnection 通話紀錄
 * @Explain ID
 */
@Data
public class TalkConnection {

    /** ID **/
    @SerializedName("Id")
    private String id;
}
