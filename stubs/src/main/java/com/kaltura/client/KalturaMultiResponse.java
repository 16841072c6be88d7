package com.kaltura.client;

import java.util.ArrayList;

/** Stand-in for the platform API client: the answers of the calls queued for one multi-request. */
public class KalturaMultiResponse extends ArrayList<Object> {
}
