package com.evrolor.icam.session;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.evrolor.icam.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Short-lived S3 credentials for one camera's alert bucket, which is named by the session key.
 * The S3 endpoint is AWS's unless the system property "s3.endpoint" names another (path-style)
 * S3 service.
 */
public class SessionCredentials {

    private static final String logTag = SessionCredentials.class.getSimpleName();

    private final String key;
    private final BasicSessionCredentials credentials;
    private Date expireTime = null;
    private AmazonS3Client client = null;

    /**
     * @param expiration ISO 8601 time, as the credential service gives it; an unreadable one
     *                   leaves the expire time null.
     */
    public SessionCredentials(String key, String accessKeyId, String secretKey, String sessionToken,
                              String expiration) {
        this.key = key;
        credentials = new BasicSessionCredentials(accessKeyId, secretKey, sessionToken);
        try {
            // Any expiration the parser rejects is only logged, and expireTime stays null, so
            // callers must accept a null expire time.
            expireTime = com.amazonaws.util.DateUtils.parseISO8601Date(expiration);
        } catch (RuntimeException e) {
            Logger.trace(logTag, "Unreadable expiration: " + expiration);
        }
    }

    public String getAccessKeyId() {
        return credentials.getAWSAccessKeyId();
    }

    public Date getExpireTime() {
        return expireTime;
    }

    /**
     * The token that the image downloader reads this session's objects with (its extra object):
     * these credentials themselves.
     */
    public SessionCredentials getToken() {
        return this;
    }

    /**
     * All objects of the session's bucket, read with the session's credentials.
     */
    public List<S3ObjectSummary> getBucketList() {
        List<S3ObjectSummary> list = new ArrayList<>();
        // The session key is also the bucket name.
        ObjectListing listing = getClient().listObjects(key);
        list.addAll(listing.getObjectSummaries());
        // Each listing holds one page of summaries. Fetching continues while the service reports
        // more, so the list covers the whole bucket.
        while (listing.isTruncated()) {
            listing = getClient().listNextBatchOfObjects(listing);
            list.addAll(listing.getObjectSummaries());
        }
        return list;
    }

    /**
     * Opens an object of the session's bucket; the path may start with the bucket name
     * ("bucket/ORG/file.jpg") or be the object key alone ("ORG/file.jpg").
     */
    public InputStream openObject(String path) {
        // With key "cam1", "cam1/ORG/a.jpg" gives "ORG/a.jpg". A path without the "cam1/" prefix
        // is used as the object key unchanged.
        String objectKey = path.startsWith(key + "/") ? path.substring(key.length() + 1) : path;
        return getClient().getObject(key, objectKey).getObjectContent();
    }

    /** One client per session: the list and every picture of the session share it. */
    private synchronized AmazonS3Client getClient() {
        // Created on first use under the lock, so concurrent image loads share one client instead
        // of each making one.
        if (client == null) {
            client = new AmazonS3Client(credentials);
            String endpoint = System.getProperty("s3.endpoint");
            if (endpoint != null && !endpoint.isEmpty()) {
                // A custom endpoint gets path-style addressing (endpoint/bucket/key) instead of
                // bucket subdomains.
                client.setEndpoint(endpoint);
                client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            }
        }
        return client;
    }
}
