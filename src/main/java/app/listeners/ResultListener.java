/*
 * Callback receiving an ApiResult through one method for success, one for failure.
 */
package app.listeners;

import app.results.ApiResult;

public interface ResultListener {
    void onSuccess(ApiResult result);
    void onFailure(ApiResult result);
}
