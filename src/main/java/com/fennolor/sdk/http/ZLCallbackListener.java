package com.fennolor.sdk.http;

/**
 * Callback of the SDK's screens and dialogs.
 */
public interface ZLCallbackListener
{
    void onResponse(int respcode, String datas);
}
