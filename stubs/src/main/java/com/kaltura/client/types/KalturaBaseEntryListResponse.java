package com.kaltura.client.types;

import java.util.ArrayList;

/** Stand-in for the platform API client: one page of entries and the count of all matches. */
public class KalturaBaseEntryListResponse {
    public ArrayList<KalturaBaseEntry> objects = new ArrayList<>();
    public int totalCount;
}
