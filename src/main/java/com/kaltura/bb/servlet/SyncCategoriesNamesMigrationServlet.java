/*
 * Migrates the Kaltura categories of Blackboard courses from categories named by batch uid to
 * categories named by course id. An entitled GET copies the endpoint settings into static fields
 * and starts a background thread that runs doMigration. doMigration runs its steps in a fixed
 * order: load the categories directly under "<root>>site>channels", keyed by name; load all
 * Blackboard courses, keyed by batch uid; drop courses that have neither category; rename the
 * batch-uid category of each course that has no course-id category; then copy entries, including
 * the InContext and Featured subcategories, into the course-id category for the courses left. All
 * state is static and shared by these steps and by the pool worker threads.
 */
package com.kaltura.bb.servlet;

import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.security.SecurityUtil;

import com.norretro.common.KalturaBbException;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;
import com.kaltura.bb.util.Util;
import com.kaltura.client.KalturaApiException;
import com.kaltura.client.KalturaClient;
import com.kaltura.client.KalturaConfiguration;
import com.kaltura.client.enums.KalturaNullableBoolean;
import com.kaltura.client.enums.KalturaSessionType;
import com.kaltura.client.types.KalturaBaseEntry;
import com.kaltura.client.types.KalturaBaseEntryFilter;
import com.kaltura.client.types.KalturaBaseEntryListResponse;
import com.kaltura.client.types.KalturaCategory;
import com.kaltura.client.types.KalturaCategoryEntry;
import com.kaltura.client.types.KalturaCategoryFilter;
import com.kaltura.client.types.KalturaCategoryListResponse;
import com.kaltura.client.types.KalturaFilterPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this class renames old course categories to the course id, and copies the entries of the
 * remaining old course categories into the categories named after the course id
 */
public class SyncCategoriesNamesMigrationServlet extends HttpServlet {
    /**
     * Serves both as the capacity of each pool's task queue and as the page size when listing a
     * category's entries.
     */
    private static final int NUM_JOBS_TO_QUEUE = 100;
    /**
     * Passed unchanged as the statusIn filter of every entry listing, so only entries in these
     * statuses are read and copied.
     */
    private static final String RETRIEVED_STATUSES = "0,1,2,7,4";
    private static int categoryThreadNum = 20;
    private static int entriesThreadNum = 20;
    private static final String CATEGORIES_POOL = "categoriesPool";
    private static final String ENTRIES_POOL = "entriesPool";
    /**
     * Public static settings persist across requests, so a later request without parameters keeps
     * the endpoint and root name set by an earlier one.
     */
    public static String endPoint = "https://www.kaltura.com";
    public static String oldRootCategoryName = "Blackboard_KAF";
    public static String adminSecret;
    public static String partnerId;
    private static KalturaCategory oldCoursesRoot;
    /**
     * Starts at 0 and is decremented to -1 once the old root is found; the first category page
     * then replaces -1 with the server's total count.
     */
    private static AtomicInteger totalCoursesCount = new AtomicInteger();
    /**
     * Maps a pool name to its most recent executor; createThreadPool overwrites an entry each time
     * it is called with that name.
     */
    private static HashMap<String, ThreadPoolExecutor> threadPools;
    private static String privileges = "disableentitlement,*";
    private static KalturaClient mClient;
    /**
     * Keyed by category name, which holds either a batch uid or a course id; if two categories
     * share a name, the later one listed replaces the earlier.
     */
    private static HashMap<String, KalturaCategory> allKalturaCategories;
    /**
     * Keyed by batch uid, so courses with the same batch uid collapse into one entry, the last one
     * loaded.
     */
    private static HashMap<String, Course> allBBCourses = new HashMap<String, Course>();
    private static ExceptionListener threadListener;
    /**
     * Collects courses whose categories were renamed, so they can be dropped from allBBCourses
     * before the copy step.
     */
    private static Set<Course> renamedCoursesOnKaltura = new HashSet<Course>();
    /**
     * Shared by every entry-copy task and handed to Util.categoryEntryWithRetry on each call.
     */
    private static AtomicInteger limitedEntries = new AtomicInteger();
    private static int totalBBCoursesRemoved;
    private static int totalBBCourses;
    private static int totalCoursesRenamed;
    private static int totalCoursesCopied;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        // Users without this entitlement get 403 and no migration is started.
        if (!SecurityUtil.userHasEntitlement("system.buildingblocks.VIEW")) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            // A failure to load the settings is caught below; it is only printed, and no migration
            // thread starts.
            BBUtil.printVersion();
            // build the settings object
            Settings settings = SettingsPersister.load(request.getSession());

