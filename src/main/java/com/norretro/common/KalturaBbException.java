/*
 * Checked exception carrying a message and, optionally, a cause.
 */
package com.norretro.common;

public class KalturaBbException extends Exception {

	public KalturaBbException(String message, Throwable cause) {
		super(message, cause);
	}

	public KalturaBbException(String message) {
		super(message);
	}
}
