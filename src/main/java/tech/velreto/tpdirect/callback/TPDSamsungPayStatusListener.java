package tech.velreto.tpdirect.callback;

/**
 * Tells whether the wallet can pay; when it cannot, msg says why (it may be empty).
 */
public interface TPDSamsungPayStatusListener {
    void onReadyToPayChecked(boolean isReadyToPay, String msg);
}
