/*
 * Renders the fixed-size iframe page for a mashup item. It loads settings from the session; when
 * the security check is on and the user may not access the course, it forwards to accessDenied.jsp
 * and stops. Otherwise it puts the iframe source URL from MashupHelper and isResponsive=false on
 * the request and forwards to mashupIframeWrapper.jsp.
 */
package com.kaltura.bb.servlet;

import com.norretro.common.KalturaBbException;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;
import com.kaltura.bb.util.KLog;
import com.kaltura.bb.util.MashupHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({"serial"})
public class LtiMashupPlayIframeWrapper extends HttpServlet {
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

        try {
            Settings settings = SettingsPersister.load(request.getSession());

            // With the security check turned off, no course access test is made.
            if (settings.isEnableSecurityCheck()) {
                if (!BBUtil.isAccessPermittedToCourse(request)) {
                    request.getRequestDispatcher("/jsp/accessDenied.jsp").forward(request, response);
                    KLog.debug("LtiMashupPlayIframeWrapper - Course is not open to current user");
                    return;
                }
            }

            response.setHeader("Content-Type","text/html");
            request.setAttribute("iframeSourceUrl", MashupHelper.getIframeSourceUrl(request));
            request.setAttribute("isResponsive", false);
            request.getRequestDispatcher("/jsp/mashupIframeWrapper.jsp").forward(request, response);
        } catch (KalturaBbException e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }
}
