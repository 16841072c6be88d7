package com.kaltura.client.services;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.PlatformStore;
import com.kaltura.client.types.KalturaCategoryEntry;

import java.util.Set;

/** Stand-in for the platform API client: puts entries into categories; an entry is in at most 32. */
public class KalturaCategoryEntryService {
    public static final int MAX_CATEGORIES_FOR_ENTRY = 32;

    public KalturaCategoryEntry add(KalturaCategoryEntry categoryEntry) throws KalturaApiException {
        Set<Integer> categories = PlatformStore.ENTRY_CATEGORIES.get(categoryEntry.entryId);
        if (categories == null) {
            throw new KalturaApiException("Entry " + categoryEntry.entryId + " not found", "ENTRY_ID_NOT_FOUND");
        }
        if (!PlatformStore.CATEGORIES.containsKey(categoryEntry.categoryId)) {
            throw new KalturaApiException("Category " + categoryEntry.categoryId + " not found", "CATEGORY_NOT_FOUND");
        }
        synchronized (categories) {
            if (categories.contains(categoryEntry.categoryId)) {
                throw new KalturaApiException("Entry already in category", "CATEGORY_ENTRY_ALREADY_EXISTS");
            }
            if (categories.size() >= MAX_CATEGORIES_FOR_ENTRY) {
                throw new KalturaApiException("Entry is in too many categories", "MAX_CATEGORIES_FOR_ENTRY_REACHED");
            }
            categories.add(categoryEntry.categoryId);
        }
        System.out.println("[platform] entry " + categoryEntry.entryId + " added to category "
                + PlatformStore.CATEGORIES.get(categoryEntry.categoryId).fullName);
        // This stub returns the argument unchanged, whereas the real service returns the record
        // the server created, with fields such as createdAt filled in.
        return categoryEntry;
    }
}
