/*
 * Saves the shared plug-in settings posted from the admin form for users who hold the
 * building-block view entitlement, or restores their defaults when the form asks for that.
 * Settings are loaded from the session, changed, persisted, and given a green or red status line
 * before the request is forwarded to a result page; a user without the entitlement gets no forward
 * at all.
 */
package com.kaltura.bb.servlet;

import blackboard.platform.security.SecurityUtil;

import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommonSettingsServlet extends HttpServlet
{
   protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException
   {
      // Without this entitlement the method returns without writing or forwarding anything.
      if (SecurityUtil.userHasEntitlement("system.buildingblocks.VIEW"))
      {
         String targetJsp;
         try
         {
            BBUtil.printVersion();
            final Settings settings = SettingsPersister.load(request.getSession());
            
            // Any value of restoreDefaults, even an empty one, selects the reset path, and the
            // reset settings are still persisted below.
            if (request.getParameter("restoreDefaults") != null)
            {
               settings.resetCommonSettings();
               targetJsp = "jsp/defaultsRestored.jsp?jsp=commonSettings.jsp";
            }
            else
            {
               // Checkbox fields: a present parameter means true and an absent one means false.
               settings.setDontCopyStudentsMedia(request.getParameter("dontCopyStudentsMedia") != null);

               settings.setForceHttpRequests(request.getParameter("forceHttpRequests") != null);

               settings.setShowDeepLink(request.getParameter("showDeepLink") != null);

               settings.setBbSiteName(request.getParameter("bbSiteName"));

               String moduleEmbedCode = request.getParameter("moduleEmbedCode");
               // An absent field leaves the stored embed code untouched, unlike the site name
               // above, which is set even when missing. For example, "_<_b_>_" becomes "<b>".
               if (moduleEmbedCode != null)
               {
                  //properly decode string from form variable
                  moduleEmbedCode = moduleEmbedCode.replace("_<_", "<").replace("_>_", ">").replace("_=_", "=");
                  settings.setModuleEmbedCode(moduleEmbedCode);
               }

               targetJsp = "jsp/admin.jsp";
            }

            SettingsPersister.persist(settings);
            
            BBUtil.showGreenLine(request, "Settings successfully updated");
         }
         catch (final Exception ex)
         {
            BBUtil.showRedLine(request, "There was a problem saving the settings. Please check the logs.", ex);
            // Every failure lands on the admin page, including failures on the reset path.
            targetJsp = "jsp/admin.jsp";
         }
         RequestDispatcher rd = request.getRequestDispatcher(targetJsp);
         rd.forward(request, response);
      }
   }
}
