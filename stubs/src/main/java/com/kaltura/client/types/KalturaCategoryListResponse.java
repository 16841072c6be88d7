package com.kaltura.client.types;

import java.util.ArrayList;

/** Stand-in for the platform API client: one page of categories and the count of all matches. */
public class KalturaCategoryListResponse {
    public ArrayList<KalturaCategory> objects = new ArrayList<>();
    public int totalCount;
}
