package tech.velreto.tpdirect.model;

/**
 * The field statuses TPDForm last computed: 0 valid, 1 no input, 2 invalid, 3 still inputting.
 */
public class TPDStatus {
    private static final TPDStatus instance = new TPDStatus();

    private int cardNumberStatus = 1;
    private int expirationDateStatus = 1;
    private int ccvStatus = 1;

    public static TPDStatus getInstance() {
        return instance;
    }

    public int getCardNumberStatus() { return cardNumberStatus; }
    public int getExpirationDateStatus() { return expirationDateStatus; }
    public int getCcvStatus() { return ccvStatus; }

    public void setCardNumberStatus(int status) { cardNumberStatus = status; }
    public void setExpirationDateStatus(int status) { expirationDateStatus = status; }
    public void setCcvStatus(int status) { ccvStatus = status; }

    /**
     * Number and expiry date must be valid. The CCV is optional, as in TPDAPIHelper.getPrime, so
     * an empty one passes too.
     */
    public boolean isCanGetPrime() {
        return cardNumberStatus == 0 && expirationDateStatus == 0 && (ccvStatus == 0 || ccvStatus == 1);
    }
}
