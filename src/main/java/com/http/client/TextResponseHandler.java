package com.http.client;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * Response handler that decodes the response body into a String using the configured charset before passing
 * it to {@link #onSuccess(int, org.apache.http.Header[], String)} or
 * {@link #onFailure(int, org.apache.http.Header[], String, Throwable)}.
 */
public abstract class TextResponseHandler extends AsyncHttpResponseHandler {
    public TextResponseHandler() {
        this("UTF-8");
    }

    public TextResponseHandler(final String charset) {
        setCharset(charset);
    }

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable error);

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
        this.onSuccess(statusCode, headers, decodeBody(responseBody, this.getCharset()));
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        this.onFailure(statusCode, headers, decodeBody(responseBody, this.getCharset()), error);
    }

    /**
     * Attempts to decode the response bytes as a string of the given charset, dropping a leading BOM.
     *
     * @param bytes   response bytes
     * @param charset charset to create string with
     * @return decoded String or null
     */
    public static String decodeBody(final byte[] bytes, final String charset) {
        String str = null;
        try {
            if (bytes != null) {
                str = new String(bytes, charset);
            }
            if ((str != null) && (str.startsWith("\ufeff"))) {
                str = str.substring(1);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("TextHttpResponseHandler", "Encoding response into string failed", e);
        }
        return str;
    }
}
