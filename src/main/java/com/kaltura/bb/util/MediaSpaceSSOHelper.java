package com.kaltura.bb.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing helper for the data the platform posts back.
 */
public class MediaSpaceSSOHelper {

	/**
	 * Returns the HMAC-SHA1 of data under key as lower-case hex, or null when it can't be made.
	 */
	public static String sha1(String data, byte[] key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			KLog.debug("MediaSpaceSSOHelper.sha1() - " + e.getMessage());
			return null;
		}
	}
}
