/*
 * Runs an HTTP request as an Android AsyncTask and hands the outcome to a listener on the UI
 * thread. The constructor stores the url and a copy of the parameters, and the HTTP client comes
 * from BetaHttpsPolicy for that url. getResponse reads a 200 response body into a buffer.
 * Subclasses do the request work and leave either resultStr or a non-empty stateCode behind.
 * onPostExecute then picks onResponse or onError, drops the client and cancels the task.
 */
package com.fennolor.sdk.http;

import android.os.AsyncTask;

import com.fennolor.sdk.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpBaseAsync extends AsyncTask
{
    private static final String TAG = "HttpBaseAsync";
    protected static final String eNetworkError = "info_msg_network_exception";//网络异常
    protected static final String eNetworkTimeout = "info_msg_network_timeout";//网络超时
    protected String url;
    protected HttpResponseListener onResponse;
    /**
     * The caller's entries are copied into this table, so a null params argument leaves it empty
     * and later edits to the caller's table do not show up here.
     */
    protected Hashtable httpParams = new Hashtable();
    protected DefaultHttpClient mhttpClient = null;
    /**
     * Success is signalled by leaving this empty; onPostExecute sends any non-empty value to
     * onError and discards resultStr.
     */
    protected String stateCode = "";
    protected String resultStr = "";
    
    protected HttpBaseAsync(String strUrl, Hashtable params, HttpResponseListener callback)
    {
    	this.url = strUrl;
    	this.onResponse = callback;
    	if(params != null)
    		httpParams.putAll(params);
    }
    
    protected DefaultHttpClient getHttpClient()
    {
        return BetaHttpsPolicy.client(url);
    }
    
    /**
     * Returns true only for status 200 with the whole body read. Lines are appended without their
     * line breaks, so a body of "a\nb" arrives as "ab". Any other status, or an exception while
     * reading, returns false, and sb may then hold part of the body.
     */
    protected boolean getResponse(HttpResponse response, StringBuffer sb)
    {    	
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {			
			String line = null;
			BufferedReader bReader = null;

			try {
				bReader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				while ((line = bReader.readLine()) != null) {
					sb.append(line);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.LogD(TAG + "getResponse Exception=" + e.getMessage());
				return false;
			} finally {
				// Runs on both success and failure; an error from close is swallowed so it cannot
				// change the value already being returned.
				if (bReader != null)
					try {
						bReader.close();
						bReader = null;
					} catch (Exception e) {

					}
			}
		} else {
			LogUtil.LogD(TAG + "getResponse getStatusCode " + response.getStatusLine().getStatusCode() + " error !");
			return false;
		}
    }
    
    protected void onStop()
    {
    	cancel(true);
    }
    
    @Override
    protected void onPostExecute(Object result) {
    	super.onPostExecute(result);    	
		// Catching here covers exceptions thrown by the listener, including a null callback, so
		// the client is still cleared and the task still cancelled afterwards.
		try {
			if (stateCode.equals("")) {
				onResponse.onResponse(resultStr);
			} else {
				onResponse.onError(stateCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.LogD(TAG + "onResponse Exception="+ e.getMessage());
		}
		mhttpClient = null;
		onStop();
	}
}
