/*
 * Starts an embedded Tomcat that serves the building block's web application from src/main/webapp,
 * with target/classes layered in as its classes, beside small servlets that play Learn's pages and
 * a KAF server. start runs loadSeed before Tomcat starts, so users, courses, contents and platform
 * entries are already in the static stores when the servlets and the building block read them. The
 * course page and copy servlets reach the building block's rendering hook and course-copy
 * component through extension, which reads bb-manifest.xml and instantiates the named class
 * through the web application's class loader. A filter sets and releases the Learn context around
 * each request on the web application and on /webapps/blackboard.
 */
package host;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Store;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.cx.component.CopyControl;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.plugin.PlugInUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.portal.data.PortalExtraInfo;
import blackboard.portal.servlet.PortalUtil;
import blackboard.servlet.renderinghook.RenderingHook;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kaltura.client.PlatformStore;
import com.kaltura.client.types.KalturaBaseEntry;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Host example: does Learn's part for the building block, and no more. It loads the seed into the
 * stand-ins, runs the building block in an embedded Tomcat at /webapps/osv-kaltura-BBLEARN, and
 * serves beside it Learn's login, editor insert page, course page and course-copy action, and a
 * KAF stand-in at /kaf. Run from the project's root: LearnHost [port (0 = a free one)] [seed file].
 */
public class LearnHost {
    /**
     * Context path of the building block, also the default redirect target after sign-in.
     */
    public static final String BB_CONTEXT = "/webapps/osv-kaltura-BBLEARN";

    public static void main(String[] args) throws Exception {
        // Port 8080 and stubs/seed.json are used when the arguments are absent; with port 0 Tomcat
        // picks a free port, which getLocalPort reports once started.
        Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/seed.json"));
        String base = "http://localhost:" + tomcat.getConnector().getLocalPort();
        System.out.println("Learn host running:");
        System.out.println("  sign in:      " + base + "/webapps/login?user_id=administrator&new_loc=" + BB_CONTEXT + "/jsp/admin.jsp");
        System.out.println("  admin page:   " + base + BB_CONTEXT + "/jsp/admin.jsp");
        System.out.println("  course page:  " + base + "/webapps/blackboard/content?course_id=_10_1&content_id=_30_1");
        System.out.println("  course copy:  " + base + "/webapps/blackboard/copy?source=_10_1&destination=_12_1");
        System.out.println("  KAF endpoint: " + base + "/kaf");
        // Blocks the main thread until the server receives its shutdown command.
        tomcat.getServer().await();
    }

