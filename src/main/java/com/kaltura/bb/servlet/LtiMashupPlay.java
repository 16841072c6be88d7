/*
 * Launches a Kaltura media item placed in Blackboard content as an LTI launch. The service method
 * first handles the tool's error callback; for an authenticated user it then builds a
 * BasicLTILauncher whose URL is the configured endpoint URL plus a media path taken from request
 * parameters. It adds user, membership, optional quiz grading, presentation and course data to
 * that launcher and hands everything to KalturaLtiLauncher.launch. Settings are loaded from the
 * session once and shared by the path builder, the launcher factory and the final launch. The
 * private helpers are called only from service.
 */
package com.kaltura.bb.servlet;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.context.Context;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.lti.GradableContentSourcedIdResolver;
import blackboard.platform.plugin.PlugInUtil;

import com.norretro.common.KalturaBbException;
import com.norretro.json.JsonParserException;
import com.kaltura.bb.server2serverLTI.KalturaLtiLauncher;
import com.kaltura.bb.settings.Endpoint;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({"serial"})
public class LtiMashupPlay extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // When the tool returns with lti_errormsg, that message becomes the whole response and no
        // launch happens.
        if (request.getParameter("lti_errormsg") != null) {
            // plain text, so the echoed message is never interpreted as markup
            response.setContentType("text/plain");
            // getBytes() encodes with the platform default charset.
            response.getOutputStream().write(request.getParameter("lti_errormsg").getBytes());
            return;
        }

        try {
            // Everything below runs only when isAuthenticated returns true; otherwise this method
            // does nothing further.
            if (BBUtil.isAuthenticated(request, response)) {
                BBUtil.printVersion();
                Context context = BBUtil.getContext(request);
                String contentId = request.getParameter("content_id");
                KLog.debug("LtiMashupPlay.service() - content_id = " + contentId);
                KLog.debug("LtiMashupPlay.service() - context.getContentId() - " + context.getContentId().toExternalString());
                // The resource link id comes from the context's content id, not from the
                // content_id parameter, which is used only for the quiz gradebook lookup below.
                String resourceLinkId = getResourceLinkId(context);
                User user = context.getUser();
                KLog.debug("LtiMashupPlay.service() - &*****************************************************");
                BBUtil.printRequest(request);
                KLog.debug("LtiMashupPlay.service() - &******************************************************");
                KLog.debug("LtiMashupPlay.service - user " + user.getUserName());
                Settings settings = SettingsPersister.load(request.getSession());

                // This must run before createLauncher, because the launcher URL is the endpoint
                // URL plus this path; the same path is passed again to KalturaLtiLauncher.launch.
                String mediaUrl = concatRequestParams(settings, request);
                BasicLTILauncher launcher = createLauncher(settings, mediaUrl, resourceLinkId);
                CourseMembership cm = context.getCourseMembership();
                KLog.debug("LtiMashupPlay.service() courseMembership - " + cm);
                addUserInformation(launcher, context.getUser(), cm);

                String type = request.getParameter("type");
                KLog.debug("LtiMashupPlay.service() - type = " + type);
                // Grading data is added only when type is exactly "quiz", a course membership
                // exists and its role is a student role; in every other case the launch carries no
                // outcome URL or sourcedId.
                if (type != null && type.equals("quiz")) { // add grading information
                    KLog.debug("LtiMashupPlay.service() - adding grading info to LTI"); 	
                    if (null != cm) {
                        if (RoleUtil.isStudentRole(cm.getRole())) {
                            // Get the gradebook item (gradable item in BB's terms) From DB
                            Content content = ContentDbLoader.Default.getInstance().loadById(
                                Id.toId(Content.DATA_TYPE, contentId));
                            GradableItem gradableItem = content.getGradebookItem();
                            String contextPath = PlugInUtil.getUri("osv", "kaltura", "GradebookIntegration");
                            String url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                                + contextPath;
                            KLog.debug("LtiMashupPlay.service() - gradebook url = " + url);
                            KLog.debug("LtiMashupPlay.service() - GradableItem From DB - " + gradableItem);
                            // our tool will enter one score per course (so we need the course member to be dynamic), but we will
                            // enter the score to the gradable item in BB which is related to our Kaltura quiz
                            String sourcedId = GradableContentSourcedIdResolver.toSourcedId(cm.getId(), gradableItem.getId());
                            KLog.debug("LtiMashupPlay.service() - sourcedId = " + sourcedId);
                            // Grades posted back go to this building block's GradebookIntegration
                            // URI under the sourcedId built above.
                            launcher.addGradingInformation(url, sourcedId);
                        }
                    }
                    
                }
                addLaunchPresentationInfo(launcher);
                launcher.addCurrentCourseInformation(BasicLTILauncher.IdTypeToSend.BATCH_UID);
                Course course = context.getCourse();
                // The course is loaded by id only when the context has no Course and the settings
                // ask for course ids as context ids; if the id is unset, course stays null and
                // null is passed to launch.
                if (null == course && settings.getContextIdType() == Settings.ContextIdType.COURSE_ID) {
                    Id courseId = context.getCourseId();
                    if (null != courseId && courseId.isSet()) {
                        course = CourseDbLoader.Default.getInstance().loadById(courseId);
                    } else {
                        KLog.debug("LtiMashupPlay.service() - NO COURSE ID");
                    }
                }
                KalturaLtiLauncher.launch(launcher, settings, mediaUrl, user, cm, request, response, course);
            }

        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    // Uses the external string form of the current content id, so each content item gets its own
    // resource link.
    private String getResourceLinkId(Context context) {
        return context.getContentId().toExternalString();
    }

    // Builds the path that is appended to the endpoint URL. If entry_id is present, the path is
    // "/browseandembed/index/media/entryid/<id>/" followed by "key/value/" for each legacy player
    // setting, in the map's iteration order. For example, entry_id "abc" with one setting
    // width=400 gives "/browseandembed/index/media/entryid/abc/width/400/". Otherwise the playUrl
    // parameter is used.
    private String concatRequestParams(Settings settings, HttpServletRequest request)
        throws JsonParserException, IOException, PersistenceException {

        String entryId = request.getParameter("entry_id");
        //on upgrade of old mashups we used the entry_id param
        if (entryId != null) {
            KLog.debug("LtiMashupPlay.concatRequestParams - working with legacy - entry_id " + entryId);
            StringBuilder sb = new StringBuilder("/browseandembed/index/media");
            sb.append("/entryid/").append(entryId).append("/");

            Map<String, String> playerConfig = settings.getMashConfigForLegacy();
            for (Map.Entry<String, String> entry : playerConfig.entrySet()) {
                sb.append(entry.getKey()).append("/").append(entry.getValue()).append("/");
            }
            return sb.toString();
        } else {
            String playUrl = request.getParameter("playUrl");
            // For example, "/browseandembed/index/media/xyz" becomes
            // "/browseandembed/index/media/entryid/xyz"; replace rewrites every "/media/" in the
            // string, not just the first.
            if (!playUrl.contains("/entryid/")) {
                playUrl = playUrl.replace("/media/", "/media/entryid/");
                KLog.debug("LtiMashupPlay.concatRequestParams() - fixed playUrl ");
            }
            KLog.debug("LtiMashupPlay.concatRequestParams - working with KAF - playUrl " + playUrl);
            return playUrl;
        }
    }

    // The return URL is sent as an empty string rather than pointing back at this page.
    private void addLaunchPresentationInfo(BasicLTILauncher launcher) {
        Map<String, String> launchPresentation = new HashMap<String, String>();
        launchPresentation.put("launch_presentation_return_url", "");
        launcher.addLaunchPresentationInformation(launchPresentation);
    }

    // Passes the user together with the membership, which may be null, with all four boolean flags
    // set to true.
    private void addUserInformation(BasicLTILauncher launcher, User user, CourseMembership cm) {
        launcher.addUserInformation(user, cm, true, true, true, true);
    }

    // Prefixes the endpoint URL to the given path and passes the partner id and admin secret as
    // the launch key and secret. Every mashup launch gets the same resource link title and
    // description.
    private BasicLTILauncher createLauncher(Settings settings, String url, String resourceLinkId) throws KalturaBbException {
        Endpoint endpoint = settings.getEndpoint();
        url = endpoint.getUrl() + url;
        KLog.debug("LtiMashupPlay.createLauncher - creating launcher for url(" + url + ")");
        BasicLTILauncher launcher = new BasicLTILauncher(
            url,
            endpoint.getPartnerId(),
            endpoint.getAdminSecret(),
            resourceLinkId);
        launcher.addResourceLinkInformation("Mashup Item Play", "Kaltura Mashup Item Play");
        return launcher;
    }

}
