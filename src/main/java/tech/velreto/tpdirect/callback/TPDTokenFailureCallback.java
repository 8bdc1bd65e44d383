/*
 * Receives the status code and message when getting a token fails.
 */
package tech.velreto.tpdirect.callback;

public interface TPDTokenFailureCallback {
    void onFailure(int status, String message);
}
