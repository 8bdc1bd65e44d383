/*
 * Parses a beacon's msgContent string into one of four message classes. Gson matches JSON keys to
 * the public field names exactly as written, such as ImageUrl or SalePrice.
 */
package quanoria.app.beacon;

import com.google.gson.Gson;

/**
 * Parses a beacon's msgContent JSON into its message.
 */
public class BeaconUtil {
    /**
     * One Gson instance is reused for every parse; a key absent from the JSON leaves its field
     * null or 0.
     */
    private final Gson gson = new Gson();

    public TextMessage getTextMsg(String msgContent) {
        return gson.fromJson(msgContent, TextMessage.class);
    }

    public LinkMessage getLinkMsg(String msgContent) {
        return gson.fromJson(msgContent, LinkMessage.class);
    }

    public CouponMessage getCouponMsg(String msgContent) {
        return gson.fromJson(msgContent, CouponMessage.class);
    }

    public ProductMessage getProductMsg(String msgContent) {
        return gson.fromJson(msgContent, ProductMessage.class);
    }
}
