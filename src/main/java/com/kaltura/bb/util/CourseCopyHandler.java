/*
 * Blackboard course-copy component that copies Kaltura media alongside a course copy. doCopy loads
 * settings, optionally downgrades the endpoint URL to http, and starts copy jobs remotely for the
 * source and destination courses. It then polls every returned job id at a fixed interval. Each
 * round rebuilds the pending list from jobs still reported in progress, and the count of failed or
 * unknown results decides whether the copy logger records success or errors. Export and import
 * hooks only log.
 */
package com.kaltura.bb.util;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.cx.component.CopyControl;
import blackboard.platform.cx.component.CxComponent;
import blackboard.platform.cx.component.CxComponentLogger;
import blackboard.platform.cx.component.ExportControl;
import blackboard.platform.cx.component.GenericPackageEntry;
import blackboard.platform.cx.component.ImportControl;
import blackboard.platform.log.LogService;

import com.norretro.common.KalturaBbException;
import com.kaltura.bb.server2serverLTI.Launcher;
import com.kaltura.bb.settings.Endpoint;
import com.kaltura.bb.settings.Settings;
import com.kaltura.bb.settings.SettingsPersister;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseCopyHandler implements CxComponent {

	/**
	 * The sleep comes before the first check, so even jobs that finish at once take at least five
	 * seconds to confirm.
	 */
	private static final int CHECK_JOB_INTERVAL_MILLIS = 5000;

	@Override
	public Usage getUsage() {
		KLog.debug("CourseCopyHandler.getUsage");
		// Requests to run this component on every course copy.
		return Usage.ALWAYS;
	}

	@Override
	public void doCopy(CopyControl cc) {
		try {
			KLog.debug("CourseCopyHandler.doCopy");

			cc.getLogger().logInfo("Copying Kaltura media.");

			Settings settings = SettingsPersister.load(null);

			Course sourceCourse = CourseDbLoader.Default.getInstance().loadById(cc.getSourceCourseId());
			Course destCourse = CourseDbLoader.Default.getInstance().loadById(cc.getDestinationCourseId());

			Endpoint endpoint = settings.getEndpoint();
			
			KLog.debug("CourseCopyHandler.doCopy() - settings.isForceHttpRequests() = " + settings.isForceHttpRequests());
			if (settings.isForceHttpRequests()) {
				// Only the scheme prefix is rewritten, and the change is made on the endpoint
				// object obtained from settings. It applies to both the initial request and every
				// status check.
				String unsecuredUrl = endpoint.getUrl().replace("https://", "http://");
				KLog.debug("CourseCopyHandler.doCopy() - unsecuredUrl = " + unsecuredUrl);
				endpoint.setUrl(unsecuredUrl);
			}

			CourseCopyResult copyResult = initiateCourseCopyJobs(sourceCourse, destCourse, endpoint, settings.isDontCopyStudentsMedia() );
			KLog.debug("CourseCopyHandler.doCopy - response (" + copyResult.toString() + ")");

			cc.getLogger().logInfo("Copying Kaltura media - " + copyResult.getJobs().size() + " jobs initiated.");

			// check status until all jobs done
			int errors = 0;
			// Polling has no time or round limit; it ends only when no job reports status 0 in a
			// round.
			while (copyResult.getJobs().size() > 0) {
				KLog.debug("CourseCopyHandler.doCopy - going to sleep " + CHECK_JOB_INTERVAL_MILLIS + "ms. before checking jobs.");
				Thread.sleep(CHECK_JOB_INTERVAL_MILLIS);

				KLog.debug("CourseCopyHandler.doCopy - wake up, checking jobs (" + copyResult.getJobs().size() + ")");
				List<String> jobsLeft = new ArrayList<String>();
				for (String job : copyResult.getJobs()) {
					// A job that fails is not re-queued, so it adds to errors exactly once.
					if (!checkJobStatus(cc.getLogger(), endpoint, jobsLeft, job)) {
						errors++;
					}
				}
				// Replacing the list with the survivors is what makes the loop terminate as jobs
				// finish.
				copyResult.setJobs(jobsLeft);
			}

			if (errors > 0) {
				cc.getLogger().logError("Course media copy finished with errors");
			} else {
				cc.getLogger().logInfo("Course media copy finished");
			}
		} catch (Exception ex) {
			// Any exception, including an interrupted sleep or a failed status request, abandons
			// all remaining jobs and logs the copy as failed.
			KLog.log(LogService.Verbosity.ERROR, "CourseCopyHandler.doCopy", ex);
			cc.getLogger().logError("Course media copy failed. Course src (" + cc.getSourceCourseId() + ") dest (" + cc.getDestinationCourseId() + ")");
		}
	}

	/**
	 * Maps the remote result code to an outcome. 0 keeps the job in jobsLeft and returns true; 1
	 * returns true and drops it; -1 and any other code return false and drop it. Request
	 * exceptions propagate to doCopy.
	 */
	private boolean checkJobStatus(CxComponentLogger logger, Endpoint endpoint, List<String> jobsLeft, String job) throws PersistenceException, IOException, KalturaBbException {
		KLog.debug("CourseCopyHandler.checkJobStatus - job (" + job + ")");

		logger.logInfo("Checking status for job " + job);
		Map<String, String> customParameters = new HashMap<String, String>();
		customParameters.put("jobid", job);
		CheckJobResult jobResult = new Launcher().launch("/hosted/index/check-job", endpoint, customParameters, CheckJobResult.class);
		KLog.debug("CourseCopyHandler.checkJobStatus - response (" + jobResult + ")");
		if(jobResult.getResultCode() == 0) { // Job still in progress
			jobsLeft.add(job);
			logger.logInfo("The job " + job + " is still in progress...");
			return true;
		}
		else if(jobResult.getResultCode() == 1) { // Job has been finished successfully
			logger.logInfo("The job " + job + " has been successfully done");
			return true;
		}
		else if (jobResult.getResultCode() == -1) { // Job failed
			logger.logError("The job " + job + " has been failed");
			KLog.log(LogService.Verbosity.ERROR, "CourseCopyHandler.checkJobStatus - response (" + jobResult.toString() + ")", null);
			return false;
		}
		else {
			KLog.log(LogService.Verbosity.ERROR, "CourseCopyHandler.checkJobStatus - unknown status (" + jobResult.toString() + ")", null);
			return false;
		}
	}

	/**
	 * Sends the source and target course ids, the target title and fixed in-context and
	 * featured-media flags to the copy-course path. The returned CourseCopyResult holds the job
	 * ids that doCopy polls.
	 */
	private CourseCopyResult initiateCourseCopyJobs(Course sourceCourse, Course destCourse, Endpoint endpoint, boolean dontCopyStudentsMedia) throws KalturaBbException, PersistenceException, IOException {
		Map<String, String> customParameters = new HashMap<String, String>();
		customParameters.put("copy_source_course_id", sourceCourse.getCourseId());
		customParameters.put("copy_target_course_id", destCourse.getCourseId());
		customParameters.put("copy_target_course_name", destCourse.getTitle());
		customParameters.put("copy_incontext", "true");
		customParameters.put("copy_featured_media", "true");

		// When students' media must not be copied, the source course's owner list from BBUtil
		// limits what is copied, per the parameter name.
		if(dontCopyStudentsMedia) {
			// 'copy_content_owners': comma-separated user names of the course's instructors, TAs and course builders
			customParameters.put("copy_content_owners", BBUtil.getListOfTeachersForCourse(sourceCourse) );
		}

		CourseCopyResult response = new Launcher().launch("/hosted/index/copy-course", endpoint, customParameters, CourseCopyResult.class);
		KLog.debug("CourseCopyHandler.initiateCourseCopyJobs - response (" + response + ")");
		return response;
	}

	@Override
	public String getComponentHandle() {
		KLog.debug("CourseCopyHandler.getComponentHandle");
		// The component and application handles are fixed strings returned unchanged on every
		// call.
		return "1234";
	}

	@Override
	public String getApplicationHandle() {
		KLog.debug("CourseCopyHandler.getApplicationHandle");
		return "2345";
	}

	@Override
	public String getName() {
		KLog.debug("CourseCopyHandler.getName");
		return "Kaltura - course copy";
	}

	@Override
	public void doExport(ExportControl ec) {
		KLog.debug("CourseCopyHandler.doExport not implemented");
	}

	@Override
	public void doImport(GenericPackageEntry gpe, ImportControl ic) {
		KLog.debug("CourseCopyHandler.doImport - " + gpe + ", " + ic + " not implemented");
	}

	@Override
	public void afterImportContent(Content content, ImportControl ic) {
		KLog.debug("CourseCopyHandler.afterImportContent - " + content + " " + ic + " not implemented");
	}
}
