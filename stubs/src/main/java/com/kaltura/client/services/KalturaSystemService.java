package com.kaltura.client.services;

import com.kaltura.client.KalturaApiException;

/** Stand-in for the platform API client. */
public class KalturaSystemService {
    public boolean ping() throws KalturaApiException {
        return true;
    }
}
