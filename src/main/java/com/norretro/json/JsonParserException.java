/*
 * Checked exception for malformed JSON text and inapplicable value accessors.
 */
package com.norretro.json;

public class JsonParserException extends Exception {
	public JsonParserException(String message) {
		super(message);
	}
}
