/*
 * Value object for a confirmed LINE Pay payment; instances come from the static factory, which
 * sets all four fields, and are then only read through getters.
 */
package tech.velreto.tpdirect.api;

/**
 * The confirmed LINE Pay payment read from the return URI.
 */
public class TPDLinePayResult {
    private int status;
    private String recTradeId;
    private String bankTransactionId;
    private String orderNumber;

    /**
     * Stores the arguments as given, with no checks, so null ids pass through unchanged.
     */
    public static TPDLinePayResult generateTPDLinePayResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        TPDLinePayResult result = new TPDLinePayResult();
        result.status = status;
        result.recTradeId = recTradeId;
        result.bankTransactionId = bankTransactionId;
        result.orderNumber = orderNumber;
        return result;
    }

    public int getStatus() { return status; }
    public String getRecTradeId() { return recTradeId; }
    public String getBankTransactionId() { return bankTransactionId; }
    public String getOrderNumber() { return orderNumber; }
}
