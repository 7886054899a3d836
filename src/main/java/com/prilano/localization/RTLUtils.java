/*
 * Decides right-to-left layout from a locale's language code and mirrors strings for such locales
 * while keeping digit runs readable. Both isRTL overloads look the code up in one fixed set, and
 * checkReverseString consults only the default locale before delegating to reverse.
 */
package com.prilano.localization;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTLUtils {
    private static final Set<String> RTL;
    /**
     * \p{Nd} matches any Unicode decimal digit, so runs of non-ASCII digits such as Arabic-Indic
     * ones also keep their order.
     */
    private static final Pattern DIGITS = Pattern.compile("\\p{Nd}+");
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
            return reverse(in);

        return in;
    }

    /**
     * Reverses text character by character, but each run of digits keeps its order, as numbers
     * read left to right in right-to-left text too: "Level 12" becomes "12 leveL".
     */
    public static String reverse(String in) {
        // Matching runs over the already reversed text, and each run found is reversed a second
        // time, which restores its digit order while everything around it stays mirrored.
        Matcher digits = DIGITS.matcher(new StringBuilder(in).reverse());
        StringBuffer out = new StringBuffer();
        while (digits.find())
            digits.appendReplacement(out, new StringBuilder(digits.group()).reverse().toString());
        digits.appendTail(out);
        return out.toString();
    }

}
