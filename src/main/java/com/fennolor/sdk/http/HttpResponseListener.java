package com.fennolor.sdk.http;

/**
 * Receives the outcome of an SDK request: the response text, or the error code of a failure.
 */
public interface HttpResponseListener
{
    void onResponse(String result);

    void onError(String errorCode);
}
