package com.kaltura.client.types;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the platform API client: an entry listing's conditions; an int left at Integer.MIN_VALUE, or a null, filters nothing. */
public class KalturaBaseEntryFilter {
    public String categoriesIdsMatchAnd;
    public String statusIn;
    public String orderBy;
    public int createdAtGreaterThanOrEqual = Integer.MIN_VALUE;
    public String idNotIn;

    public Map<String, String> toParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("categoriesIdsMatchAnd", categoriesIdsMatchAnd);
        params.put("statusIn", statusIn);
        params.put("orderBy", orderBy);
        params.put("createdAtGreaterThanOrEqual", String.valueOf(createdAtGreaterThanOrEqual));
        params.put("idNotIn", idNotIn);
        return params;
    }
}
