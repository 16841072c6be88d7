package com.kaltura.client;

import com.kaltura.client.types.KalturaBaseEntry;
import com.kaltura.client.types.KalturaCategory;
import com.kaltura.client.types.KalturaFilterPager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the platform API client: the platform's categories and entries, kept in memory and filled by the host. */
public class PlatformStore {
    public static final Map<Integer, KalturaCategory> CATEGORIES = new ConcurrentHashMap<>();
    public static final Map<String, KalturaBaseEntry> ENTRIES = new ConcurrentHashMap<>();
    /** The ids of the categories each entry is in. */
    public static final Map<String, Set<Integer>> ENTRY_CATEGORIES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100);

    /** Adds a category under the one whose full name is before its last '>' (the root when there is none). */
    public static synchronized KalturaCategory addCategory(String fullName, int createdAt) throws KalturaApiException {
        int cut = fullName.lastIndexOf('>');
        KalturaCategory category = new KalturaCategory();
        category.name = fullName.substring(cut + 1);
        category.parentId = cut < 0 ? 0 : findByFullName(fullName.substring(0, cut)).id;
        category.createdAt = createdAt;
        return addCategory(category);
    }

    public static synchronized KalturaCategory addCategory(KalturaCategory category) throws KalturaApiException {
        KalturaCategory parent = CATEGORIES.get(category.parentId);
        if (category.parentId != 0 && parent == null) {
            throw new KalturaApiException("Parent category " + category.parentId + " not found", "CATEGORY_NOT_FOUND");
        }
        String fullName = parent == null ? category.name : parent.fullName + ">" + category.name;
        for (KalturaCategory existing : CATEGORIES.values()) {
            if (existing.fullName.equals(fullName)) {
                throw new KalturaApiException("Category " + fullName + " already exists", "DUPLICATE_CATEGORY");
            }
        }
        KalturaCategory stored = category.copy();
        stored.id = NEXT_ID.incrementAndGet();
        stored.fullName = fullName;
        stored.createdAt = category.createdAt != 0 ? category.createdAt : (int) (System.currentTimeMillis() / 1000);
        CATEGORIES.put(stored.id, stored);
        System.out.println("[platform] category added: " + stored.id + " " + fullName);
        return stored.copy();
    }

    public static KalturaCategory findByFullName(String fullName) throws KalturaApiException {
        for (KalturaCategory category : CATEGORIES.values()) {
            if (category.fullName.equals(fullName)) {
                return category;
            }
        }
        throw new KalturaApiException("Category " + fullName + " not found", "CATEGORY_NOT_FOUND");
    }

    public static void addEntry(KalturaBaseEntry entry) {
        ENTRIES.put(entry.id, entry);
        ENTRY_CATEGORIES.putIfAbsent(entry.id, ConcurrentHashMap.newKeySet());
    }

    /** Orders by "+createdAt" or "-createdAt" (then by the given key) and cuts out the pager's page. */
    public static <T> List<T> sortAndPage(List<T> matches, String orderBy, Comparator<T> byCreatedAt, KalturaFilterPager pager) {
        if ("-createdAt".equals(orderBy)) {
            matches.sort(byCreatedAt.reversed());
        } else {
            matches.sort(byCreatedAt);
        }
        int from = Math.max(0, (pager.pageIndex - 1) * pager.pageSize);
        return new ArrayList<>(matches.subList(Math.min(from, matches.size()), Math.min(from + pager.pageSize, matches.size())));
    }
}
