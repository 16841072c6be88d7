package com.kaltura.client;

/** Stand-in for the platform API client: where and as which partner the client calls. */
public class KalturaConfiguration {
    private int partnerId;
    private String endpoint;
    private int timeout;

    public void setPartnerId(int partnerId) { this.partnerId = partnerId; }
    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
}
