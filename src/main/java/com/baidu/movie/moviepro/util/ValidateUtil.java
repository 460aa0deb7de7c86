/*
 * Accepts text that wholly matches either the phone pattern or the email pattern; null is
 * rejected.
 */
package com.baidu.movie.moviepro.util;

import java.util.regex.Pattern;

public class ValidateUtil {

    /** Mainland mobile number: 11 digits starting with 1. */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isPhoneOrEmail(String text) {
        return text != null && (PHONE.matcher(text).matches() || EMAIL.matcher(text).matches());
    }
}
