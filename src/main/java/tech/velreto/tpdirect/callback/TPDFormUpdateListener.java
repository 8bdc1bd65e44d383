/*
 * Callback that receives a TPDStatus holding the form's field statuses.
 */
package tech.velreto.tpdirect.callback;

import tech.velreto.tpdirect.model.TPDStatus;

public interface TPDFormUpdateListener {
    void onFormUpdated(TPDStatus status);
}
