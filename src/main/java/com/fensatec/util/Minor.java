package com.fensatec.util;

/** Age band of a real-name verified player, for the anti-addiction rules. */
public enum Minor {
    ADULT,
    OVER16,
    OVER8,
    UNDER8
}
