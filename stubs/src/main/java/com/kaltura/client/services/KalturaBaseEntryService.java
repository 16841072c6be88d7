package com.kaltura.client.services;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.PlatformStore;
import com.kaltura.client.types.KalturaBaseEntry;
import com.kaltura.client.types.KalturaBaseEntryFilter;
import com.kaltura.client.types.KalturaBaseEntryListResponse;
import com.kaltura.client.types.KalturaFilterPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Stand-in for the platform API client: lists entries. */
public class KalturaBaseEntryService {

    public KalturaBaseEntryListResponse list(KalturaBaseEntryFilter filter, KalturaFilterPager pager) throws KalturaApiException {
        List<String> excluded = filter.idNotIn == null ? List.of() : Arrays.asList(filter.idNotIn.split(","));
        List<KalturaBaseEntry> matches = new ArrayList<>();
        for (KalturaBaseEntry entry : PlatformStore.ENTRIES.values()) {
            Set<Integer> categories = PlatformStore.ENTRY_CATEGORIES.get(entry.id);
            if (inAll(categories, filter.categoriesIdsMatchAnd)
                    && (filter.statusIn == null || Arrays.asList(filter.statusIn.split(",")).contains(String.valueOf(entry.status)))
                    && entry.createdAt >= filter.createdAtGreaterThanOrEqual
                    && !excluded.contains(entry.id)) {
                matches.add(entry);
            }
        }
        KalturaBaseEntryListResponse response = new KalturaBaseEntryListResponse();
        response.totalCount = matches.size();
        // Only "-createdAt" is honoured here; any other orderBy, such as "+name", sorts by
        // creation time ascending, while the real service supports such orders.
        response.objects.addAll(PlatformStore.sortAndPage(matches, filter.orderBy,
                Comparator.<KalturaBaseEntry>comparingInt(e -> e.createdAt).thenComparing(e -> e.id), pager));
        return response;
    }

    private static boolean inAll(Set<Integer> categories, String categoryIds) {
        if (categoryIds == null) {
            return true;
        }
        for (String id : categoryIds.split(",")) {
            if (!id.isEmpty() && !categories.contains(Integer.parseInt(id.trim()))) {
                return false;
            }
        }
        return true;
    }
}
