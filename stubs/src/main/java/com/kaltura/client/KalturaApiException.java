package com.kaltura.client;

/** Stand-in for the platform API client: an error the platform answered, with its code. */
public class KalturaApiException extends Exception {
    public String code;

    public KalturaApiException(String message) {
        this(message, "UNKNOWN");
    }

    public KalturaApiException(String message, String code) {
        super(message);
        this.code = code;
    }
}