    public static Tomcat start(int port, File seed) throws Exception {
        // Seeding comes first so the static stores are full before any request can arrive.
        loadSeed(new ObjectMapper().readTree(seed));
        PlugInUtil.logRoot = new File("target/bb-logs");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getServer().setParentClassLoader(LearnHost.class.getClassLoader());
        // Calling getConnector creates the default connector on the set port; embedded Tomcat
        // opens none unless asked.
        tomcat.getConnector();

        Context webapp = tomcat.addWebapp(BB_CONTEXT, new File("src/main/webapp").getAbsolutePath());
        // Cross-context access lets the web application obtain other contexts, such as
        // /webapps/wysiwyg, through ServletContext.getContext.
        webapp.setCrossContext(true);
        ((StandardJarScanner) webapp.getJarScanner()).setScanClassPath(false);
        WebResourceRoot resources = new StandardRoot(webapp);
        // target/classes is mounted at /WEB-INF/classes as a pre-resource, so the build output is
        // found ahead of anything the doc base holds there.
        resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", new File("target/classes").getAbsolutePath(), "/"));
        webapp.setResources(resources);
        addContextFilter(webapp);

        Context login = tomcat.addContext("/webapps/login", null);
        addServlet(login, "login", "/*", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String userName = req.getParameter("user_id");
                String next = req.getParameter("new_loc") == null ? BB_CONTEXT + "/jsp/admin.jsp" : req.getParameter("new_loc");
                if (userName == null) {
                    page(resp, "Sign in", "<form><input name='user_id'><input type='hidden' name='new_loc' value='"
                            + escape(next) + "'><button>Sign in</button></form>");
                } else if (Store.USERS.values().stream().noneMatch(u -> u.getUserName().equals(userName))) {
                    resp.sendError(403, "No such user");
                } else {
                    BbSession session = BbSessionManagerServiceFactory.getInstance().login(userName);
                    Cookie cookie = new Cookie(BbSessionManagerService.COOKIE, session.getId());
                    cookie.setPath("/");
                    resp.addCookie(cookie);
                    resp.sendRedirect(next);
                }
            }
        });

        Context wysiwyg = tomcat.addContext("/webapps/wysiwyg", null);
        addServlet(wysiwyg, "insert", "/insert", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The building block leaves the embed HTML in the request attribute embedHtml; it
                // is shown once rendered and once escaped, and with no attribute both show the
                // text null because of String.valueOf.
                String html = String.valueOf(req.getAttribute("embedHtml"));
                page(resp, "Insert into the editor", "<div id='embed'>" + html + "</div><pre>" + escape(html) + "</pre>");
            }
        });

        Context blackboard = tomcat.addContext("/webapps/blackboard", null);
        // This context gets the filter too, because the hook and the copy component run within its
        // requests and read the Learn context.
        addContextFilter(blackboard);
        addServlet(blackboard, "content", "/content", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // The hook's output heads the page, before the list of content items.
                RenderingHook hook = (RenderingHook) extension(webapp, "blackboard.platform.renderingHook");
                StringBuilder body = new StringBuilder(hook.getContent()).append("<ul>");
                try {
                    // Only the available children of content_id are listed; an id that the loader
                    // rejects with PersistenceException gives 404 instead of a page.
                    for (Content item : ContentDbLoader.Default.getInstance().loadAvailableChildren(
                            Id.toId(Content.DATA_TYPE, req.getParameter("content_id")), null, false)) {
                        String text = item.getBody().getText()
                                .replace("@X@course.pk_string@X@", req.getParameter("course_id"))
                                .replace("@X@content.pk_string@X@", item.getId().toExternalString());
                        // Titles are escaped but bodies go in as HTML, so embeds in them render.
                        body.append("<li id=\"contentListItem:").append(item.getId().toExternalString()).append("\" class=\"liItem\"><h3>")
                                .append(escape(item.getTitle())).append("</h3>").append(text).append("</li>");
                    }
                } catch (PersistenceException e) {
                    resp.sendError(404, e.getMessage());
                    return;
                }
                page(resp, "Course page", body.append("</ul>").toString());
            }
        });
        addServlet(blackboard, "copy", "/copy", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                CopyControl copy = new CopyControl(Id.toId(Course.DATA_TYPE, req.getParameter("source")),
                        Id.toId(Course.DATA_TYPE, req.getParameter("destination")));
                ((blackboard.platform.cx.component.CxComponent) extension(webapp, "blackboard.platform.cxComponent")).doCopy(copy);
                page(resp, "Course copy", "<pre>" + escape(String.join("\n", copy.getLogger().getLines())) + "</pre>");
            }
        });

        Context kaf = tomcat.addContext("/kaf", null);
        // Every path under /kaf reaches KafStandIn, which dispatches on the path info itself.
        addServlet(kaf, "kaf", "/*", new KafStandIn());

        // Start comes last so every context, filter and mapping is in place before the connector
        // accepts requests.
        tomcat.start();
        return tomcat;
    }

    /** KAF stand-in: answers course copy and job checks, and lists the parameters of any other launch. */
    static class KafStandIn extends HttpServlet {
        /**
         * One counter for all copy requests, so job ids such as incontext-1 and featured_media-2
         * never repeat while the server runs.
         */
        private final AtomicInteger nextJob = new AtomicInteger();
        /**
         * Maps each issued job id to how many times it has been checked; concurrent so parallel
         * requests can update it.
         */
        private final Map<String, Integer> checks = new ConcurrentHashMap<>();

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = String.valueOf(req.getPathInfo());
            if (path.equals("/hosted/index/copy-course")) {
                StringBuilder jobs = new StringBuilder();
                // Issues a job for each kind whose custom_copy_<kind> parameter is exactly true;
                // with both true on the first call the reply is
                // {"jobs":["incontext-1","featured_media-2"]}, and with neither it is an empty
                // array.
                for (String kind : new String[] {"incontext", "featured_media"}) {
                    if ("true".equals(req.getParameter("custom_copy_" + kind))) {
                        String job = kind + "-" + nextJob.incrementAndGet();
                        checks.put(job, 0);
                        // A comma goes before every id except the first.
                        jobs.append(jobs.length() == 0 ? "" : ",").append('"').append(job).append('"');
                    }
                }
                System.out.println("[kaf] copy-course " + req.getParameter("custom_copy_source_course_id") + " -> "
                        + req.getParameter("custom_copy_target_course_id") + " owners " + req.getParameter("custom_copy_content_owners"));
                json(resp, "{\"jobs\":[" + jobs + "]}");
            } else if (path.equals("/hosted/index/check-job")) {
                // computeIfPresent raises the count only for issued ids and yields null for any
                // other, including a missing custom_jobid, which String.valueOf turns into the
                // text null so the map never sees a null key. The first check of a job answers 0,
                // every later one 1, and an unknown id -1.
                Integer seen = checks.computeIfPresent(String.valueOf(req.getParameter("custom_jobid")), (job, count) -> count + 1);
                json(resp, "{\"resultCode\":" + (seen == null ? -1 : seen == 1 ? 0 : 1) + "}");
            } else {
                StringBuilder rows = new StringBuilder("<table>");
                // Parameters are sorted by name through a TreeMap, and only the first value of
                // each is shown.
                for (Map.Entry<String, String[]> entry : new java.util.TreeMap<>(req.getParameterMap()).entrySet()) {
                    rows.append("<tr><th>").append(escape(entry.getKey())).append("</th><td>")
                            .append(escape(entry.getValue()[0])).append("</td></tr>");
                }
                page(resp, "KAF " + req.getMethod() + " " + path, rows.append("</table>").toString());
            }
        }

        private static void json(HttpServletResponse resp, String body) throws IOException {
            resp.setContentType("application/json");
            resp.getWriter().write(body);
        }
    }

    /** An instance of the extension that bb-manifest.xml names for the point, from the web application's class loader. */
    static Object extension(Context webapp, String point) {
        // The manifest is parsed on every call and the first extension element whose point
        // attribute matches is instantiated with its no-argument constructor.
        try {
            NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(webapp.getDocBase(), "WEB-INF/bb-manifest.xml")).getElementsByTagName("extension");
            for (int i = 0; i < extensions.getLength(); i++) {
                Element extension = (Element) extensions.item(i);
                if (point.equals(extension.getAttribute("point"))) {
                    return webapp.getLoader().getClassLoader().loadClass(extension.getAttribute("class")).getDeclaredConstructor().newInstance();
                }
            }
            // This exception is caught just below and wrapped again, so a missing point reaches
            // the caller as an IllegalStateException whose cause names the point.
            throw new IllegalStateException("No extension for " + point);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the Learn context for each request, as Learn does. */
    private static void addContextFilter(Context context) {
        // The context is released in finally, so a request that throws does not leave it set on
        // the thread for the next request that thread serves.
        Filter filter = (request, response, chain) -> {
            ContextManagerFactory.getInstance().setContext((HttpServletRequest) request);
            try {
                chain.doFilter(request, response);
            } finally {
                ContextManagerFactory.getInstance().releaseContext();
            }
        };
        FilterDef def = new FilterDef();
        def.setFilterName("learnContext");
        def.setFilter(filter);
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("learnContext");
        map.addURLPattern("/*");
        // Mapped for REQUEST dispatch only, so a forward or include within a request does not set
        // the context again, and its release does not clear the outer request's context.
        map.setDispatcher("REQUEST");
        context.addFilterMap(map);
    }

    private static void addServlet(Context context, String name, String pattern, HttpServlet servlet) {
        Tomcat.addServlet(context, name, servlet);
        context.addServletMappingDecoded(pattern, name);
    }

    /**
     * The title is escaped but body is written as given, so callers escape whatever text in the
     * body must show literally.
     */
    static void page(HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<!DOCTYPE html><html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>");
    }

    static String escape(String text) {
        // String.valueOf turns null into the text null. & is replaced first so the entities added
        // by the later replacements are not escaped again; a<b's becomes a&lt;b&#39;s.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** Fills the Learn and platform stand-ins from the seed. */
    static void loadSeed(JsonNode seed) throws Exception {
        // get is used for the users, courses, memberships, gradableItems, contents, entries and
        // categories arrays, so each must be present in the seed; extraInfo is read with path and
        // may be absent.
        for (JsonNode u : seed.get("users")) {
            User user = new User();
            user.setId(id(new DataType(User.class), u.get("id")));
            user.setUserName(u.get("userName").asText());
            // path with asText(null) gives null for a missing field, while required fields such as
            // userName and systemRole are read with get.
            user.setGivenName(u.path("givenName").asText(null));
            user.setFamilyName(u.path("familyName").asText(null));
            user.setEmailAddress(u.path("email").asText(null));
            user.setSystemRole(User.SystemRole.fromIdentifier(u.get("systemRole").asText()));
            user.setInstitutionRole(u.get("institutionRole").asText());
            u.path("secondaryInstitutionRoles").forEach(r -> user.getSecondaryInstitutionRoles().add(r.asText()));
            u.path("secondarySystemRoles").forEach(r -> user.getSecondarySystemRoles().add(r.asText()));
            // Each store is keyed by the external string of the id, the form the servlets pass to
            // Id.toId.
            Store.USERS.put(user.getId().toExternalString(), user);
        }
        for (JsonNode c : seed.get("courses")) {
            Course course = new Course();
            course.setId(id(Course.DATA_TYPE, c.get("id")));
            course.setCourseId(c.get("courseId").asText());
            course.setBatchUid(c.get("batchUid").asText());
            course.setTitle(c.get("title").asText());
            // A course without the available field counts as available.
            course.setIsAvailable(c.path("available").asBoolean(true));
            Store.COURSES.put(course.getId().toExternalString(), course);
        }
        for (JsonNode m : seed.get("memberships")) {
            CourseMembership membership = new CourseMembership();
            membership.setId(id(CourseMembership.DATA_TYPE, m.get("id")));
            membership.setUserId(id(new DataType(User.class), m.get("user")));
            membership.setCourseId(id(Course.DATA_TYPE, m.get("course")));
            membership.setRole(CourseMembership.Role.fromIdentifier(m.get("role").asText()));
            Store.MEMBERSHIPS.put(membership.getId().toExternalString(), membership);
        }
        // Gradable items load before contents, since each content looks its item up in
        // GRADABLE_ITEMS.
        for (JsonNode g : seed.get("gradableItems")) {
            GradableItem item = new GradableItem();
            item.setId(id(GradableItem.DATA_TYPE, g.get("id")));
            item.setPoints(g.get("points").asDouble());
            Store.GRADABLE_ITEMS.put(item.getId().toExternalString(), item);
        }
        for (JsonNode c : seed.get("contents")) {
            Content content = new Content();
            content.setId(id(Content.DATA_TYPE, c.get("id")));
            // A missing or null parent gives the content a null parent id.
            content.setParentId(c.hasNonNull("parent") ? id(Content.DATA_TYPE, c.get("parent")) : null);
            content.setTitle(c.get("title").asText());
            content.setBody(FormattedText.toFormattedText(c.path("body").asText("")));
            // The seed's gradableItem string must equal the external id the item was stored under;
            // any other value leaves the content with no gradebook item.
            content.setGradebookItem(c.hasNonNull("gradableItem") ? Store.GRADABLE_ITEMS.get(c.get("gradableItem").asText()) : null);
            Store.CONTENTS.put(content.getId().toExternalString(), content);
        }
        // extraInfo is an object whose keys name PortalExtraInfo records and whose values are
        // objects of key and value pairs, each stored as text in its record.
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("extraInfo").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> record = it.next();
            PortalExtraInfo info = new PortalExtraInfo(record.getKey());
            record.getValue().fields().forEachRemaining(v -> info.getExtraInfo().setValue(v.getKey(), v.getValue().asText()));
            PortalUtil.savePortalExtraInfo(info);
        }
        for (JsonNode e : seed.get("entries")) {
            KalturaBaseEntry entry = new KalturaBaseEntry();
            entry.id = e.get("id").asText();
            entry.createdAt = e.get("createdAt").asInt();
            entry.status = e.get("status").asInt();
            PlatformStore.addEntry(entry);
        }
        // Categories load after entries, so every entry id a category lists has already gone
        // through PlatformStore.addEntry.
        for (JsonNode c : seed.get("categories")) {
            // The category id comes from PlatformStore.addCategory, not from the seed, and that
            // returned id is what each listed entry is attached to.
            int categoryId = PlatformStore.addCategory(c.get("fullName").asText(), c.get("createdAt").asInt()).id;
            c.path("entries").forEach(e -> PlatformStore.ENTRY_CATEGORIES.get(e.asText()).add(categoryId));
        }
    }

    private static Id id(DataType type, JsonNode key) throws Exception {
        // Seed ids are parsed by Id.generateId against the given data type; users and membership
        // user ids use a DataType built from User.class.
        return Id.generateId(type, key.asText());
    }
}
