package com.http.client;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Executes the HTTP request synchronously on the calling thread.
 */
public class SyncRequest extends BaseHttpClient {
    public SyncRequest() {
        super(false, 80, 443);
    }

    @Override
    protected RequestResult sendRequest(
            final DefaultHttpClient client, final HttpContext httpContext,
            final HttpUriRequest request, final String contentType,
            final ResponseCallback responseCallback, final Context context) {
        if (contentType != null)
            request.addHeader("Content-Type", contentType);
        responseCallback.setSynchronous(true);
        createRunnable(client, httpContext, request, contentType,
                responseCallback, context).run();
        return new RequestResult(null);
    }
}
