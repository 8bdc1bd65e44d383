/*
 * Receives the prime obtained and the card's information on success.
 */
package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.api.TPDCardInfo;

public interface TPDTokenSuccessCallback {
    void onSuccess(String prime, TPDCardInfo cardInfo);
}
