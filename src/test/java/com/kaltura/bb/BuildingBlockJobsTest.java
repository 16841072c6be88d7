/*
 * End-to-end tests that start an embedded Tomcat host once and sign in three cookie-keeping
 * clients as administrator, instructor and student. They then drive each job of the building block
 * over HTTP, as a browser would. Before every test the endpoint, the role mapping and the common
 * settings are set back to the same values, so those settings don't carry over between tests.
 * Launch pages are checked by recomputing their OAuth HMAC-SHA1 signature from the hidden form
 * fields. Other tests look at the host's static stores or the log file, or run a recording HTTP
 * server to see what the block sends out.
 */
package com.kaltura.bb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Store;
import blackboard.platform.gradebook2.AttemptDetail;

import com.kaltura.client.KalturaApiException;
import com.kaltura.client.PlatformStore;
import com.sun.net.httpserver.HttpServer;

import host.LearnHost;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

/**
 * Each job of the building block, run the way a user runs it: over HTTP, through the host example.
 */
class BuildingBlockJobsTest {
    /**
     * Admin secret saved with every endpoint. Launch signatures are keyed with it followed by '&',
     * while grade posts are keyed with it alone.
     */
    private static final String SECRET = "s3cret";
    /**
     * Root URL of the host, with the port Tomcat actually bound. bb and kaf are built from it in
     * startHost.
     */
    private static String base;
    private static String bb;
    private static String kaf;
    /**
     * Each client has its own cookie jar, so its session stays signed in as one user for all
     * tests.
     */
    private static HttpClient admin;
    private static HttpClient instructor;
    private static HttpClient student;

    /**
     * The host is started on port 0, so the real port is read back from the connector before any
     * URL is built.
     */
    @BeforeAll
    static void startHost() throws Exception {
        Tomcat tomcat = LearnHost.start(0, new File("stubs/seed.json"));
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
        bb = base + LearnHost.BB_CONTEXT;
        kaf = base + "/kaf";
        admin = signIn("administrator");
        instructor = signIn("instructor");
        student = signIn("student");
    }

    /**
     * Runs before every test. It points the endpoint at the KAF path with the default context id
     * type and no extra options, so debugLog is left unchecked. It then restores the role-mapping
     * and common-setting defaults.
     */
    @BeforeEach
    void defaults() throws Exception {
        saveEndpoint(admin, kaf + "/", "Batch UId and Course Id", "");
        post(admin, bb + "/RoleMappingConfigurationServlet", "restoreDefaults=true");
        post(admin, bb + "/CommonSettingsServlet", "restoreDefaults=true");
    }

    // ---- helpers ----

    private static HttpClient signIn(String user) throws Exception {
        // The CookieManager keeps the session cookie the login request sets; the login page's body
        // is ignored.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get(client, base + "/webapps/login?user_id=" + user + "&new_loc=/webapps/login");
        return client;
    }

