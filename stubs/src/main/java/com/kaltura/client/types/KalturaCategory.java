package com.kaltura.client.types;

import com.kaltura.client.enums.KalturaNullableBoolean;

/** Stand-in for the platform API client: a category; fullName joins the names from the root with '>'. */
public class KalturaCategory {
    /**
     * Keeps only seven fields; the Kaltura client's real KalturaCategory has more, such as depth
     * and description.
     */
    public int id;
    public int parentId;
    public String name;
    public String fullName;
    public int createdAt;
    public int directEntriesCount;
    public KalturaNullableBoolean moderation;

    public KalturaCategory copy() {
        KalturaCategory copy = new KalturaCategory();
        copy.id = id;
        copy.parentId = parentId;
        copy.name = name;
        copy.fullName = fullName;
        copy.createdAt = createdAt;
        copy.directEntriesCount = directEntriesCount;
        copy.moderation = moderation;
        return copy;
    }

    @Override
    public String toString() {
        return "KalturaCategory(" + id + ", " + fullName + ")";
    }
}
