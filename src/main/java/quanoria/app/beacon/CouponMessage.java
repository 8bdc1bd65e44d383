package quanoria.app.beacon;

/** A beacon coupon: image, brief and amount. */
public class CouponMessage {
    public String ImageUrl;
    public String Brief;
    public int Amount;
}
