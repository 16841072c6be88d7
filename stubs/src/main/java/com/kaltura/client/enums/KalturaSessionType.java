package com.kaltura.client.enums;

/** Stand-in for the platform API client. */
public enum KalturaSessionType {
    USER, ADMIN
}
