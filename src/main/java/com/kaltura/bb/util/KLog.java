/*
 * A static logging facade over a Blackboard file log named "Kaltura", which the static initializer
 * defines once when the class loads. Every debug overload funnels into log, which looks the log up
 * by name on each call and falls back to printing on standard output if logging throws.
 */
package com.kaltura.bb.util;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.PlugInUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

public class KLog {

	static
	{
	    // Define a new log with the name "Kaltura" to publish the log file to the folder osv/kaltura and name it
        // kalturaLTI.log.Log level is default INFORMATION.
		try {
			LogServiceFactory.getInstance().defineNewFileLog("Kaltura", 
                PlugInUtil.getLogDirectory("osv", "kaltura") + "/kalturaLTI.log",
                LogService.Verbosity.INFORMATION, false);
		} catch (Exception e) {
			// The failure is printed and swallowed, so class loading still completes.
			System.out.println("Log can't be configured.");
			e.printStackTrace();
		}
	}

	public static void debug(String message) {
        log(Verbosity.DEBUG, message, null);
    }

	/**
	 * Despite the name, this logs at whatever level is passed, not at DEBUG.
	 */
	public static void debug(Verbosity level, String message) {
        log(level, message, null);
    }

	public static void debug(String message, Throwable th)
	{
		log(Verbosity.DEBUG, message, th);
	}

	/**
	 * Formats an exception with its message, cause and stack trace
     */
	public static String logException(String message, Exception e)
	{
		StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// For example, "Load failed" with an exception whose message is "boom" and which has no
		// cause gives "Load failed: boom, null, " followed by the stack trace.
		return message + ": " + e.getMessage() + ", " + e.getCause() + ", " + sw.toString();
	}

    public static void log(Verbosity level, String message, Throwable th)
    {
		try
        {
            if (th == null)
            {
                LogServiceFactory.getInstance().getConfiguredLog("Kaltura").log( message, level );
            }
            else
            {
                LogServiceFactory.getInstance().getConfiguredLog("Kaltura").log(
                        message, th, level );
            }
        }
        catch (Exception ex)
        {
        	// The fallback keeps only the message and any stack trace. The level is dropped.
        	StringWriter sw = new StringWriter();
        	if (th != null) th.printStackTrace(new PrintWriter(sw));
			System.out.println( message + sw.toString());
        }
    }

    public static boolean isDebugEnabled()
    {
        // Only exactly DEBUG counts as enabled.
        return LogServiceFactory.getInstance().getConfiguredLog("Kaltura").
            getVerbosityLevel() == Verbosity.DEBUG;
    }
	
    public static void enableDebug(boolean enable)	
    {
		// Turning debug off sets INFORMATION, the same level the static initializer configures.
		LogServiceFactory.getInstance().getConfiguredLog("Kaltura").
			setVerbosityLevel(enable ? Verbosity.DEBUG : Verbosity.INFORMATION);
	}
}
