package com.prilano.localization;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class RTLUtils {
    private static final Set<String> RTL;
    static {
        Set<String> rtl = new HashSet<>();
        rtl.add("ar");
        rtl.add("iw");
        RTL = Collections.unmodifiableSet(rtl);
    }

    public static boolean isRTL(Locale locale) {
        if (locale == null)
            return false;
        return RTL.contains(locale.getLanguage());
    }

    public static boolean isRTL() {
        if (Locale.getDefault() == null)
            return false;
        return RTL.contains(Locale.getDefault().getLanguage());
    }

    public static String checkReverseString(String in) {
        if(RTLUtils.isRTL())
            return new StringBuilder(in).reverse().toString();

        return in;
    }

}
