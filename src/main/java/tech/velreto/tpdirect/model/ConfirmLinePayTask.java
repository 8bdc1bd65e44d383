/*
 * Builds the confirm request on the base PostTask, keyed with the app key read from TPDSetup
 * rather than one passed in by the caller.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;

import org.json.JSONException;

import tech.velreto.tpdirect.api.TPDAPIHelper;
import tech.velreto.tpdirect.api.TPDSetup;

import static tech.velreto.tpdirect.constant.TPDNetworkConstants.ARG_CONFIRM_LINE_PAY_ACTION;
import static tech.velreto.tpdirect.constant.TPDNetworkConstants.ARG_CONFIRM_LINE_PAY_URL_ID;

/**
 * Confirms a LINE Pay payment with the action and url_id of the return URI.
 */
public class ConfirmLinePayTask extends NetworkHelper.PostTask {

    public ConfirmLinePayTask(Context context, String url, String action, String urlId,
                              TPDTaskListener listener, TPDAPIHelper.TPDAPI api) throws JSONException {
        super(context, url, TPDSetup.getInstance(context).getAppKey(), listener, api);
        // Adds to the body the parent constructor prepared, unlike the prime tasks, which first
        // replace it with NetworkHelper.createBaseRequest.
        requestBody.put(ARG_CONFIRM_LINE_PAY_ACTION, action);
        requestBody.put(ARG_CONFIRM_LINE_PAY_URL_ID, urlId);
    }
}
