package com.fennolor.sdk.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP client of a request. https urls keep the default certificate and host name
 * checks.
 */
public final class BetaHttpsPolicy
{
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private BetaHttpsPolicy()
    {
    }

    public static DefaultHttpClient client(String url)
    {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        return new DefaultHttpClient(params);
    }
}
