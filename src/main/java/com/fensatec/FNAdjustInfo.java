package com.fensatec;

public class FNAdjustInfo {

    /** This module carries no Adjust attribution, so the id is always empty. */
    public static String getAdjustId() {
        return "";
    }
}
