/*
 * Launches the Kaltura Shared Repositories page as an LTI launch for the signed-in user. After the
 * error-callback check, an authenticated request loads session settings and builds a launcher for
 * the endpoint URL plus URL. It adds the user with no course membership, a return URL back to this
 * servlet, and enrollment JSON for the user's courses. The launcher is then passed to
 * KalturaLtiLauncher.launch together with the context's course, which may be null.
 */
package com.kaltura.bb.servlet;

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

@SuppressWarnings({"serial"})
public class LtiSharedRepository extends HttpServlet {
	// This path is appended to the endpoint URL in createLauncher and passed again to launch.
	public static final String URL = "/hosted/index/shared-repositories";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
        // When the tool returns with lti_errormsg, that message becomes the whole response and no
        // launch happens.
        if (request.getParameter("lti_errormsg") != null) {
            // plain text, so the echoed message is never interpreted as markup
            response.setContentType("text/plain");
            response.getOutputStream().write(request.getParameter("lti_errormsg").getBytes());
            return;
        }

        try {
            // The version is printed before the authentication check, so it is logged even for
            // requests that are not authenticated.
            BBUtil.printVersion();
            if(BBUtil.isAuthenticated(request, response)) {
                Context context = BBUtil.getContext(request);
                User user = context.getUser();
                KLog.debug("LtiSharedRepository.service - user " + user.getUserName());
                Settings settings = SettingsPersister.load(request.getSession());

                BasicLTILauncher launcher = createLauncher(settings);
                addUserInformation(launcher, user);
                addLaunchPresentationInfo(launcher, request);
                BBUtil.createAllCoursesEnrollmentJson(settings, launcher, user);

                // No membership is passed here, because this launch is not tied to a single course
                // membership.
                KalturaLtiLauncher.launch(launcher, settings, URL, user, null, request, response, context.getCourse());
            }

        } catch (Exception ex) {
            throw new ServletException(ex);
        }
	}

    private void addLaunchPresentationInfo(BasicLTILauncher launcher, HttpServletRequest request) {
        Map<String, String> launchPresentation = new HashMap<String, String>();
        // getRequestURL excludes the query string, so the return URL is this servlet's address
        // without parameters.
        launchPresentation.put("launch_presentation_return_url", request.getRequestURL().toString());
        launcher.addLaunchPresentationInformation(launchPresentation);
    }

    private void addUserInformation(BasicLTILauncher launcher, User user) {
        launcher.addUserInformation(user, null, true, true, true, true);
    }

    // Builds the launcher for endpoint URL plus URL with the partner id and admin secret. The
    // fixed resource link id "kaf-shared-repositories" is shared by every launch of this page.
    private BasicLTILauncher createLauncher(Settings settings) throws KalturaBbException {
        Endpoint endpoint = settings.getEndpoint();
        BasicLTILauncher launcher = new BasicLTILauncher(
            endpoint.getUrl() + URL,
            endpoint.getPartnerId(),
            endpoint.getAdminSecret(),
            "kaf-shared-repositories");
        launcher.addResourceLinkInformation("Shared Repositories", "Kaltura Shared Repositories Page");
        return launcher;
    }
	
}
