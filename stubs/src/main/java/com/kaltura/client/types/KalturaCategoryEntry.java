package com.kaltura.client.types;

/** Stand-in for the platform API client: an entry's place in a category. */
public class KalturaCategoryEntry {
    public int categoryId;
    public String entryId;
}
