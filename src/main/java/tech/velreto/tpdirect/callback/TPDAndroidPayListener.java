package tech.velreto.tpdirect.callback;

/**
 * Tells whether the wallet can pay; when it cannot, msg says why (it may be empty).
 */
public interface TPDAndroidPayListener {
    void onReadyToPayChecked(boolean isReadyToPay, String msg);
}
