package quanoria.app.beacon;

/** A beacon product: image, brief and sale price. */
public class ProductMessage {
    public String ImageUrl;
    public String Brief;
    public int SalePrice;
}
