package com.kaltura.bb.util;

/**
 * The platform's answer to a job check: 0 in progress, 1 done, -1 failed.
 */
public class CheckJobResult {

	private int resultCode;

	public int getResultCode() {
		return resultCode;
	}

	@Override
	public String toString() {
		return "CheckJobResult [resultCode=" + resultCode + "]";
	}
}
