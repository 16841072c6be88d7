/*
 * Copies the module embed code from the pre-KAF configuration into the current settings and
 * reports the result through a session attribute. A request carrying forceBegin runs the migration
 * in the request thread before responding. Every request then writes the status string stored
 * under SESSION_KEY, or an empty body when none has been set yet, so later requests can poll the
 * outcome.
 */
package com.kaltura.bb.servlet;

import blackboard.portal.data.ExtraInfo;

import com.norretro.common.KalturaBbException;
import com.kaltura.bb.settings.PreKAFSettingsLoader;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;
import com.kaltura.bb.util.BBUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MigrationServlet extends HttpServlet {
    private static final String SESSION_KEY = "osv-migration-status";
    public HttpSession session = null;

    @Override protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

        // Any value of forceBegin, even an empty one, starts the migration.
        if (request.getParameter("forceBegin") != null) {
            migrateModuleEmbedCodeAndSetFlag(request);
        }

        String status = (String) request.getSession().getAttribute(SESSION_KEY);
        response.getOutputStream().write( (status == null ? "" : status).getBytes() );
	}

    private void migrateModuleEmbedCodeAndSetFlag(HttpServletRequest request) {
        HttpSession session = request.getSession();
        int maxInactiveInterval = session.getMaxInactiveInterval();
        session.setMaxInactiveInterval(-1); // so that session won't end / expire / timeout on us in the middle of the migration.

        try {
            BBUtil.printVersion();

            ExtraInfo oldConfig = PreKAFSettingsLoader.load();
            // A missing moduleEmbedCode key in the old configuration becomes an empty embed code.
            String newOnCampusEmbedCode = loadOldConfigProperty(oldConfig , "moduleEmbedCode" , "");

            Settings settings = SettingsPersister.load(request.getSession());
            settings.setModuleEmbedCode(newOnCampusEmbedCode);
            settings.setMigrated(true);                                 // also mark end of process.
            SettingsPersister.persist(settings);

            setStringOnSession(session, "Migration Done.");
        } catch (KalturaBbException e) {
            e.printStackTrace();
            setStringOnSession(session, "Migration failed: " + e.getMessage());
        } finally {
            // The original timeout is restored whether the migration succeeded or failed.
            session.setMaxInactiveInterval(maxInactiveInterval);
        }
    }

    /**
     * Returns defaultValue only when the key has no value; an empty string is returned unchanged.
     */
    private static String loadOldConfigProperty(ExtraInfo oldConfig, String key, String defaultValue) {
        String res = oldConfig.getValue(key);
        return res == null ? defaultValue : res;
    }

    /**
     * Any exception while storing the status is printed and swallowed, so the status may stay
     * unset and later responses are then empty.
     */
    private void setStringOnSession(HttpSession session, String str) {
        try {
            session.setAttribute(SESSION_KEY, str);
        } catch (NullPointerException e) {
            // session has been cleaned.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
