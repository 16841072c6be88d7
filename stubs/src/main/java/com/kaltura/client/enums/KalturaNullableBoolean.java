package com.kaltura.client.enums;

/** Stand-in for the platform API client. */
public enum KalturaNullableBoolean {
    NULL_VALUE, FALSE_VALUE, TRUE_VALUE
}
