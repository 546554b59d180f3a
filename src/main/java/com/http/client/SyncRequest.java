package com.http.client;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Executes the HTTP request synchronously on the calling thread.
 */
public class SyncRequest extends AsyncHttpClient {
    public SyncRequest() {
        super(false, 80, 443);
    }

    @Override
    protected RequestHandle sendRequest(
            final DefaultHttpClient client, final HttpContext httpContext,
            final HttpUriRequest request, final String contentType,
            final ResponseHandlerInterface responseCallback, final Context context) {
        if (contentType != null)
            request.addHeader("Content-Type", contentType);
        responseCallback.setUseSynchronousMode(true);
        newAsyncHttpRequest(client, httpContext, request, contentType,
                responseCallback, context).run();
        return new RequestHandle(null);
    }
}
