/*
 * Wraps one shared AsyncHttpClient, and every call resolves its path against the base address. The
 * base is read again on each call, so a system property set later, as the tests do, applies from
 * the next request on. Params go in the query for GET and in the body for POST; postJson sends a
 * prepared entity as JSON.
 */
package com.torrerex.quizmix;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * Calls the quiz service. Each url is relative to the service's base address, which is the
 * system property quizmix.service.url, or port 8080 of this machine when it is not set.
 */
public class ServicesRestClient {

    public static final String BASE_URL_SETTING = "quizmix.service.url";

    /**
     * A single client shared by every request the app makes.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /** Sends the params in the request's body, so that no password shows in the URL. */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        client.post(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty(BASE_URL_SETTING, "http://localhost:8080/") + relativeUrl;
    }
}
