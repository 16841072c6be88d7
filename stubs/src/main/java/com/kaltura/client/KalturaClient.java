package com.kaltura.client;

import com.kaltura.client.enums.KalturaSessionType;
import com.kaltura.client.services.KalturaBaseEntryService;
import com.kaltura.client.services.KalturaCategoryEntryService;
import com.kaltura.client.services.KalturaCategoryService;
import com.kaltura.client.services.KalturaSystemService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/** Stand-in for the platform API client: its services work on the platform data kept in memory (PlatformStore). */
public class KalturaClient {
    private String sessionId;

    public KalturaClient(KalturaConfiguration config) {
    }

    public KalturaSystemService getSystemService() {
        return new KalturaSystemService();
    }

    public KalturaCategoryService getCategoryService() {
        return new KalturaCategoryService();
    }

    public KalturaCategoryEntryService getCategoryEntryService() {
        return new KalturaCategoryEntryService();
    }

    public KalturaBaseEntryService getBaseEntryService() {
        return new KalturaBaseEntryService();
    }

    /** A session string: its fields and a SHA-1 of them with the secret, in Base64. */
    public String generateSession(String secret, String userId, KalturaSessionType type, int partnerId, int expiry, String privileges)
            throws Exception {
        String fields = partnerId + ";" + userId + ";" + type + ";" + (System.currentTimeMillis() / 1000 + expiry) + ";" + privileges;
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((secret + fields).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash) + "|" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** No calls are ever queued, so there are no answers. */
    public KalturaMultiResponse doMultiRequest() throws KalturaApiException {
        return new KalturaMultiResponse();
    }
}
