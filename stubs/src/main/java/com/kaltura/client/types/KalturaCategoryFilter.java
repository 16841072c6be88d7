package com.kaltura.client.types;

/** Stand-in for the platform API client: a category listing's conditions; an int left at Integer.MIN_VALUE, or a null, filters nothing. */
public class KalturaCategoryFilter {
    public String fullNameEqual;
    public int parentIdEqual = Integer.MIN_VALUE;
    public int createdAtGreaterThanOrEqual = Integer.MIN_VALUE;
    public String orderBy;
    public String idNotIn;
}
