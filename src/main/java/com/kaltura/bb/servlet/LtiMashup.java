/*
 * Launches the browse-and-embed page as a basic LTI request so a user can pick media for a mashup
 * item, optionally in quiz or assignment form. The launcher is built on the fixed base path, while
 * the launch path gains optional segments from request parameters. The return URL sends the user
 * either to the LTIMashupCreate servlet or, in mode "sa", through the iframe terminator page to
 * saMashupSettings. An error message returned by the launch is echoed as escaped HTML instead.
 */
package com.kaltura.bb.servlet;

import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.platform.blti.BasicLTILauncher;
import blackboard.platform.context.Context;

import com.norretro.common.KalturaBbException;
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

import org.apache.commons.lang.StringEscapeUtils;

public class LtiMashup extends HttpServlet
{
	/**
	 * This is the base path on the endpoint. The launcher's URL always uses it unextended, while
	 * the launch path may carry extra segments.
	 */
	public static final String URL = "/browseandembed/index/browseandembed";

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
	{
		BBUtil.printRequest(request);

		// show the LTI error message if one was returned
		if (request.getParameter("lti_errormsg") != null)
		{
			response.setContentType("text/html");
			response.getOutputStream().write(StringEscapeUtils.escapeHtml(request.getParameter("lti_errormsg")).getBytes());
			return;
		}
		try
		{
			BBUtil.printVersion();
			final Context context = BBUtil.getContext(request);
			final User user = context.getUser();
			KLog.debug("LtiMashup.service - user " + user.getUserName());
			
			final Settings settings = SettingsPersister.load(request.getSession());
			// The _bse suffix keeps this resource link apart from the plain per-course id.
			String resourceLinkId = "courseId_" + context.getCourse().getCourseId() + "_bse";

			final BasicLTILauncher launcher = createLauncher(settings, resourceLinkId);

			String type = request.getParameter("type");
			String launchUrl = URL;

			// Segments are appended in a fixed order. For example, type=QUIZ with assignment=yes
			// gives "/browseandembed/index/browseandembed/type/quiz/assignment/yes". Other type
			// values add nothing to the launch path.
			if(type != null && type.equalsIgnoreCase("quiz")){
				KLog.debug("LtiMashup.service() - type = quiz!");
				launchUrl +=  "/type/quiz";
			}

			String assignment = request.getParameter("assignment");


			if(assignment != null && assignment.equalsIgnoreCase("yes")){
				KLog.debug("LtiMashup.service() - assignment = yes!");
				launchUrl += "/assignment/yes";
			}

			addUserInformation(launcher,context.getUser(),context.getCourseMembership());
			addLaunchPresentationInfo(launcher, request);

			BBUtil.createAllCoursesEnrollmentJson(settings, launcher, user);

			launcher.addCurrentCourseInformation(BasicLTILauncher.IdTypeToSend.BATCH_UID);

			KalturaLtiLauncher.launch(launcher, settings, launchUrl, user, context.getCourseMembership(),request,response,context.getCourse());
		}
		catch (final Exception ex)
		{
			throw new ServletException(ex);
		}
	}

	/**
	 * Will configure the Return URL to the LTIMashupCreate servlet, or in case of
	 * mode "sa", to the saMashupSettings page.
	 */
	private void addLaunchPresentationInfo(final BasicLTILauncher launcher, final HttpServletRequest request)
	{
		String urlString = request.getRequestURL().toString();
			// Dropping the last path segment makes the return URL a sibling of this servlet; for
			// example, "/a/b/LtiMashup" becomes "/a/b".
			urlString = urlString.substring(0, urlString.lastIndexOf("/"));

		String type = request.getParameter("type");
		String mode = request.getParameter("mode");
		String courseId = request.getParameter("course_id");
		String contentId = request.getParameter("content_id");

		// quiz in any letter case becomes "type=quiz", and other values keep their case. No type
		// gives an empty string, which leaves "...jsp?&content_id=..." in the sa URL.
		if(type != null && type.equalsIgnoreCase("quiz")){
			type = "type=quiz";
		} else {
			type = type == null ? "" : "type=" + type;
		}

		// mode is matched case-sensitively, and only the sa branch carries the type. Parameters
		// are joined exactly as given, so a missing course_id or content_id appears as the text
		// "null".
		if(mode != null && mode.equals("sa")){
			urlString += "/jsp/iframeTerminator.jsp?realAction=saMashupSettings.jsp?" + type + "&content_id=" + contentId + "&course_id=" + courseId;
			KLog.debug("LtiMashup.addLaunchPresentationInfo() - LaunchPresentationURL = " + urlString);
		}
		else{
			urlString += "/LTIMashupCreate" + "?course_id=" + courseId + "&content_id=" + contentId;
		}
		KLog.debug("LtiMashup.addLaunchPresentationInfo() - ");
		Map<String, String> launchPresentation = new HashMap<String, String>();

		launchPresentation.put("launch_presentation_return_url", urlString);

		launcher.addLaunchPresentationInformation(launchPresentation);
	}

	private void addUserInformation(final BasicLTILauncher launcher, User user, CourseMembership courseMembership)
	{
		launcher.addUserInformation(user,
				courseMembership,
				true, true, true, true);
	}

	private BasicLTILauncher createLauncher(final Settings settings, final String resourceLinkId) throws KalturaBbException
	{
		final Endpoint endpoint = settings.getEndpoint();
		// The launcher targets the base URL even when service extends the launch path; the
		// resource link id supplied by service identifies the course.
		final BasicLTILauncher launcher = new BasicLTILauncher(endpoint.getUrl() + URL, endpoint.getPartnerId(), endpoint.getAdminSecret(), resourceLinkId);
		launcher.addResourceLinkInformation("Browse and Embed", "Kaltura Browse and Embed Page for Mashup Item");
		return launcher;
	}
}
