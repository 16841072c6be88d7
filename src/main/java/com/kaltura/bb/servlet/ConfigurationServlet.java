/*
 * Applies the admin page's connection and behaviour settings. It builds a fresh endpoint from the
 * posted URL, partner id and secret, reads the checkbox flags and context id type into the
 * session-loaded settings, persists them, and then switches debug logging on or off. Any failure
 * becomes a red status line. In every case, entitled or not, the request ends by forwarding to the
 * admin page.
 */
package com.kaltura.bb.servlet;

import blackboard.platform.security.SecurityUtil;

import com.kaltura.bb.settings.Endpoint;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.PropertyConfigurator;

/**
 * A servlet that is being called when a save button is press in the admin page
 * This stores the settings
 * @see Settings
 */
public class ConfigurationServlet extends HttpServlet
{
   @Override
   protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException
   {
      // Only the settings update is guarded by this check; the forward below runs for every
      // caller.
      if (SecurityUtil.userHasEntitlement("system.buildingblocks.VIEW"))
      {
         try
         {
               BBUtil.printVersion();
               final Settings settings = SettingsPersister.load(request.getSession());
               
               // The endpoint is replaced whole rather than edited, and a blank partnerId is never
               // copied into the new one.
               settings.setEndpoint(createEndPoint(request));
               settings.setAllowStudentsUnavailablePublish(request.getParameter("allowStudentsUnavailablePublish") != null);
               settings.setEnableSecurityCheck(request.getParameter("enableSecurityCheck") != null);
               settings.setShowMediaTitle(request.getParameter("showMediaTitle") != null);
               setContextIdType(request.getParameter("contextIdType"), settings);

               SettingsPersister.persist(settings);
               
               KLog.debug("is students allowed publish : " + settings.isAllowStudentsUnavailablePublish());
               
               // Runs after persisting, so this method only applies the debug flag to logging and
               // does not store it through the settings persister.
               handleLog(request);

               BBUtil.showGreenLine(request, "Settings successfully updated");
         }
         catch (final Exception ex)
         {
            BBUtil.showRedLine(request, "There was a problem saving the settings. Please check the logs.", ex);
         }
      }
      RequestDispatcher rd = request.getRequestDispatcher("jsp/admin.jsp");
      rd.forward(request, response);
   }

   private void setContextIdType(String idTypeName, Settings settings)
   {
      KLog.debug("ConfigurationServlet.setContextIdType() - idTypeName = " + idTypeName);
      Map<String, Settings.ContextIdType> contextIdTypesMap = settings.getContextIdTypeMap();
      // An unknown or missing name finds no map entry, so null is passed on as the context id
      // type.
      settings.setContextIdType(contextIdTypesMap.get(idTypeName));
   }

   private void handleLog(HttpServletRequest request)
   {
      // When disabling, the message is logged while debug output may still be on; when enabling,
      // it is logged only after switching on. Either way the message can actually appear.
      final boolean isDebug = request.getParameter("debugLog") != null;
      if(!isDebug){
         KLog.debug("Log disabled ...");
      }
      KLog.enableDebug(isDebug);
      if(isDebug){
         KLog.debug("Log enabled ...");
      }
      if(isDebug)
      {
         // log4j is reconfigured only when enabling; turning debug off leaves the earlier log4j
         // setup in place.
         configureLog4J();
      }
   }

   private Endpoint createEndPoint(final HttpServletRequest request)
   {
      final Endpoint endpoint = new Endpoint();
      String url = request.getParameter("url");
      String partnerId = request.getParameter("partnerId");
      // A null or empty partnerId is skipped.
      if (!StringUtils.isEmpty(partnerId))
         endpoint.setPartnerId(partnerId);

      // Only one trailing slash is removed, so "host/api/" becomes "host/api". A missing url
      // parameter throws here and is reported through the red line in service.
      url  = url.endsWith("/") ? url.substring(0, url.length()-1) : url; //remove trailing / if there is one
      endpoint.setUrl(url); 
      endpoint.setAdminSecret(request.getParameter("adminSecret"));
      return endpoint;
   }

   /**
    * Debug aid: configures log4j to log at DEBUG level through the Blackboard appender.
    */
   private void configureLog4J()
   {
      final Properties props = new Properties();
      // The root logger runs at DEBUG and writes to the appender named BB, whose class is bound on
      // the next line.
      props.setProperty("log4j.rootLogger", "DEBUG, BB");
      props.setProperty("log4j.appender.BB", "com.kaltura.bb.util.Log4jBBAppender");
      PropertyConfigurator.configure(props);
   }

}
