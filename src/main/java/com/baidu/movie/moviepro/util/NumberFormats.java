package com.baidu.movie.moviepro.util;

import java.text.DecimalFormat;

/**
 * Shared number formats; use them on the main thread only (DecimalFormat is not thread safe).
 */
public class NumberFormats {

    /** At most one decimal: 12.34 gives "12.3", 12.0 gives "12". */
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.#");

    /** At most two decimals: 1.234 gives "1.23". */
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.##");

    /** Rounded to a whole number. */
    public static final DecimalFormat integerFormat = new DecimalFormat("0");

    /** Four digits with leading zeros, for years. */
    public static final DecimalFormat fourDigitFormat = new DecimalFormat("0000");

    /** Two digits with leading zeros, for months and days. */
    public static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
}
