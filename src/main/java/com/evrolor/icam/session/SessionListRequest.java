/*
 * A RoboSpice request whose background load returns the bucket list from the credentials given to
 * the constructor, with super(List.class) declaring that result type.
 */
package com.evrolor.icam.session;

import com.evrolor.icam.util.Logger;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.List;

public class SessionListRequest extends SpiceRequest {

    private SessionCredentials credentials = null;

    public SessionListRequest(SessionCredentials sessionCredentials) {
        super(List.class);
        credentials = sessionCredentials;
    }

    @Override
    public Object loadDataFromNetwork() {
        return getSessions();
    }

    public List getSessions() {
        Logger.trace(SessionListRequest.class.getSimpleName(), "Try to get all list from bucket");
        // credentials must be non-null here.
        return credentials.getBucketList();
    }
}
