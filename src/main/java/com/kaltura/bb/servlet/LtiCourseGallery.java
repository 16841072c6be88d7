/*
 * Launches the course gallery as a basic LTI request from a Blackboard course. It reads the
 * current context, builds a launcher aimed at the endpoint URL plus the requested path, and adds
 * the user, return URL, enrollment and current course details before handing everything to the
 * launch helper. An lti_errormsg parameter short-circuits all of this and only echoes the message
 * as escaped HTML.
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

public class LtiCourseGallery extends HttpServlet
{
   @Override
   protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
   {
      // show the LTI error message if one was returned
      if (request.getParameter("lti_errormsg") != null)
      {
         response.setContentType("text/html");
         // Escaping keeps the returned message from being rendered as markup; the bytes use the
         // platform default charset.
         response.getOutputStream().write(StringEscapeUtils.escapeHtml(request.getParameter("lti_errormsg")).getBytes());
         return;
      }
      try
	   {
          BBUtil.printVersion();
          final Context context = BBUtil.getContext(request);
          // There is one resource link per course, so every launch from the same course shares
          // this id.
          final String resourceLinkId = "courseId_" + context.getCourse().getCourseId();
          User user = context.getUser();
          KLog.debug("LtiCourseGallery.service - user "+user.getUserName());
          
          // The same path is used twice: it is appended to the endpoint URL for the launcher and
          // passed again to the launch helper.
          String url = request.getParameter("url");
          
          final Settings settings = SettingsPersister.load(request.getSession());
      	  
          
          final BasicLTILauncher launcher = createLauncher(settings, url, resourceLinkId);
         
         addUserInformation(launcher,context.getUser(),context.getCourseMembership());
         
         addLaunchPresentationInfo(launcher,request);
         
         
         // Enrollment data is added after the user and return-URL information and before the
         // current course details; the launch runs last, once the launcher is fully populated.
         BBUtil.createAllCoursesEnrollmentJson(settings, launcher, user);
         
         launcher.addCurrentCourseInformation(BasicLTILauncher.IdTypeToSend.BATCH_UID);
         
         KalturaLtiLauncher.launch(launcher, settings, url, user, context.getCourseMembership(),request,response,context.getCourse());
      }
      catch (final Exception ex)
      {
         // Any failure, including a context without a course or user, surfaces as a
         // ServletException.
         throw new ServletException(ex);
      }
   }
   
   private void addLaunchPresentationInfo(final BasicLTILauncher launcher, final HttpServletRequest request)
   {
	   Map<String, String> launchPresentation = new HashMap<String, String>();
	   
	   // getRequestURL omits the query string, so the return URL points back to this servlet
	   // without the original url parameter.
	   launchPresentation.put("launch_presentation_return_url", request.getRequestURL().toString());
	   
       launcher.addLaunchPresentationInformation(launchPresentation);
   }
   
   private void addUserInformation(final BasicLTILauncher launcher, User user, CourseMembership courseMembership)
   {
      // Passes the user and membership with all four flags set to true.
      launcher.addUserInformation(user,
                       		      courseMembership,
                       		      true, true, true, true);
   }
   
   private BasicLTILauncher createLauncher(final Settings settings, final String url, final String resourceLinkId) throws KalturaBbException
   {
      final Endpoint endpoint = settings.getEndpoint();
      // The partner id and admin secret from the stored endpoint are passed together with the
      // launch URL and the per-course resource link id.
      final BasicLTILauncher launcher = new BasicLTILauncher(endpoint.getUrl() + url, endpoint.getPartnerId(), endpoint.getAdminSecret(), resourceLinkId);
      launcher.addResourceLinkInformation("Course Gallery", "Kaltura Course Gallery Page");
      return launcher;
   }

}