    /**
     * Every request passes through here, with the body read as a string. No status is checked, so
     * callers assert on the status only where it matters.
     */
    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String get(HttpClient client, String url) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(url))).body();
    }

    /**
     * The form must already be URL-encoded by the caller, as enc does for single values.
     */
    private static String post(HttpClient client, String url, String form) throws Exception {
        return send(client, HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))).body();
    }

    /**
     * Posts the configuration form with partner 12345, the security check and the media title
     * turned on. extra is appended as it stands and must start with '&', as in '&debugLog=on'.
     * Returns the page the servlet answers with.
     */
    private static String saveEndpoint(HttpClient client, String url, String contextIdType, String extra) throws Exception {
        return post(client, bb + "/ConfigurationServlet", "url=" + enc(url) + "&partnerId=12345&adminSecret=" + SECRET
                + "&enableSecurityCheck=on&showMediaTitle=on&contextIdType=" + enc(contextIdType) + extra);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Trailing '=' padding is stripped before decoding. Java's basic decoder doesn't require
     * padding, so padded and unpadded values decode the same.
     */
    private static String b64(String value) {
        return new String(Base64.getDecoder().decode(value.replaceAll("=+$", "")), StandardCharsets.UTF_8);
    }

    /**
     * Collects every name and value attribute pair written in that order and unescapes HTML
     * entities. The TreeMap keeps names sorted, which the signature base string relies on. A
     * repeated name keeps its last value.
     */
    private static Map<String, String> fields(String html) {
        Map<String, String> fields = new TreeMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            fields.put(m.group(1), StringEscapeUtils.unescapeHtml(m.group(2)));
        }
        return fields;
    }

    /**
     * Returns the first action attribute in the page, unescaped, or null when there is none.
     */
    private static String action(String html) {
        Matcher m = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
        return m.find() ? StringEscapeUtils.unescapeHtml(m.group(1)) : null;
    }

    /** The launch page posts to the KAF URL with a signature that checks against the admin secret; the KAF stand-in lists it. */
    private static Map<String, String> signedLaunch(String html, String kafPath) throws Exception {
        // The launch page must submit the form named ltiLaunchForm by itself on load.
        assertTrue(html.contains("onload=\"document.forms['ltiLaunchForm'].submit()\""));
        String url = action(html);
        assertEquals(kaf + kafPath, url);
        Map<String, String> params = fields(html);
        // Rebuilds the OAuth parameter string: names in sorted order, oauth_signature left out,
        // names appended as they are. Values are percent-encoded, with URLEncoder's '+' turned
        // into %20 and '*' into %2A.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!p.getKey().equals("oauth_signature")) {
                sb.append(sb.length() == 0 ? "" : "&").append(p.getKey()).append('=')
                        .append(enc(p.getValue()).replace("+", "%20").replace("*", "%2A"));
            }
        }
        // The key is the consumer secret plus '&' and an empty token secret, as OAuth 1.0
        // HMAC-SHA1 builds it.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((SECRET + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The base string joins the method, the encoded URL and the encoded parameter string with
        // '&'. The expected signature is the Base64 of its MAC.
        String baseString = "POST&" + enc(url) + "&" + enc(sb.toString());
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))), params.get("oauth_signature"));
        // lti_b64_encoded_data lists the fields sent Base64-encoded, which is why tests pass those
        // fields through b64.
        assertEquals("user_id,legacy_BB_user_id,context_title,context_label,lis_person_name_family,lis_person_name_full,"
                + "lis_person_name_given,custom_publishdata", params.get("lti_b64_encoded_data"));
        // Re-posts every field, signature included, to the KAF URL; the form ends with a trailing
        // '&'. The answer must show an oauth_signature table row.
        StringBuilder form = new StringBuilder();
        params.forEach((k, v) -> form.append(k).append('=').append(enc(v)).append('&'));
        assertTrue(post(HttpClient.newHttpClient(), url, form.toString()).contains("<th>oauth_signature</th>"));
        return params;
    }

    /** What the building block's log file holds, from the given length on. */
    private static String playerLog(int from) throws Exception {
        // Reads the whole file and cuts it at from, a length taken earlier, so only what was
        // written since then is seen. A missing file reads as empty. If the file is shorter than
        // from, substring throws.
        File log = new File("target/bb-logs/osv-kaltura/kalturaLTI.log");
        return log.exists() ? Files.readString(log.toPath()).substring(from) : "";
    }

    // ---- 1-3: settings ----

    @Test
    void adminSettingsAreSavedAndShownOnlyForAdministrators() throws Exception {
        // The URL is saved with a trailing slash, and the page must show it without one.
        String page = saveEndpoint(admin, kaf + "/", "Course Id", "");
        assertTrue(page.contains("Settings successfully updated"));
        assertTrue(page.contains("name=\"url\" value=\"" + kaf + "\""), "trailing / dropped");
        assertTrue(page.contains("<option value=\"Course Id\" selected>"));

        // Both an instructor's save and a student's page view are refused, without showing the
        // form, the secret or the URL.
        for (String denied : List.of(saveEndpoint(instructor, "http://localhost:1/elsewhere", "Course Id", ""),
                get(student, bb + "/jsp/admin.jsp"))) {
            assertTrue(denied.contains("Only an administrator may see these settings."));
            assertFalse(denied.contains("<form") || denied.contains(SECRET) || denied.contains(kaf), "no form, no secret");
        }
        // The instructor's save left the stored URL unchanged.
        assertTrue(get(admin, bb + "/jsp/admin.jsp").contains("name=\"url\" value=\"" + kaf + "\""), "no entitlement, no change");

        // With Course Id chosen, the gallery launch sends context_id BIO101, not the BIO101-FALL26
        // sent under the default type (see courseGalleryLaunchesSignedForTheCourse).
        Map<String, String> launch = signedLaunch(get(student, bb + "/LtiCourseGallery?course_id=_10_1&url=/hosted/index/course-gallery"),
                "/hosted/index/course-gallery");
        assertEquals("BIO101", launch.get("context_id"), "COURSE_ID sends the course id");

        // An unrecognised contextIdType comes back shown as the default, Batch UId and Course Id.
        page = saveEndpoint(admin, kaf, "unknown", "");
        assertTrue(page.contains("<option value=\"Batch UId and Course Id\" selected>"), "an unknown type reads as the default");
    }

    @Test
    void commonSettingsAreDecodedSavedAndRestored() throws Exception {
        // The embed code is sent with '_' around '<', '=', '>' and '/'. The servlet must turn it
        // back into plain markup, which the JSP then shows HTML-escaped inside the textarea.
        post(admin, bb + "/CommonSettingsServlet", "forceHttpRequests=on&bbSiteName=SITE2&moduleEmbedCode=" + enc("_<_b class_=_'x'_>_hi_<_/b_>_"));
        String page = get(admin, bb + "/jsp/commonSettings.jsp");
        assertTrue(page.contains("&lt;b class='x'&gt;hi&lt;/b&gt;</textarea>"));
        // dontCopyStudentsMedia was not in the form, so it is saved unchecked.
        assertTrue(page.contains("name=\"dontCopyStudentsMedia\" >"));
        assertTrue(page.contains("name=\"forceHttpRequests\" checked"));
        assertTrue(page.contains("value=\"SITE2\""));

        // Restoring brings back dontCopyStudentsMedia checked and the BBLEARN site name, but
        // forceHttpRequests keeps the value saved above.
        assertTrue(post(admin, bb + "/CommonSettingsServlet", "restoreDefaults=true").contains("The default settings are back."));
        page = get(admin, bb + "/jsp/commonSettings.jsp");
        assertTrue(page.contains("name=\"dontCopyStudentsMedia\" checked"));
        assertTrue(page.contains("value=\"BBLEARN\""));
        assertTrue(page.contains("name=\"forceHttpRequests\" checked"), "restore resets only its three fields");
    }

    @Test
    void roleMappingIsSavedUsedByTheNextLaunchAndRestored() throws Exception {
        String gallery = bb + "/LtiCourseGallery?course_id=_10_1&url=/hosted/index/course-gallery";
        // Under the default mapping, an instructor's course gallery launch lists Instructor twice.
        assertEquals("urn:lti:role:ims/lis/Instructor,urn:lti:role:ims/lis/Instructor",
                signedLaunch(get(instructor, gallery), "/hosted/index/course-gallery").get("roles"));

        // Maps course_P to Mentor and institution_STAFF to Learner and applies secondary roles. It
        // also sends system roles N and C as TeachingAssistant and ContentDeveloper, including for
        // secondary roles.
        post(admin, bb + "/RoleMappingConfigurationServlet", "course_P_Mentor=on&institution_STAFF_Learner=on&applaySecondaryRole=on"
                + "&system_N_TeachingAssistant=on&system_C_ContentDeveloper=on&sendSystemRole=on&applySystemToSecondaryRole=on");
        assertTrue(get(admin, bb + "/jsp/rolesMapping.jsp").contains("name=\"course_P_Mentor\" checked"));
        // The expected string fixes the order in which the mapped roles are joined for the
        // instructor.
        assertEquals("urn:lti:role:ims/lis/TeachingAssistant,urn:lti:role:ims/lis/ContentDeveloper,urn:lti:role:ims/lis/Learner,"
                + "urn:lti:role:ims/lis/Mentor", signedLaunch(get(instructor, gallery), "/hosted/index/course-gallery").get("roles"));
        assertEquals("urn:lti:role:ims/lis/Learner", signedLaunch(get(admin, bb + "/LtiMyMedia"), "/hosted/index/my-media").get("roles"),
                "the administrator role is sent only when asked for");

        // After the restore, the instructor's roles are the defaults again, and the
        // administrator's launch carries the Administrator system role.
        assertTrue(post(admin, bb + "/RoleMappingConfigurationServlet", "restoreDefaults=true").contains("The default settings are back."));
        assertEquals("urn:lti:role:ims/lis/Instructor,urn:lti:role:ims/lis/Instructor",
                signedLaunch(get(instructor, gallery), "/hosted/index/course-gallery").get("roles"));
        assertEquals("urn:lti:sysrole:ims/lis/Administrator", signedLaunch(get(admin, bb + "/LtiMyMedia"), "/hosted/index/my-media").get("roles"));
    }

    // ---- 4-5: migrations ----

    @Test
    void preKafMigrationMovesTheModuleEmbedCode() throws Exception {
        // A fresh administrator session gets an empty status body while no migration has run.
        assertEquals("", get(signIn("administrator"), bb + "/MigrationServlet"), "no status before a migration");
        // forceBegin runs the migration, and the answer is its status text.
        assertEquals("Migration Done.", get(admin, bb + "/MigrationServlet?forceBegin=true"));
        // The moved module embed code now shows, HTML-escaped, in the common settings.
        assertTrue(get(admin, bb + "/jsp/commonSettings.jsp").contains("&lt;div class=&quot;campus-media&quot;&gt;On-campus media&lt;/div&gt;"));
        // The migration records that it is done in the JSON held under the osv-kaltura-KAF extra
        // info.
        assertTrue(Store.EXTRA_INFOS.get("osv-kaltura-KAF").getExtraInfo().getValue("json_sue").contains("\"migrated\":true"));
    }

    /**
     * Looks the category up by full name, which throws KalturaApiException while it doesn't exist
     * yet. Returns every entry whose category set holds that id, sorted.
     */
    private static List<String> entriesOf(String fullName) throws KalturaApiException {
        int id = PlatformStore.findByFullName(fullName).id;
        List<String> entries = new ArrayList<>();
        PlatformStore.ENTRY_CATEGORIES.forEach((entry, categories) -> {
            if (categories.contains(id)) {
                entries.add(entry);
            }
        });
        entries.sort(null);
        return entries;
    }

    @Test
    void categoryMigrationRenamesAndCopiesCourseCategories() throws Exception {
        String channels = "Blackboard_KAF>site>channels>";
        // A student may not start the migration.
        assertEquals(403, send(student, HttpRequest.newBuilder(URI.create(bb + "/SyncCategoriesNamesMigrationServlet"))).statusCode());
        // Adds 46 filler categories under the channels path, so that the first page ends where the
        // comment below says and ART400-FALL26 falls on the next page.
        for (int i = 0; i < 46; i++) {
            // a full first page that ends on HIST300-FALL26, whose second ART400-FALL26 shares
            PlatformStore.addCategory(channels + "EARLIER" + i, 1600000050);
        }
        // A new administrator session starts the migration; the servlet answers 200 while the work
        // goes on in threads.
        assertEquals(200, send(signIn("administrator"), HttpRequest.newBuilder(URI.create(bb + "/SyncCategoriesNamesMigrationServlet")))
                .statusCode(), "started from a fresh session");
        // Polls up to 100 times, 100 ms apart, for about 10 s in all. It stops once
        // HIST300>Featured exists with one entry and HIST300 holds three. On a timeout, the
        // assertions below fail.
        for (int i = 0; i < 100; i++) {
            try {
                PlatformStore.findByFullName(channels + "HIST300>Featured");
                if (entriesOf(channels + "HIST300>Featured").size() == 1 && entriesOf(channels + "HIST300").size() == 3) {
                    break;
                }
            } catch (KalturaApiException notYet) {
                // the migration's threads are still running
            }
            Thread.sleep(100);
        }
        // BIO101 shows a rename: the term-suffixed category is gone, and its entries and sub
        // category now sit under the plain name.
        assertEquals(List.of("0_lec1", "0_lec2"), entriesOf(channels + "BIO101"));
        assertEquals(List.of("0_lec3"), entriesOf(channels + "BIO101>InContext"), "a rename moves the sub categories");
        assertEquals(List.of("0_chem1"), entriesOf(channels + "CHEM200"));
        assertEquals(List.of("0_hist1", "0_hist2", "0_hist3"), entriesOf(channels + "HIST300"), "deleted entries are not copied");
        assertEquals(List.of("0_hist3"), entriesOf(channels + "HIST300>InContext"));
        assertEquals(List.of("0_hist2"), entriesOf(channels + "HIST300>Featured"));
        // No category keeps the old BIO101-FALL26 name. ART400 existing proves that the page after
        // the filler was handled too.
        assertTrue(PlatformStore.CATEGORIES.values().stream().noneMatch(c -> c.fullName.equals(channels + "BIO101-FALL26")));
        assertTrue(PlatformStore.CATEGORIES.values().stream().anyMatch(c -> c.fullName.equals(channels + "ART400")), "the next page's first");
    }

    // ---- 6-8: tool launches ----

    private static List<String> publishedCourses(Map<String, String> launch) {
        // Decodes custom_publishdata and collects each courseId, sorted, so course lists can be
        // compared regardless of order.
        List<String> courses = new ArrayList<>();
        Matcher m = Pattern.compile("\"courseId\":\"([^\"]*)\"").matcher(b64(launch.get("custom_publishdata")));
        while (m.find()) {
            courses.add(m.group(1));
        }
        courses.sort(null);
        return courses;
    }

    @Test
    void myMediaLaunchesSigned() throws Exception {
        // A student's My Media launch has the Learner role, and the legacy user id and full name
        // are sent Base64-encoded.
        Map<String, String> launch = signedLaunch(get(student, bb + "/LtiMyMedia"), "/hosted/index/my-media");
        assertEquals("urn:lti:role:ims/lis/Learner", launch.get("roles"));
        assertEquals("student", b64(launch.get("legacy_BB_user_id")));
        assertEquals("Sara Learner", b64(launch.get("lis_person_name_full")));
        assertEquals(List.of("BIO101"), publishedCourses(launch), "an unavailable course is left out for a student");
        // The instructor's publish data also holds CHEM200.
        assertEquals(List.of("BIO101", "CHEM200"), publishedCourses(signedLaunch(get(instructor, bb + "/LtiMyMedia"), "/hosted/index/my-media")));
    }

    @Test
    void sharedRepositoriesLaunchesSigned() throws Exception {
        Map<String, String> launch = signedLaunch(get(instructor, bb + "/LtiSharedRepository"), "/hosted/index/shared-repositories");
        assertEquals("kaf-shared-repositories", launch.get("resource_link_id"));
        assertEquals("urn:lti:role:ims/lis/Instructor", launch.get("roles"));
        // courseName in the publish data is form-encoded, so the space shows as '+'.
        assertTrue(b64(launch.get("custom_publishdata")).contains("\"courseName\":\"Chemistry+200\""));
    }

    @Test
    void courseGalleryLaunchesSignedForTheCourse() throws Exception {
        // Under the default context id type, context_id is BIO101-FALL26, where Course Id gives
        // BIO101. The label and title go Base64-encoded, and the title keeps its non-ASCII letter.
        Map<String, String> launch = signedLaunch(get(student, bb + "/LtiCourseGallery?course_id=_10_1&url=/hosted/index/course-gallery"),
                "/hosted/index/course-gallery");
        assertEquals("BIO101-FALL26", launch.get("context_id"));
        assertEquals("BIO101", b64(launch.get("context_label")));
        assertEquals("Biología 101", b64(launch.get("context_title")));
        assertEquals("courseId_BIO101", launch.get("resource_link_id"));
        assertEquals("urn:lti:role:ims/lis/Learner,urn:lti:role:ims/lis/Learner", launch.get("roles"));
    }

    // ---- 9-10: embed and play ----

    @Test
    void browseAndEmbedLaunchesAndInsertsTheEmbed() throws Exception {
        // Each mashup variant has its own KAF path: type=quiz and assignment=yes become extra path
        // segments.
        String mashup = bb + "/LtiMashup?course_id=_10_1&content_id=_30_1";
        Map<String, String> launch = signedLaunch(get(instructor, mashup), "/browseandembed/index/browseandembed");
        // The return URL leads back to LTIMashupCreate with the same course and content ids.
        assertEquals(bb + "/LTIMashupCreate?course_id=_10_1&content_id=_30_1", launch.get("launch_presentation_return_url"));
        signedLaunch(get(instructor, mashup + "&type=quiz"), "/browseandembed/index/browseandembed/type/quiz");
        signedLaunch(get(instructor, mashup + "&assignment=yes"), "/browseandembed/index/browseandembed/assignment/yes");

        // Plays the return from KAF. The created page must hold a wrapper iframe whose course_id
        // and content_id are @X@ template tokens rather than fixed ids.
        String inserted = get(instructor, bb + "/LTIMashupCreate?course_id=_10_1&content_id=_30_1&type=quiz&title=Clip&playUrl="
                + enc("/browseandembed/index/media/entryid/0_new1"));
        assertTrue(inserted.contains("<title>Insert into the editor</title>"));
        assertTrue(inserted.contains("<h3>Clip</h3><iframe src=\"" + LearnHost.BB_CONTEXT + "/LtiMashupPlayIframeWrapper?playUrl="
                + "%2Fbrowseandembed%2Findex%2Fmedia%2Fentryid%2F0_new1&amp;type=quiz&amp;course_id=@X@course.pk_string@X@"
                + "&amp;content_id=@X@content.pk_string@X@\""));
    }

    @Test
    void playOpensForMembersWithGradingForStudents() throws Exception {
        String query = "playUrl=" + enc("/browseandembed/index/media/0_quiz1") + "&type=quiz&course_id=_10_1&content_id=_33_1";
        // The wrapper frames LtiMashupPlay with the same query, HTML-escaped, at a width of 400.
        // The responsive wrapper uses width:100% instead.
        String wrapper = get(student, bb + "/LtiMashupPlayIframeWrapper?" + query);
        assertTrue(wrapper.contains("src=\"" + LearnHost.BB_CONTEXT + "/LtiMashupPlay?" + query.replace("&", "&amp;") + "\""));
        assertTrue(wrapper.contains("width=\"400\""));
        assertTrue(get(student, bb + "/LtiMashupPlayIframeWrapperResponsive?" + query).contains("width:100%"));
        // A signed-in user who is not in the course gets the access-denied block.
        assertTrue(get(signIn("outsider"), bb + "/LtiMashupPlayIframeWrapper?" + query).contains("id=\"accessDenied\""));

        // A student's quiz play carries the grade passback fields: the sourcedid and the
        // GradebookIntegration URL, with the content id as the resource link.
        Map<String, String> launch = signedLaunch(get(student, bb + "/LtiMashupPlay?" + query), "/browseandembed/index/media/entryid/0_quiz1");
        assertEquals("bbcm_21_1gi_40_1", launch.get("lis_result_sourcedid"));
        assertEquals(bb + "/GradebookIntegration", launch.get("lis_outcome_service_url"));
        assertEquals("_33_1", launch.get("resource_link_id"));
        assertNull(signedLaunch(get(instructor, bb + "/LtiMashupPlay?" + query), "/browseandembed/index/media/entryid/0_quiz1")
                .get("lis_result_sourcedid"), "only students are graded");

        // An old-style link with entry_id instead of playUrl becomes an entryid path with a
        // 400x285 player size.
        String legacy = action(get(student, bb + "/LtiMashupPlay?entry_id=0_old1&course_id=_10_1&content_id=_32_1"));
        assertTrue(legacy.startsWith(kaf + "/browseandembed/index/media/entryid/0_old1/") && legacy.contains("/playerSize/400x285/"));

        // Without a session the play URL redirects to login, and new_loc carries the encoded
        // context path and query to come back to.
        HttpResponse<String> anonymous = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(bb + "/LtiMashupPlay?" + query)));
        assertEquals(302, anonymous.statusCode());
        String location = anonymous.headers().firstValue("Location").orElse("");
        assertTrue(location.contains("/webapps/login?new_loc="));
        assertEquals(LearnHost.BB_CONTEXT + "/LtiMashupPlay?" + query, URLDecoder.decode(location.split("new_loc=")[1], StandardCharsets.UTF_8));
    }

    // ---- 11: grades ----

    private static int postGrade(String sourcedId, String secret, long expiry) throws Exception {
        // Builds the signature the servlet checks: data is sourcedId;0.8;expiry;7, and its
        // HMAC-SHA1 is written in lower-case hex, the same format MediaSpaceSSOHelper.sha1 makes.
        // 'hex|data' is then Base64-encoded and posted as the signature field. Returns the HTTP
        // status.
        String data = sourcedId + ";0.8;" + expiry + ";7";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        String signature = Base64.getEncoder().encodeToString((hex + "|" + data).getBytes(StandardCharsets.UTF_8));
        return send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(bb + "/GradebookIntegration"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("signature=" + enc(signature))))
                .statusCode();
    }

    @Test
    void signedGradesAreStoredScaledToThePoints() throws Exception {
        // Expiry is in epoch seconds, 600 either side of now.
        long now = System.currentTimeMillis() / 1000;
        int before = Store.ATTEMPTS.size();
        // A wrong key and an expired signature are both refused. Their status isn't asserted, only
        // that no attempt gets stored.
        postGrade("bbcm_21_1gi_40_1", "wrong", now + 600);
        postGrade("bbcm_21_1gi_40_1", SECRET, now - 600);
        // _99_1 is signed correctly, but its grade can't be stored, so the answer must be 500.
        assertEquals(500, postGrade("bbcm_99_1gi_40_1", SECRET, now + 600), "a grade that can't be stored is an error");
        assertEquals(before, Store.ATTEMPTS.size(), "a bad or expired signature stores nothing");
        assertEquals(200, postGrade("bbcm_21_1gi_40_1", SECRET, now + 600));
        assertEquals(before + 1, Store.ATTEMPTS.size());
        // The new attempt is appended at the end. Its score of 40.0 is 0.8 of a 50-point item, and
        // its membership _21_1 is the one named in the sourcedid.
        AttemptDetail attempt = Store.ATTEMPTS.get(before);
        assertEquals(40.0, attempt.getScore(), 1e-9);
        assertEquals("_21_1", attempt.getMembershipId().toExternalString());
    }

    // ---- 12-13: course copy and course page ----

    @Test
    void courseCopyStartsJobsAndPollsThemToTheEnd() throws Exception {
        // Copying BIO101 to another course starts two jobs and polls each until it is done. The
        // page is the copy log and ends with the finish line.
        String page = get(admin, base + "/webapps/blackboard/copy?source=_10_1&destination=_12_1");
        assertTrue(page.contains("INFO: Copying Kaltura media - 2 jobs initiated."));
        assertTrue(page.contains("is still in progress..."));
        assertTrue(page.contains("has been successfully done"));
        assertTrue(page.trim().endsWith("INFO: Course media copy finished</pre></body></html>"));
    }

    @Test
    void courseCopySendsContentOwnersOnlyWhenStudentsMediaStays() throws Exception {
        List<Map<String, String>> requests = new ArrayList<>();
        // A local server records each copy request's form fields and answers with an empty job
        // list, so no polling follows.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            requests.add(form);
            byte[] answer = "{\"jobs\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        recorder.start();
        try {
            // The first copy runs with the default dontCopyStudentsMedia checked. The second runs
            // after the common settings are saved without that box, which leaves it unchecked.
            saveEndpoint(admin, "http://localhost:" + recorder.getAddress().getPort(), "Batch UId and Course Id", "");
            get(admin, base + "/webapps/blackboard/copy?source=_10_1&destination=_12_1");
            post(admin, bb + "/CommonSettingsServlet", "bbSiteName=BBLEARN");
            assertTrue(get(admin, base + "/webapps/blackboard/copy?source=_10_1&destination=_12_1").contains("Course media copy finished"));
        } finally {
            // Stopped in finally so the port is freed even when a request fails.
            recorder.stop(0);
        }
        // Only the request made with dontCopyStudentsMedia checked names the content owners and
        // the target course id.
        assertEquals("instructor", requests.get(0).get("custom_copy_content_owners"));
        assertEquals("BIO101-COPY", requests.get(0).get("custom_copy_target_course_id"));
        assertFalse(requests.get(1).containsKey("custom_copy_content_owners"));
    }

    @Test
    void coursePageGetsTheScriptsAndRewrittenEmbeds() throws Exception {
        // A student's course content page gets the transcript message handler, the course id fixer
        // and the token replacement for embed _31_1.
        String page = get(student, base + "/webapps/blackboard/content?course_id=_10_1&content_id=_30_1");
        assertTrue(page.contains("postMessageData.messageType === \"kms-transcript\""));
        assertTrue(page.contains("addCourseIdIfMissing('_10_1')"));
        assertTrue(page.contains("replaceKalturaIframeTokens([\"_31_1\"], '_10_1')"));
        // An embed from another course keeps its old ids as course_id_old and content_id_old next
        // to the current ones.
        assertTrue(page.contains("entryid%2F0_lec1&amp;course_id_old=_11_1&amp;content_id_old=_99_1&amp;course_id=_10_1&amp;content_id=_31_1\""));
        assertTrue(page.contains("LtiMashupPlayIframeWrapper?entry_id=0_old1&amp;course_id=_10_1\""));
        assertTrue(page.contains("0_quiz1&type=quiz&course_id=_10_1&content_id=_33_1\""));

        // Pulls out the inline script that begins with an Array check. It is run under Rhino with
        // a minimal document object holding one link that carries another course's id.
        Matcher script = Pattern.compile("<script type='text/javascript'>( if \\(!Array.*?)</script>", Pattern.DOTALL).matcher(page);
        assertTrue(script.find());
        // Context.enter binds a Rhino context to this thread, and exit in finally releases it even
        // when an assertion fails.
        Context js = Context.enter();
        try {
            js.setLanguageVersion(Context.VERSION_ES6);
            Object href = js.evaluateString(js.initStandardObjects(), "var link = {tagName: 'A', href: '" + bb + "/LtiMashupPlayIframeWrapper?"
                    + "entry_id=0_x&course_id=_11_1'}; var document = {querySelectorAll: function(q) { return q.indexOf('a[') === 0 ? [link] : []; }};"
                    + script.group(1) + "\naddCourseIdIfMissing('_10_1'); link.href", "page", 1, null);
            assertEquals(bb + "/LtiMashupPlayIframeWrapper?entry_id=0_x&course_id=_10_1", href, "a link of another course is set to this one");
        } finally {
            Context.exit();
        }
    }

    // ---- 14-15: logging and version ----

    @Test
    void debugLoggingReachesTheLogFileOnlyWhenOn() throws Exception {
        // Turns debugLog on and marks the log's current length, so only lines written from here on
        // are checked.
        saveEndpoint(admin, kaf, "Course Id", "&debugLog=on");
        int mark = playerLog(0).length();
        get(admin, bb + "/jsp/admin.jsp");
        get(student, bb + "/LtiMyMedia");
        // A plain log4j event must also reach the same file while debug logging is on.
        Logger.getLogger("jobs.test").info("log4j event one");
        String log = playerLog(mark);
        assertTrue(log.contains("DEBUG LtiMyMedia.service - user student"));
        assertTrue(log.contains("jobs.test - log4j event one"));
        assertTrue(get(admin, bb + "/jsp/admin.jsp").contains("name=\"debugLog\" checked"));

        // Saving without debugLog turns it off, so neither the service's debug line nor a log4j
        // info event is written after this.
        saveEndpoint(admin, kaf, "Course Id", "");
        mark = playerLog(0).length();
        get(instructor, bb + "/LtiMyMedia");
        Logger.getLogger("jobs.test").info("log4j event two");
        log = playerLog(mark);
        assertFalse(log.contains("LtiMyMedia.service - user instructor"));
        assertFalse(log.contains("log4j event two"));
    }

    @Test
    void versionComesFromTheManifest() throws Exception {
        // The version read from the manifest source must match both the admin page and the
        // launch's custom_b2_plugin_version.
        Matcher m = Pattern.compile("<version value=\"([^\"]+)\"").matcher(Files.readString(new File("src/main/webapp/WEB-INF/bb-manifest.xml").toPath()));
        assertTrue(m.find());
        assertTrue(get(admin, bb + "/jsp/admin.jsp").contains("<span id=\"version\">" + m.group(1) + "</span>"));
        assertEquals(m.group(1), signedLaunch(get(student, bb + "/LtiMyMedia"), "/hosted/index/my-media").get("custom_b2_plugin_version"));
    }
}
