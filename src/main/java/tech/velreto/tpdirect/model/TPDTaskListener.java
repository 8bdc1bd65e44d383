package tech.velreto.tpdirect.model;

import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDAPIHelper;

/**
 * Receives a task's outcome on the main thread, tagged with the request it belongs to.
 */
public interface TPDTaskListener {
    void onTaskFailed(int status, String message, TPDAPIHelper.TPDAPI api);

    void onTaskSuccess(JSONObject data, TPDAPIHelper.TPDAPI api);
}
