package com.kaltura.client.types;

/** Stand-in for the platform API client: a page of a listing, pageIndex counted from 1. */
public class KalturaFilterPager {
    public int pageSize = 30;
    public int pageIndex = 1;
}
