package com.kaltura.bb.settings;

/**
 * The platform endpoint: its URL, the partner id and the partner's admin secret.
 */
public class Endpoint {

    private String url;

    private String partnerId;

    private String adminSecret;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getAdminSecret() {
        return adminSecret;
    }

    public void setAdminSecret(String adminSecret) {
        this.adminSecret = adminSecret;
    }
}