            adminSecret = settings.getEndpoint().getAdminSecret();
            partnerId = settings.getEndpoint().getPartnerId();

            // Optional request parameters override the default endpoint and the old root category
            // name.
            String kalturaServerUrl = request.getParameter("kalturaServerUrl");
            if (null != kalturaServerUrl) {
                endPoint = kalturaServerUrl;
            }
            String rootCategory = request.getParameter("rootCategory");

            if (null != rootCategory) {
                oldRootCategoryName = rootCategory;
            }

            // The migration runs on its own thread, so the request returns at once with an empty
            // response; progress is visible only in the log.
            new Thread() {
                @Override
                public void run() {
                    KLog.debug("MigrationServlet.startMigrationThread - thread started");
                    SyncCategoriesNamesMigrationServlet.doMigration();
                }
            }.start();
        } catch (KalturaBbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so migrations started by concurrent requests run one after
     * another instead of sharing the static state at the same time.
     */
    private static synchronized void doMigration() {
        // Resets the per-run counters. totalBBCourses and totalBBCoursesRemoved are overwritten
        // later by their own steps.
        renamedCoursesOnKaltura.clear();
        totalCoursesRenamed = totalCoursesCopied = 0;

        // Any task that reports an error stops every pool with shutdownNow, which interrupts
        // running tasks and drops queued ones.
        threadListener = new ExceptionListener() {

            @Override
            public void onOneThreadGotException(Exception e) {
                KLog.debug("Migrator.onOneThreadGotException() - got THREAD EXCEPTION - " + e.getLocalizedMessage());

                shutdownNowAllPools();
            }
        };
        oldRootCategoryName = null != oldRootCategoryName ? oldRootCategoryName : "Blackboard_KAF";
        // createClient reads partnerId and endPoint, so it must run after doGet has set them; a
        // non-numeric partner id throws here and ends the migration thread.
        mClient = createClient();
        // If the old root is missing, the category map stays empty, removeUnneededCourses then
        // drops every course, and the rename and copy steps find nothing to do.
        getAllCategoriesFromKaltura();
        getAllBBCourses();
        // Must run before renaming: a course reaches renameAllStandaloneCategories only if it has
        // at least one of its two categories.
        removeUnneededCourses();
        renameAllStandaloneCategories();
        copyRemainingCoursesEntriesToKaltura();
        KLog.debug(" FINISHED MIGRATION");
        KLog.debug(" PRINTING LOGS:");
        KLog.debug(" TOTAL COURSES IN BB : " + totalBBCourses);
        KLog.debug(" TOTAL COURSES REMOVED: " + totalBBCoursesRemoved);
        KLog.debug(" TOTAL COURSES RENAMED: " + totalCoursesRenamed);
        KLog.debug(" TOTAL COURSES COPIED: " + totalCoursesCopied);

    }

    @SuppressWarnings("unused")
    private static void addMockCourses() {
        // Fills allBBCourses with three in-memory courses keyed by batch uid, each with a distinct
        // course id.
        Course batchCourse = new Course();
        batchCourse.setBatchUid("batch1");
        batchCourse.setCourseId("courseId1");

        Course batchCourse1 = new Course();
        batchCourse1.setBatchUid("batch2");
        batchCourse1.setCourseId("courseId2");
        Course batchCourse2 = new Course();
        batchCourse2.setBatchUid("batch3");
        batchCourse2.setCourseId("courseId3");

        allBBCourses.put(batchCourse.getBatchUid(),batchCourse);
        allBBCourses.put(batchCourse1.getBatchUid(),batchCourse1);
        allBBCourses.put(batchCourse2.getBatchUid(),batchCourse2);

    }

    /**
     * Handles only the courses left after renaming, which all have a course-id category; each
     * course becomes one task in the categories pool, and each entry becomes one task in the
     * entries pool.
     */
    private static void copyRemainingCoursesEntriesToKaltura() {
        // Both pools are created fresh here because renameAllStandaloneCategories has already shut
        // down the earlier categories pool.
        createThreadPool(ENTRIES_POOL, entriesThreadNum);
        createThreadPool(CATEGORIES_POOL, categoryThreadNum);

        ThreadPoolExecutor categoriesThreadPool = threadPools.get(CATEGORIES_POOL);
        for (final Course course : allBBCourses.values()) {
            KLog.debug("SyncCategoriesNamesMigrationServlet.copyRemainingCoursesEntriesToKaltura() - Copying BB Course.courseId = " + course.getCourseId() + " , BatchUid = " + course.getBatchUid());
            categoriesThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    KalturaCategory batchIdCat = allKalturaCategories.get(course.getBatchUid());
                    KalturaCategory courseIdCat = allKalturaCategories.get(course.getCourseId());

                    ThreadPoolExecutor entriesThreadPool = threadPools.get(ENTRIES_POOL);

                    List<KalturaBaseEntry> mediaGalleryEntries;
                    if (batchIdCat != null) {
                        // Entries directly in the batch category go into the course-id category
                        // itself (a null subcategory name).
                        mediaGalleryEntries = getAllCategoryEntries(batchIdCat);
                        copyAllEntriesToCatOrSub(courseIdCat, null, mediaGalleryEntries,entriesThreadPool);

                    }
                    // without an old batch category there are no sub categories to copy from
                    if (batchIdCat == null) {
                        return;
                    }

                    try {
                        // Subcategories are looked up by full name, so for a batch category
                        // "R>site>channels>b1" this finds "R>site>channels>b1>InContext".
                        KalturaCategory inContextCategory = getCategory(mClient, batchIdCat.fullName + ">InContext");
                        List<KalturaBaseEntry> allCategoryInContextEntries = null;
                        if (null != inContextCategory) {
                            allCategoryInContextEntries = getAllCategoryEntries(inContextCategory);
                            // ensureCategory creates the "InContext" child of the course-id
                            // category if it is missing, then each entry is queued for linking
                            // there.
                            copyAllEntriesToCatOrSub(courseIdCat, "InContext", allCategoryInContextEntries,entriesThreadPool);
                        }
                    } catch (KalturaApiException e) {
                        e.printStackTrace();
                    }
                    try {
                        KalturaCategory featuredCat = getCategory(mClient, batchIdCat.fullName + ">Featured");

                        if (null != featuredCat) {
                            List<KalturaBaseEntry> allCategoryFeaturedEntries = getAllCategoryEntries(featuredCat);
                            copyAllEntriesToCatOrSub(courseIdCat, "Featured", allCategoryFeaturedEntries,entriesThreadPool);

                        }
                    } catch (KalturaApiException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Counts courses submitted for copying, not copies that finished.
            totalCoursesCopied++;
        }
        // The categories pool must finish first because its tasks keep submitting into the entries
        // pool; shutting the entries pool before then would reject those submissions.
        categoriesThreadPool.shutdown();
        try {
            categoriesThreadPool.awaitTermination(20, TimeUnit.DAYS);
            ThreadPoolExecutor entriesThreadPool = threadPools.get(ENTRIES_POOL);
            if(null!= entriesThreadPool){
                entriesThreadPool.shutdown();

                entriesThreadPool.awaitTermination(20,TimeUnit.DAYS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the target: the category itself when subCatName is null, otherwise its child of that
     * name, found or created.
     */
    private static void copyAllEntriesToCatOrSub(final KalturaCategory category, final String subCatName, final List<KalturaBaseEntry> entries, final ThreadPoolExecutor entriesThreadPool) {
        try {
            if (null != subCatName) {
                KalturaCategory subCategory = ensureCategory(mClient, category, subCatName);
                KLog.debug("SyncCategoriesNamesMigrationServlet.copyAllEntriesToCatOrSub() - getting sub category - " + subCategory.fullName);

                copyEntries(entries, entriesThreadPool, subCategory);

            } else {
                copyEntries(entries, entriesThreadPool, category);
            }
        } catch (KalturaApiException e) {
            e.printStackTrace();
            KLog.debug("SyncCategoriesNamesMigrationServlet.copyAllEntriesToCatOrSub() - EXCEPTION - " + e.getMessage());
        } catch (InterruptedException e) {
            KLog.debug("SyncCategoriesNamesMigrationServlet.copyAllEntriesToCatOrSub() - EXCEPTION - " + e.getMessage());
            e.printStackTrace();
        }

    }

    private static void copyEntries(List<KalturaBaseEntry> entries, ThreadPoolExecutor entriesThreadPool, final KalturaCategory subCategory) {

        // An empty or null list submits nothing, so a course without entries adds no work to the
        // entries pool.
        if (entries!=null && entries.size()>0) {
            for (final KalturaBaseEntry entry : entries) {
                entriesThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        // A null target means the course has no course-id category; this is
                        // reported through the listener, which stops all pools.
                        if (subCategory != null) {
                            try {
                                KalturaCategoryEntry categoryEntry = new KalturaCategoryEntry();
                                categoryEntry.categoryId = subCategory.id;
                                categoryEntry.entryId = entry.id;

                                // Links the existing entry to the target category through a
                                // category-entry record, with retries handled by Util.
                                Util.categoryEntryWithRetry(mClient, categoryEntry, limitedEntries);
                            } catch (KalturaApiException e) {
                                e.printStackTrace();
                            }

                        } else {
                            KLog.debug("SyncCategoriesNamesMigrationServlet.run() ERROR - Category - " + subCategory + " has no associated category");
                            threadListener.onOneThreadGotException(new Exception("course is missing courseId category"));
                        }

                    }
                });
            }
        }
    }

    /**
     * Pages with a moving lower bound instead of page numbers: pageIndex stays 1, and each query
     * starts at the last createdAt seen while excluding ids already read at that second.
     */
    private static List<KalturaBaseEntry> getAllCategoryEntries(KalturaCategory subCategory) {


        KalturaBaseEntryFilter filter = new KalturaBaseEntryFilter();
        filter.categoriesIdsMatchAnd = String.valueOf(subCategory.id);

        KLog.debug("MigrationServlet.handleCourseCategory() - $%^ Category list not empty  ");
        filter.statusIn = RETRIEVED_STATUSES;
        filter.orderBy = "+createdAt";

        KalturaFilterPager pager = new KalturaFilterPager();
        pager.pageSize = NUM_JOBS_TO_QUEUE;
        pager.pageIndex = 1;
        int totalEntriesOnPage;

        List<KalturaBaseEntry> entries = new ArrayList<KalturaBaseEntry>();
        StringBuilder sb = new StringBuilder();

        try {
            do {

                // Any API error or interrupt ends paging, and only the entries read so far are
                // returned.
                KalturaBaseEntryListResponse entryListResponse = Util.listEntriesWithRetry(mClient, pager, filter);
                entries.addAll(entryListResponse.objects);

                totalEntriesOnPage = entryListResponse.objects.size();
                if (totalEntriesOnPage > 0) {
                    KalturaBaseEntry lastEntryOnPage = entryListResponse.objects.get(totalEntriesOnPage - 1);
                    // Example: a page of 100 that ends with entries a and b, both created at
                    // t=500, makes the next query ask for createdAt >= 500 with a and b excluded,
                    // so no entry is read twice and none created in that second is skipped.
                    filter.createdAtGreaterThanOrEqual = lastEntryOnPage.createdAt;
                    filter.idNotIn = calcIdNotIn(entryListResponse.objects, sb);
                }

                // as long as the page has entries, fetch the next page
            } while (totalEntriesOnPage > 0);

        } catch (KalturaApiException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return entries;
    }

    // builds the idNotIn filter from the ids of the entries created at the same time as the last entry
    private static String calcIdNotIn(ArrayList<KalturaBaseEntry> entriesList, StringBuilder sb) {
        // Builds the list of ids created in the same second as the last entry on the page,
        // starting from that last entry and working back.
        if (entriesList.isEmpty()) {
            return null;
        }

        KalturaBaseEntry[] entriesArr = entriesList.toArray(new KalturaBaseEntry[entriesList.size()]);
        KalturaBaseEntry entry = entriesList.get(entriesList.size() - 1);
        for (int i = entriesArr.length - 1; i >= 0; i--) {
            // If any entry on the page has a different createdAt, a fresh builder is used. If all
            // of them share the last timestamp, the ids are appended to the builder passed in,
            // which keeps the ids from earlier pages at that same second.
            if (entriesArr[i].createdAt != entry.createdAt)
                sb = new StringBuilder();
        }
        for (int i = entriesArr.length - 1; i >= 0; i--) {
            if (entriesArr[i].createdAt == entry.createdAt) {
                sb.append("," + entriesArr[i].id);

            }
        }

        return sb.toString();
    }

    /**
     * Renames categories in parallel in the categories pool and waits for all renames before
     * removing those courses from allBBCourses.
     */
    private static void renameAllStandaloneCategories() {

        createThreadPool(CATEGORIES_POOL, categoryThreadNum);

        ThreadPoolExecutor categoriesThreadPool = threadPools.get(CATEGORIES_POOL);
        // rename the batch category of every course that has no category named after its course id
        for (final Course course : allBBCourses.values()) {
            // A course reaching this step without a course-id category must have a batch-uid
            // category, because removeUnneededCourses dropped courses that had neither.
            if (!allKalturaCategories.containsKey(course.getCourseId())) {
                renamedCoursesOnKaltura.add(course);
                KLog.debug("SyncCategoriesNamesMigrationServlet.renameAllStandaloneCategories() - Renaming  Course.courseId = " + course.getCourseId() + " , BatchUid = " + course.getBatchUid());
                categoriesThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        renameCategory(course.getCourseId(), allKalturaCategories.get(course.getBatchUid()));
                    }
                });
                totalCoursesRenamed++;

            }
        }
        //no need to copy as the 2 keys courseId and batchId are pointing on the oldBlackBoard_Kaf category
        categoriesThreadPool.shutdown();

        try {
            // Blocks until every rename task has run, so the renamed courses are removed only
            // after their updates were attempted.
            categoriesThreadPool.awaitTermination(20, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the course map is pruned; allKalturaCategories keeps the batch-uid key for each
        // renamed category.
        if (!renamedCoursesOnKaltura.isEmpty()) {
            //remove courses from allCourses

            allBBCourses.values().removeAll(renamedCoursesOnKaltura);

        }
    }

    /**
     * Sets both name and fullName on the cached object and sends it as the update, so the cache
     * shows the new name even if the update fails and only prints an error.
     */
    private static void renameCategory(String courseId, KalturaCategory category) {
        KLog.debug("SyncCategoriesNamesMigrationServlet.renameCategory() - updating category " + category.name + " to " + courseId);
        String oldName = category.name;
        category.name = courseId;
        // Replaces every occurrence of the old name in the path, for example "R>site>channels>b1"
        // renamed to c1 becomes "R>site>channels>c1".
        category.fullName = category.fullName.replace(oldName, courseId);
        try {
            mClient.getCategoryService().update(category.id, category);
        } catch (KalturaApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes courses that have neither a course-id nor a batch-uid category in the loaded map;
     * nothing can be renamed or copied for them.
     */
    private static void removeUnneededCourses() {

        List<String> forRemoval = new ArrayList<String>();
        for (Course bbCourse : allBBCourses.values()) {
            KLog.debug("SyncCategoriesNamesMigrationServlet.removeUnneededCourses() - Removing BB Course.courseId = " + bbCourse.getCourseId() + " , BatchUid = " + bbCourse.getBatchUid());


            KalturaCategory courseIdCat = allKalturaCategories.get(bbCourse.getCourseId());
            KalturaCategory batchIdCat = allKalturaCategories.get(bbCourse.getBatchUid());

            // Keys are gathered first and removed after the loop, because removing from the map
            // while iterating its values would break the iteration.
            if (null == courseIdCat && null == batchIdCat) {
                forRemoval.add(bbCourse.getBatchUid());
            }

        }
        totalBBCoursesRemoved = forRemoval.size();
        for (String batchId : forRemoval) {
            allBBCourses.remove(batchId);
        }

    }

    /**
     * Replaces the course map on each run; a persistence error is only printed, and the courses
     * loaded so far are kept.
     */
    private static void getAllBBCourses() {
        allBBCourses = new HashMap<String, Course>();
        try {
            CourseDbLoader courseLoader = CourseDbLoader.Default.getInstance();
            Iterator<Course> courseIterator = courseLoader.loadAllCourses().iterator();
            while (courseIterator.hasNext()) {
                Course course = courseIterator.next();
                KLog.debug("SyncCategoriesNamesMigrationServlet.getAllBBCourses() - Course Id = " + course.getCourseId());
                allBBCourses.put(course.getBatchUid(), course);
                // Updated on each course, so after the loop it equals the number of distinct batch
                // uids.
                totalBBCourses = allBBCourses.size();
            }
        } catch (KeyNotFoundException e) {
            e.printStackTrace();
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the direct children of "<root>>site>channels", keyed by name, using its own
     * client for the paging.
     */
    private static void getAllCategoriesFromKaltura() {

        allKalturaCategories = new HashMap<String, KalturaCategory>();

        try {
            oldCoursesRoot = getCategory(mClient, oldRootCategoryName + ">site>channels");
            if (oldCoursesRoot == null) {
                KLog.debug("CurrentThread " + Thread.currentThread().getId() + ":   " + "Migration of courses is skipped, no old courses root category exists");
                return;
            }
            totalCoursesCount.decrementAndGet();
            // Get categories to handle

            KalturaFilterPager pager = new KalturaFilterPager();
            pager.pageSize = 50;
            pager.pageIndex = 1;

            // List of the course categories directly under the old courses root
            KalturaCategoryFilter filter = new KalturaCategoryFilter();
            filter.orderBy = "+createdAt";
            // Only categories whose parent is the old root are listed; deeper subcategories such
            // as InContext are looked up later by full name.
            filter.parentIdEqual = oldCoursesRoot.id;

            KalturaCategoryListResponse clr = null;
            KalturaClient kc = createClient();
            int threadsCounter = 0;
            StringBuilder sameSecondIds = new StringBuilder();
            try {
                do {
                    clr = Util.listCategoryWithRetry(kc, pager, filter);
                    if (totalCoursesCount.intValue() == -1) {
                        totalCoursesCount.set(clr.totalCount);
                    }

                    for (KalturaCategory kalturaCat : clr.objects) {
                        threadsCounter++;
                        KLog.debug("CurrentThread " + Thread.currentThread().getId() + ":   " + "SyncCategoriesNamesMigrationServlet.getAllCategoriesFromKaltura() - Creating Thread number - " + threadsCounter);

                        // the next page starts at this second, without the categories of it seen so far
                        if (filter.createdAtGreaterThanOrEqual != kalturaCat.createdAt) {
                            sameSecondIds = new StringBuilder();
                        }
                        filter.createdAtGreaterThanOrEqual = kalturaCat.createdAt;
                        filter.idNotIn = sameSecondIds.append(",").append(kalturaCat.id).toString();
                        KLog.debug("SyncCategoriesNamesMigrationServlet.getAllCategoriesFromKaltura() Category - " + kalturaCat.name + " has - " + kalturaCat.directEntriesCount + " entries");
                        allKalturaCategories.put(kalturaCat.name, kalturaCat);

                    }

                    KLog.debug("CurrentThread " + Thread.currentThread().getId() + ":   " + "SyncCategoriesNamesMigrationServlet.getAllCategoriesFromKaltura() - ");
                } while (!clr.objects.isEmpty());

            } catch (KalturaApiException e) {
                e.printStackTrace();
            }

            KLog.debug("SyncCategoriesNamesMigrationServlet.getAllCategoriesFromKaltura() - TOTAL COURSES - " + (clr == null ? 0 : clr.totalCount));

        } catch (KalturaApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call makes a new client with an admin session that carries the privileges string. A
     * failed ping or failed session generation is only printed, and the client is still returned.
     */
    private static KalturaClient createClient() {
        KalturaConfiguration config = new KalturaConfiguration();
        config.setPartnerId(Integer.parseInt(partnerId));
        config.setEndpoint(endPoint);
        config.setTimeout(320000);
        KalturaClient kc = new KalturaClient(config);
        try {
            kc.getSystemService().ping();
        } catch (KalturaApiException e) {
            e.printStackTrace();
        }
        try {
            kc.setSessionId(kc.generateSession(adminSecret, "administrator", KalturaSessionType.ADMIN, Integer.parseInt(partnerId), 84600, privileges));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kc;
    }

    /**
     * Returns the first category whose full name matches exactly, or null when the server reports
     * no match.
     */
    private static KalturaCategory getCategory(KalturaClient kc, String fullName) throws KalturaApiException {
        KalturaCategoryFilter filter = new KalturaCategoryFilter();
        filter.fullNameEqual = fullName;
        KLog.debug("CurrentThread " + Thread.currentThread().getId() + ":   " + "filter.fullNameEqual = " + filter.fullNameEqual);
        KalturaFilterPager pager = new KalturaFilterPager();
        pager.pageSize = 1;
        pager.pageIndex = 1;
        KalturaCategoryListResponse kcl = Util.listCategoryWithRetry(kc, pager, filter);
        if (kcl.totalCount < 1) return null;
        return kcl.objects.get(0);
    }

    /**
     * Each pool has a fixed number of threads and a queue bounded by NUM_JOBS_TO_QUEUE. When the
     * queue is full, the handler blocks the submitting thread until space frees up, instead of
     * rejecting the task.
     */
    private static ThreadPoolExecutor createThreadPool(String name, int numOfThreads) {
        // Create a BlockingQueue for tasks to get put in before executing them in a thread
        BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(NUM_JOBS_TO_QUEUE);

        // Create the ThreadPoolExecutor and set a high KEEP_ALIVE_TIME to avoid shutting down idle threads
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numOfThreads, numOfThreads, 20, TimeUnit.DAYS, blockingQueue);

        // Set the policy for when a task is submitted to the queue and the queue is full, in this case the task is inserted to the queue
        threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        if (null == threadPools) {
            threadPools = new HashMap<String, ThreadPoolExecutor>();
        }
        threadPools.put(name, threadPool);
        return threadPool;
    }

    interface ExceptionListener {
        void onOneThreadGotException(Exception e);
    }

    /**
     * Interrupts running tasks and drops queued ones in every pool registered so far; the
     * awaitTermination calls in the steps then return once the workers have stopped.
     */
    private static void shutdownNowAllPools() {
        if (null != threadPools) {
            Collection<ThreadPoolExecutor> threadPoolsSet = threadPools.values();
            for (ThreadPoolExecutor threadPool : threadPoolsSet) {
                threadPool.shutdownNow();
            }
        }

    }

    /**
     * With no parent, fullName stays null and is passed as is to Util.getCategory; a new category
     * is created only when no existing one is found.
     */
    private static KalturaCategory ensureCategory(KalturaClient kc, KalturaCategory parentCat, String name) throws KalturaApiException, InterruptedException {
        String fullName = null;
        if (null != parentCat) {
            fullName = parentCat.fullName;
        }

        // Try to get the existing category
        KalturaCategory res = Util.getCategory(kc, fullName, name);

        // There's no such category, so we should create a new one
        return (res != null) ? res : createCategory(kc, parentCat, name);
    }

    private static KalturaCategory createCategory(KalturaClient kc, KalturaCategory parent, String name) throws KalturaApiException, InterruptedException {
        KLog.debug("CurrentThread " + Thread.currentThread().getId() + ":   " + "MigrationServlet.createCategory - parent (" + (parent == null ? "null" : parent.fullName) + ") name (" + name + ")");

        KalturaCategory newCat = new KalturaCategory();
        // A null parent gives parentId 0; the new category is created with moderation turned off.
        newCat.parentId = parent == null ? 0 : parent.id;
        newCat.name = name;
        newCat.moderation = KalturaNullableBoolean.FALSE_VALUE;

        return Util.addCategoryWithRetry(kc, newCat, parent);
    }

}
