package com.kaltura.client.types;

/** Stand-in for the platform API client: a media entry. */
public class KalturaBaseEntry {
    public String id;
    public int createdAt;
    public int status;
}
