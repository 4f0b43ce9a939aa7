/*
 * Callback pair reporting either an asynchronous result object or a failure message.
 */
package com.briralix.chris.concordian._interface;

public interface CallbackListener {
    void onSuccess(Object value);
    void onFailed(String msg);
}
