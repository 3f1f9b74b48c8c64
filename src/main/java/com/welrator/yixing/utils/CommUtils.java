/*
 * Small helpers: trimmed view text, regex checks for mobile numbers and digit strings, and
 * formatting and exact arithmetic on numbers given as text.
 */
package com.welrator.yixing.utils;

import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class CommUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Requires one or more ASCII digits, so an empty string fails.
     */
    private static final Pattern NUMERIC = Pattern.compile("^\\d+$");

    /**
     * The view's text without surrounding spaces.
     */
    public static String getTextViewContent(TextView textView) {
        return textView.getText().toString().trim();
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * At most two decimals, trailing zeros dropped: 12.5 gives "12.5", 15.0 gives "15".
     */
    public static String formatFloat(double value) {
        return new DecimalFormat("0.##").format(value);
    }

    public static String divide(String v1, String v2, int scale) {
        // Exact decimal division rounded half up: divide("150", "100", 2) gives "1.50". A zero
        // divisor throws ArithmeticException.
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String multiply(String v1, String v2) {
        // Trailing zeros are stripped, so multiply("1.50", "100") gives "150", not "150.00".
        return new BigDecimal(v1).multiply(new BigDecimal(v2)).stripTrailingZeros().toPlainString();
    }
}
