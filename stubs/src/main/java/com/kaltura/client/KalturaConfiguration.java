package com.kaltura.client;

/** Stand-in for the platform API client: where and as which partner the client calls. */
public class KalturaConfiguration {
    private int partnerId;
    private String endpoint;
    private int timeout;

    public int getPartnerId() { return partnerId; }
    public void setPartnerId(int partnerId) { this.partnerId = partnerId; }
    public String getEndpoint() { return endpoint; }
    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
}
