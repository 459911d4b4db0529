package com.fensatec.util.device_id;

import java.util.regex.Pattern;

public class TelUtil {
    /** Mainland China mobile numbers: 11 digits, starting 13 to 19. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isTel(String tel) {
        return tel != null && MOBILE.matcher(tel).matches();
    }
}
