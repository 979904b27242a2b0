/*
 * Receives the result of an asynchronous request once it has been produced.
 */
package com.zalmevo.tbs.network2;

public interface SuccessCallback<T>
{
    void onSuccess(T result);
}
