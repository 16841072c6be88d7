package com.kaltura.bb.util;

import java.util.List;

/**
 * The platform's answer to a course copy request: the ids of the jobs it started.
 */
public class CourseCopyResult {

	private List<String> jobs;

	public List<String> getJobs() {
		return jobs;
	}

	public void setJobs(List<String> jobs) {
		this.jobs = jobs;
	}

	@Override
	public String toString() {
		return "CourseCopyResult [jobs=" + jobs + "]";
	}
}
