/*
 * Holds the parts of an HTTP request meant to run as a Runnable on a caller-chosen thread.
 * Subclasses supply run(), use the url and copied params, and take their client from
 * BetaHttpsPolicy. getResponse accepts only a 200 response and reads its body. Unlike the
 * AsyncTask base, nothing here calls onResponse, so delivering the result is up to the subclass's
 * run().
 */
package com.fennolor.sdk.http;

import com.fennolor.sdk.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpBaseClass implements Runnable
{
    private static final String TAG = "HttpBaseClass";
    
    protected static final String eNetworkError = "info_msg_network_exception";//网络异常
    protected static final String eNetworkTimeout = "info_msg_network_timeout";//网络超时
    
    protected String url;
    protected HttpResponseListener onResponse;
    /**
     * Filled with a copy of the constructor's table; when the constructor gets null, the table
     * stays empty rather than null.
     */
    protected Hashtable params = new Hashtable();
    
    protected HttpBaseClass(String strUrl, Hashtable params, HttpResponseListener callback)
    {
        this.url = strUrl;
        this.onResponse = callback;
        if(params != null)
            this.params.putAll(params);
    }
    
    protected DefaultHttpClient getHttpClient()
    {
        return BetaHttpsPolicy.client(url);
    }
    
    /**
     * True only when the status is 200 and the whole body was appended. Line breaks are dropped,
     * so lines are joined directly. A read exception or any other status gives false, and sb may
     * then hold a partial body.
     */
    protected boolean getResponse(HttpResponse response, StringBuffer sb)
    {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
        {           
            String line = null;
            BufferedReader bReader = null;
            try
            {
                bReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                while ((line = bReader.readLine()) != null)
                {
                    sb.append(line);
                }
                return true;
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                LogUtil.LogD(TAG + "getResponse Exception="+e1.getMessage());

                return false;
            }
            finally
            {
                // Closing happens on both paths; a close failure is ignored so it cannot override
                // the returned value.
                if(bReader != null)
                {
                    try
                    {
                        bReader.close();               
                        bReader = null;
                    }
                    catch (Exception e1)
                    {
                        
                    }
                }
            }
        }
        else
        {
            // Unlike the async base, this log line leaves out the actual status code.
            LogUtil.LogE(TAG + "getResponse getStatusCode error !");
            return false;
        }
    }
}
