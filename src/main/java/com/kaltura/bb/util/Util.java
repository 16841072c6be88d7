/*
 * Retry wrappers around Kaltura client calls. Each loops for at most MAX_METHOD_RETRIES attempts,
 * stops at the first success, logs failures through KLog, and throws KalturaApiException with the
 * attempt count when no attempt succeeds. The wrappers differ in whether they sleep between
 * failures, which API error codes end the loop early, and whether they count category-limit errors
 * in a caller-supplied AtomicInteger. getCategory builds on listCategoryWithRetry, and
 * addCategoryWithRetry uses getCategory to recover from duplicate categories.
 */
package com.kaltura.bb.util;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.KalturaClient;
import com.kaltura.client.KalturaMultiResponse;
import com.kaltura.client.types.KalturaBaseEntryFilter;
import com.kaltura.client.types.KalturaBaseEntryListResponse;
import com.kaltura.client.types.KalturaCategory;
import com.kaltura.client.types.KalturaCategoryEntry;
import com.kaltura.client.types.KalturaCategoryFilter;
import com.kaltura.client.types.KalturaCategoryListResponse;
import com.kaltura.client.types.KalturaFilterPager;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    /**
     * The total number of attempts, including the first one, not the number of retries after it.
     */
    private static final int MAX_METHOD_RETRIES  = 10;
    /**
     * The pause in milliseconds after a failed attempt in the wrappers that sleep. With ten
     * failures, such a call blocks for about 100 seconds before throwing.
     */
    private static final int RETRY_INTERVAL_MILLIS  = 10000;

    /** listCategoryWithRetry
     * this function runs category listing with retry
     */
    public static KalturaCategoryListResponse listCategoryWithRetry(KalturaClient kc, KalturaFilterPager pager, KalturaCategoryFilter filter) throws KalturaApiException {
        boolean success = false;
        int counter = 0;
        KalturaCategoryListResponse kcl = null;

        while (( !success) && (counter < MAX_METHOD_RETRIES)) {
            try {
                kcl = kc.getCategoryService().list(filter, pager);
                // The counter is zero-based here, so a first-try success logs "on the 0 call".
                KLog.debug("getCategoryService.list api call success on the " + counter + " call");
                success = true;
                counter++;
            } catch (KalturaApiException kae) {
                KLog.debug("Util.listCategoryWithRetry() - Got Kaltura exception during listCategoryWithRetry, Exception msg: " + kae.getMessage());
                kcl = null;
                counter++;
            } catch (Exception e) {
                KLog.debug("Got exception during listCategoryWithRetry, Exception msg: " + e.getMessage());
                kcl = null;
                counter++;
            }

        }
        if ( !success  ) {
            // The counter equals MAX_METHOD_RETRIES here, so the message reports 10.
            throw new KalturaApiException("Failed on BE API call after " + counter + " retries, Exiting.");
        } else {
            return kcl;
        }
    }

    /**
     * categoryEntryWithRetry
     * this function runs category entry adding with retry
     */
    public static KalturaCategoryEntry categoryEntryWithRetry(KalturaClient kc, KalturaCategoryEntry categoryEntry, AtomicInteger limitedEntries) throws KalturaApiException {
        boolean success = false;
        int counter = 0;
        KalturaCategoryEntry ke = null;

        while (( !success) && (counter < MAX_METHOD_RETRIES)) {
            try {
                ke = kc.getCategoryEntryService().add(categoryEntry);
                KLog.debug("getCategoryEntryService.add api call success on the " + counter + " call");
                success = true;
                counter++;
            } catch (KalturaApiException kae) {
                KLog.debug("Util.categoryEntryWithRetry() - Got Kaltura exception during categoryEntryWithRetry, Exception msg: " + kae.getMessage());
                // Any KalturaApiException ends the loop as a success and returns null. Only the
                // category-limit code also increments the shared counter, which is atomic so
                // callers on several threads can share it.
                if(kae.code.equalsIgnoreCase("MAX_CATEGORIES_FOR_ENTRY_REACHED")){
                    limitedEntries.incrementAndGet();
                    KLog.debug("Util.listEntriesWithRetry() EXCEPTION 32 category limit for " +  " entry - " + categoryEntry.entryId);
                }
                success = true;
                counter++;
            } catch (Exception e) {
                // Other exceptions are retried immediately, without a pause.
                KLog.debug("Got exception during categoryEntryWithRetry, Exception msg: " + e.getMessage());
                ke = null;
                counter++;
            }

        }
        if ( !success  ) {
            throw new KalturaApiException("Failed on BE API call after " + counter + " retries, Exiting.");
        } else {
            return ke;
        }
    }

    /**
     * listEntriesWithRetry
     * this function retries the BE call up to MAX_METHOD_RETRIES times,
     * sleeping RETRY_INTERVAL_MILLIS between failed attempts.
     */
    public static KalturaBaseEntryListResponse listEntriesWithRetry(KalturaClient kc, KalturaFilterPager pager, KalturaBaseEntryFilter filter) throws KalturaApiException, InterruptedException {
        boolean success = false;
        int counter = 0;
        KalturaBaseEntryListResponse kbe = null;

        while (( !success) && (counter < MAX_METHOD_RETRIES)) {
            try {
                kbe = kc.getBaseEntryService().list(filter, pager);
                KLog.debug("getBaseEntryService.list api call success on the " + counter + " call");
                success = true;
                counter++;
            } catch (Exception e) {
                KLog.debug("Got exception during listEntriesWithRetry, sleeping for " + RETRY_INTERVAL_MILLIS + " milli seconds.  Exception msg: " + e.getMessage());
                // toParams gives the filter's request parameters, so the log shows which query
                // failed.
                KLog.debug("Got exception during listEntriesWithRetry with filter " +  filter.toParams());
                kbe = null;
                Thread.sleep(RETRY_INTERVAL_MILLIS);
                counter++;
            }

        }
        if ( !success  ) {
            throw new KalturaApiException("Failed on BE API call after " + counter + " retries, Exiting.");
        } else {
            return kbe;
        }
    }


    /**
     * multiRequestWithRetry
     * this function retries the BE call up to MAX_METHOD_RETRIES times,
     * sleeping RETRY_INTERVAL_MILLIS between failed attempts.
     */
    public static KalturaMultiResponse multiRequestWithRetry(KalturaClient kc, AtomicInteger limitedEntries) throws KalturaApiException, InterruptedException {
        boolean success = false;
        int counter = 0;
        KalturaMultiResponse mr = null;

        while (( !success) && (counter < MAX_METHOD_RETRIES)) {
            try {
                // Executes the client's pending multi-request as one call. Errors for individual
                // items come back as objects inside the response, not as thrown exceptions.
                mr = kc.doMultiRequest();
                KLog.debug("doMultiRequest api call success on the " + counter + " call");
                Iterator<Object> itr = mr.iterator();
                while(itr.hasNext()){
                    Object response = itr.next();
                    // Only items that failed with the category-limit code are counted. Other item
                    // errors are ignored, and the batch still counts as a success.
                    if(response instanceof KalturaApiException){
                        KalturaApiException exception = (KalturaApiException)response;
                        if(exception.code.equalsIgnoreCase("MAX_CATEGORIES_FOR_ENTRY_REACHED")){
                            limitedEntries.incrementAndGet();
                            KLog.debug("Util.listEntriesWithRetry() EXCEPTION 32 category limit for  entry");
                        }
                    }

                }
                success = true;
                counter++;
            } catch (KalturaApiException kae) {
                KLog.debug("Got exception during multiRequestWithRetry, sleeping for " + RETRY_INTERVAL_MILLIS + " milli seconds.  Exception msg: " + kae.getMessage() + " with code = " + kae.code );
                mr = null;
                // A KalturaApiException thrown by the batch call itself is retried after the
                // sleep.
                Thread.sleep(RETRY_INTERVAL_MILLIS);
                counter++;
            } catch (Exception e) {
                KLog.debug("Got exception during multiRequestWithRetry, sleeping for " + RETRY_INTERVAL_MILLIS + " milli seconds.  Exception msg: " + e.getMessage());
                mr = null;
                Thread.sleep(RETRY_INTERVAL_MILLIS);
                counter++;
            }

        }
        if ( !success  ) {
            throw new KalturaApiException("Failed on BE API call after " + counter + " retries, Exiting.");
        } else {
            return mr;
        }
    }


    /**
     * addCategoryWithRetry
     * this function retries the BE call up to MAX_METHOD_RETRIES times;
     * on a duplicate category the existing one is fetched instead.
     */
    public static KalturaCategory addCategoryWithRetry(KalturaClient kc, KalturaCategory category, KalturaCategory parent) throws KalturaApiException, InterruptedException {
        boolean success = false;
        int counter = 0;
        KalturaCategory createdCategory = null;

        while (( !success) && (counter < MAX_METHOD_RETRIES)) {
            try {
                createdCategory = kc.getCategoryService().add(category);
                KLog.debug("getCategoryService.add api call success on the " + counter + " call");
                success = true;
                counter++;
            } catch (KalturaApiException kae) {
                KLog.debug("Got KalturaApiException during addCategoryWithRetry, " + kae.getMessage());
                // A duplicate category is resolved by sleeping and then fetching the existing
                // category under the parent's full name. This counts as a success even if
                // getCategory returns null. The parent must be non-null on this path.
                if(kae.code.equalsIgnoreCase("DUPLICATE_CATEGORY")){
                    KLog.debug("Got KalturaApiException code == " + kae.code);
                    KLog.debug("Util.addCategoryWithRetry() - CATEGORY ADD FAILED - SLEEPING");
                    Thread.sleep(RETRY_INTERVAL_MILLIS);
                    KLog.debug("Util.addCategoryWithRetry() - WOKEUP - now trying to get the category - " + category.name);
                    createdCategory = Util.getCategory(kc, parent.fullName, category.name);
                    KLog.debug("Util.addCategoryWithRetry() - CATEGORY FETCHED  - " + createdCategory);
                    success = true;
                }
                else{
                    // Other API errors are retried immediately, unlike the non-API exceptions
                    // below, which sleep first.
                    KLog.debug("Got KalturaApiException code == " + kae.code);
                }
                counter++;
            } catch (Exception e) {
                KLog.debug("Got exception during addCategoryWithRetry, sleeping for " + RETRY_INTERVAL_MILLIS + " milli seconds.  Exception msg: " + e.getMessage());
                createdCategory = null;
                Thread.sleep(RETRY_INTERVAL_MILLIS);
                counter++;
            }

        }
        if ( !success  ) {
            throw new KalturaApiException("Failed on BE API call after " + counter + " retries, Exiting.");
        } else {
            return createdCategory;
        }
    }

    /**
     * getCategory
     * get a specific category by parent and name.
     */

    public static KalturaCategory getCategory(KalturaClient kc, String parentFullName, String name ) throws KalturaApiException {


        KLog.debug ("CurrentThread " + Thread.currentThread().getId() + ":   MigrationServlet.getCategory - parent (" + parentFullName + ") name (" + name + ")" );


        KalturaFilterPager pager = new KalturaFilterPager();
        // One result is enough, because a full name is looked up and only the first match is used.
        pager.pageSize=1;
        pager.pageIndex=1;

        KalturaCategoryFilter filter = new KalturaCategoryFilter();
        // The full name joins the parent and child with ">", so parent "Root>Course" and name
        // "Video" search for "Root>Course>Video". A null parent searches for the bare name.
        filter.fullNameEqual = parentFullName == null? name : parentFullName + ">" + name;
        KalturaCategoryListResponse kcl = listCategoryWithRetry(kc, pager, filter);

        // Returns null when nothing matches. Errors from ten failed immediate attempts surface as
        // KalturaApiException from listCategoryWithRetry.
        return kcl.totalCount > 0 ? kcl.objects.get(0) : null;

    }
}
