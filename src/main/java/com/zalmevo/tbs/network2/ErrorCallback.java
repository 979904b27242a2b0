/*
 * Receives the failure of an asynchronous request, typed to a Throwable subclass.
 */
package com.zalmevo.tbs.network2;

public interface ErrorCallback<T extends Throwable>
{
    void onFailed(T error);
}
