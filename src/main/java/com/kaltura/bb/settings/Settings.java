/*
 * Plugin-wide configuration that is stored as JSON and cached per session. It covers the endpoint,
 * display and publishing flags, the role mapping, the site name and the context id choice. Unknown
 * JSON properties are ignored on read. Getters with fallbacks mean a record missing rolesMapping,
 * bbSiteName or contextIdType still yields usable values. A fresh instance needs initDefaults, and
 * one read from JSON needs initMashConfigForLegacy, because that map is never written or read as
 * JSON.
 */
package com.kaltura.bb.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Records written with properties this class no longer declares still deserialize instead of
 * failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {

    /**
     * Returned by getBbSiteName whenever the field is null, and assigned by resetCommonSettings.
     */
    private static final String DEFAULT_BB_SITE_NAME = "BBLEARN";

    public enum ContextIdType {
        BATCH_UID_AND_COURSE_ID,
        COURSE_ID
    }

    private Endpoint endpoint;

    /**
     * Jackson starts from the no-arg constructor, so these initializers apply both to new
     * Settings() and to JSON reads. A property absent from the JSON keeps its initial value.
     */
    private boolean forceHttpRequests = false;

    /**
     * This flag is false on a plain instance or one read from JSON without it. Only
     * resetCommonSettings or the setter turns it on.
     */
    private boolean dontCopyStudentsMedia;

    private boolean allowStudentsUnavailablePublish = false;

    private boolean enableSecurityCheck = true;

    private boolean showMediaTitle = true;

    /**
     * Excluded from JSON in both directions, so this map is null after a read until
     * initMashConfigForLegacy runs.
     */
    @JsonIgnore
    private Map<String, String> mashConfigForLegacy;

    private RolesMapping rolesMapping;

    private boolean migrated = false;

    // if true, publishing to Blackboard courses in status Unavailable is allowed
    private boolean publishToUnavailableCourses;

    private boolean showDeepLink;

    // module embed code.
    private String moduleEmbedCode;

    // the bb site name
    private String bbSiteName;


    /**
     * Null means no choice has been made. The getters fill these in lazily, and Jackson serializes
     * through getters, so a saved record carries both values.
     */
    private ContextIdType contextIdType = null;
    private Map<String, ContextIdType> contextIdTypeMap = null;


    /**
     * Prepares a brand-new configuration: the legacy display map, an endpoint with an empty url
     * and admin secret, the default roles, and then the common settings. Returns this so the call
     * can be chained onto the constructor.
     */
    public Settings initDefaults() {
        initMashConfigForLegacy();

        this.endpoint = new Endpoint();
        this.endpoint.setUrl("");
        this.endpoint.setAdminSecret("");

        this.rolesMapping = RolesMapping.getDefault();
        resetCommonSettings();

        return this;
    }

    /**
     * Replaces any existing map with a new one holding seven fixed display values, so edits made
     * to the previous map are lost.
     */
    public void initMashConfigForLegacy() {
        this.mashConfigForLegacy = new HashMap<>();
        this.mashConfigForLegacy.put("showTags", "true");
        this.mashConfigForLegacy.put("playerSize", "400x285");
        this.mashConfigForLegacy.put("showUploadDate", "false");
        this.mashConfigForLegacy.put("showDescription", "true");
        this.mashConfigForLegacy.put("showTitle", "true");
        this.mashConfigForLegacy.put("showDuration", "true");
        this.mashConfigForLegacy.put("showOwner", "true");
    }

    /**
     * Resets only these three fields. Everything else, including the endpoint and the role
     * mapping, is left as it is.
     */
    public void resetCommonSettings() {
        this.dontCopyStudentsMedia = true;
        this.showDeepLink = false;
        this.bbSiteName = DEFAULT_BB_SITE_NAME;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isDontCopyStudentsMedia() {
        return dontCopyStudentsMedia;
    }

    public void setDontCopyStudentsMedia(boolean dontCopyStudentsMedia) {
        this.dontCopyStudentsMedia = dontCopyStudentsMedia;
    }

    public Map<String, String> getMashConfigForLegacy() {
        return mashConfigForLegacy;
    }

    public boolean isMigrated() {
        return migrated;
    }

    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }

    /**
     * When no mapping was stored, this builds the default mapping and keeps it, so the getter
     * never returns null. A later persist then writes those defaults out.
     */
    public RolesMapping getRolesMapping() {
        if (this.rolesMapping == null) {
            this.rolesMapping = RolesMapping.getDefault();
        }
        return rolesMapping;
    }

    public void setRolesMapping(RolesMapping rolesMapping) {
        this.rolesMapping = rolesMapping;
    }

    public boolean isPublishToUnavailableCourses() {
        return publishToUnavailableCourses;
    }

    public void setPublishToUnavailableCourses(boolean publishToUnavailableCourses) {
        this.publishToUnavailableCourses = publishToUnavailableCourses;
    }

    public boolean isShowDeepLink() {
        return showDeepLink;
    }

    public void setShowDeepLink(boolean showDeepLink) {
        this.showDeepLink = showDeepLink;
    }

    public String getModuleEmbedCode() {
        return moduleEmbedCode;
    }

    public void setModuleEmbedCode(String moduleEmbedCode) {
        this.moduleEmbedCode = moduleEmbedCode;
    }

    /**
     * Null falls back to BBLEARN, so setBbSiteName(null) reads back BBLEARN while the field itself
     * stays null.
     */
    public String getBbSiteName() {
        return bbSiteName == null ? DEFAULT_BB_SITE_NAME : bbSiteName;
    }

    public void setBbSiteName(String bbSiteName) {
        this.bbSiteName = bbSiteName;
    }

    public boolean isAllowStudentsUnavailablePublish() {
        return allowStudentsUnavailablePublish;
    }

    public void setAllowStudentsUnavailablePublish(boolean allowStudentsUnavailablePublish) {
        this.allowStudentsUnavailablePublish = allowStudentsUnavailablePublish;
    }

    public boolean isEnableSecurityCheck() {
        return enableSecurityCheck;
    }

    public boolean isShowMediaTitle() {
        return showMediaTitle;
    }

    public void setEnableSecurityCheck(boolean enableSecurityCheck) {
        this.enableSecurityCheck = enableSecurityCheck;
    }

    public void setShowMediaTitle(boolean showMediaTitle) {
        this.showMediaTitle = showMediaTitle;
    }

    public boolean isForceHttpRequests() {
        return forceHttpRequests;
    }

    public void setForceHttpRequests(boolean forceHttpRequests) {
        this.forceHttpRequests = forceHttpRequests;
    }

    /**
     * Unset means BATCH_UID_AND_COURSE_ID, and the first call stores that choice in the field.
     */
    public ContextIdType getContextIdType() {

        if (null == contextIdType) {
            contextIdType = ContextIdType.BATCH_UID_AND_COURSE_ID;
        }

        return contextIdType;
    }

    public void setContextIdType(ContextIdType contextIdType) {
        this.contextIdType = contextIdType;
    }

    /**
     * Maps display labels to ContextIdType values. The map is created when null and refilled
     * whenever empty, so clearing the returned map and calling again restores both entries.
     * Entries added by callers are kept.
     */
    public Map<String, ContextIdType> getContextIdTypeMap() {

        if (null == contextIdTypeMap) {
            contextIdTypeMap = new HashMap<>();
        }

        if (contextIdTypeMap.isEmpty()) {
            contextIdTypeMap.put("Batch UId and Course Id", ContextIdType.BATCH_UID_AND_COURSE_ID);
            contextIdTypeMap.put("Course Id", ContextIdType.COURSE_ID);
        }

        return contextIdTypeMap;
    }


}
