package com.kaltura.client.services;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.PlatformStore;
import com.kaltura.client.types.KalturaCategory;
import com.kaltura.client.types.KalturaCategoryFilter;
import com.kaltura.client.types.KalturaCategoryListResponse;
import com.kaltura.client.types.KalturaFilterPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Stand-in for the platform API client: lists, adds and renames categories. */
public class KalturaCategoryService {

    public KalturaCategoryListResponse list(KalturaCategoryFilter filter, KalturaFilterPager pager) throws KalturaApiException {
        List<String> excluded = filter.idNotIn == null ? List.of() : Arrays.asList(filter.idNotIn.split(","));
        List<KalturaCategory> matches = new ArrayList<>();
        for (KalturaCategory category : PlatformStore.CATEGORIES.values()) {
            if ((filter.fullNameEqual == null || filter.fullNameEqual.equals(category.fullName))
                    && (filter.parentIdEqual == Integer.MIN_VALUE || filter.parentIdEqual == category.parentId)
                    && category.createdAt >= filter.createdAtGreaterThanOrEqual
                    && !excluded.contains(String.valueOf(category.id))) {
                KalturaCategory copy = category.copy();
                copy.directEntriesCount = (int) PlatformStore.ENTRY_CATEGORIES.values().stream().filter(ids -> ids.contains(category.id)).count();
                matches.add(copy);
            }
        }
        KalturaCategoryListResponse response = new KalturaCategoryListResponse();
        response.totalCount = matches.size();
        // Only "-createdAt" sorts newest first; any other orderBy, such as "+name", sorts by
        // creation time ascending, unlike the real service.
        response.objects.addAll(PlatformStore.sortAndPage(matches, filter.orderBy,
                Comparator.<KalturaCategory>comparingInt(c -> c.createdAt).thenComparingInt(c -> c.id), pager));
        return response;
    }

    /**
     * A nonzero createdAt given by the caller is kept here, whereas the real service sets the
     * creation time itself and ignores the value sent.
     */
    public KalturaCategory add(KalturaCategory category) throws KalturaApiException {
        return PlatformStore.addCategory(category);
    }

    /** Takes the new name; the full names of the category and of all below it follow. */
    public synchronized KalturaCategory update(int id, KalturaCategory category) throws KalturaApiException {
        KalturaCategory stored = PlatformStore.CATEGORIES.get(id);
        if (stored == null) {
            throw new KalturaApiException("Category " + id + " not found", "CATEGORY_NOT_FOUND");
        }
        String oldFullName = stored.fullName;
        // Only the name is taken from the given category; the real service also applies its other
        // set fields, such as parentId.
        String newFullName = oldFullName.substring(0, oldFullName.length() - stored.name.length()) + category.name;
        stored.name = category.name;
        for (KalturaCategory each : PlatformStore.CATEGORIES.values()) {
            if (each.fullName.equals(oldFullName) || each.fullName.startsWith(oldFullName + ">")) {
                each.fullName = newFullName + each.fullName.substring(oldFullName.length());
            }
        }
        System.out.println("[platform] category renamed: " + id + " " + oldFullName + " -> " + newFullName);
        return stored.copy();
    }
}
