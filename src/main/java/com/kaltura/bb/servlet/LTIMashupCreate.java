package com.kaltura.bb.servlet;

import blackboard.platform.plugin.PlugInUtil;

import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A servlet that is called from within the course content area
 * This facilitates creating mashup server2serverLTI entry from within the course
 * 
 */
public class LTIMashupCreate extends HttpServlet
{
   @Override
   protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
   {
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
         // Build local dispatcher (!= to bb dispatcher) so that we can collect the result of the
         // script but preserve the ability to change the response content type
         final StringWriter responseBuffer = new StringWriter();
         request.getRequestDispatcher("/jsp/mashupEntry.jsp").include(request, createResponseWrapper(responseBuffer, response));
         
         final String WYSIWYG_WEBAPP = "/webapps/wysiwyg";
         request.setAttribute("embedHtml", responseBuffer.toString());
         final String embedUrl = PlugInUtil.getInsertToVtbePostUrl().replace(WYSIWYG_WEBAPP, "");
         RequestDispatcher rd = getServletContext().getContext(WYSIWYG_WEBAPP).getRequestDispatcher(embedUrl);
         rd.forward(request, response);
      }
      catch (final Throwable ex)
      {
         KLog.debug("LTIMashupCreate", ex);
         throw new ServletException(ex);
      }
   }

   private HttpServletResponse createResponseWrapper(final StringWriter responseCache, final HttpServletResponse r) 
   {
      return (HttpServletResponse) Proxy.newProxyInstance(LTIMashupCreate.class.getClassLoader(), new Class[]{HttpServletResponse.class}, new InvocationHandler() 
      {
         public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable 
         {
            if (method.getName().equals("getWriter")) 
            {
               return new PrintWriter(responseCache);
            } 
            else 
            {
               return method.invoke(r, args);
            }
         }
      });
   }
}
