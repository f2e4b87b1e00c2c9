/*
 * Stateless formatting helpers: playback multipliers, clock-style and locale-aware durations,
 * today-aware dates through the app context, case-insensitive map lookup, parsing of key="value"
 * lists, null-aware string equality and a hex SHA-1 digest. Several helpers return null for null
 * input rather than throw.
 */
package com.lanmetra.util;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Build;
import android.text.format.DateUtils;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting helpers for durations, dates and strings.
 */
public class FormatUtil {

    private static int hourMillis = 1000 * 60 * 60;

    public static String formatMultiplier(float value) {
        String formatString = "%1.0fx";
        // A fractional part selects one decimal, so 1.5 gives 1.5x and 2.0 gives 2x.
        if ((value % 1) > 0) {
            formatString = "%1.1fx";
        }
        return String.format(formatString, value);
    }

    public static String formatDuration(int timeInMillis, boolean includePositive) {
        // Here we need to check the conditions necessary to format a time > an hour
        if (timeInMillis < 0) {
            // Negative input gets a placeholder instead of a time.
            return "--:--";
        }

        StringBuilder sb = new StringBuilder();
        if (!includePositive) {
            // When includePositive is false a minus is prepended, so 65,000 ms gives -01:05.
            sb.append("-");
        }
        Date date = new Date(timeInMillis);
        String pattern = "mm:ss";
        // Times under an hour use "mm:ss"; longer ones lead with the whole hours as literal digits,
        // so 13 hours stay 13 and a day does not wrap. For 3,725,000 ms the result is "1:02:05".
        if (timeInMillis / hourMillis > 0) {
            pattern = timeInMillis / hourMillis + ":mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // UTC keeps a zone offset from shifting the minutes or seconds of the elapsed time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append(sdf.format(date));

        return sb.toString();
    }

    /**
     * Needs the ICU MeasureFormat from API 24 and returns null below it. labelStyle 10 is wide,
     * 20, 30 and 40 are short, 50 is narrow, and any other value stays wide.
     */
    public static String formatMeasure(long measureInMillis, int labelStyle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }

        MeasureFormat.FormatWidth formatWidth = MeasureFormat.FormatWidth.WIDE;
        if (labelStyle == 10) {
            formatWidth = MeasureFormat.FormatWidth.WIDE;
        } else if (labelStyle == 20 || labelStyle == 30 || labelStyle == 40) {
            formatWidth = MeasureFormat.FormatWidth.SHORT;
        } else if (labelStyle == 50) {
            formatWidth = MeasureFormat.FormatWidth.NARROW;
        }

        MeasureFormat formatter = MeasureFormat.getInstance(Locale.getDefault(), formatWidth);
        if (measureInMillis >= DateUtils.HOUR_IN_MILLIS) {
            int hours = (int)(measureInMillis / DateUtils.HOUR_IN_MILLIS);
            // Minutes are truncated here: 5,430,000 ms gives 1 hour and 30 minutes, even though
            // 30.5 minutes remain.
            int minutes = (int)((measureInMillis % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
            return formatter.formatMeasures(new Measure(hours, MeasureUnit.HOUR), new Measure(minutes, MeasureUnit.MINUTE));
        } else if (measureInMillis >= DateUtils.MINUTE_IN_MILLIS) {
            // Adding 30,000 rounds to the nearest minute: 90,000 ms becomes 120,000, which is 2
            // minutes.
            int minutes = (int)((measureInMillis + 30000) / DateUtils.MINUTE_IN_MILLIS);
            return formatter.format(new Measure(minutes, MeasureUnit.MINUTE));
        } else {
            // Adding 500 rounds to the nearest second: 1,499 ms gives 1, 1,500 ms gives 2.
            int seconds = (int)((measureInMillis + 500) / DateUtils.SECOND_IN_MILLIS);
            return formatter.format(new Measure(seconds, MeasureUnit.SECOND));
        }
    }

    public static String lookupIgnoreCase(String key, Map<String,String> map) {
        if (map == null || key == null) {
            return null;
        }

        // This is a linear scan; if keys differ only in case, the one the map iterates first wins.
        for (Map.Entry<String,String> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static String formatDate(Date date, boolean abbreviate) {
        if (date == null) {
            return null;
        }

        int formatFlags = DateUtils.FORMAT_SHOW_DATE;
        if (DateUtils.isToday(date.getTime())) {
            // Today's dates show only an abbreviated time, and other days show only the date.
            formatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME;
        }
        if (abbreviate) {
            formatFlags = formatFlags | DateUtils.FORMAT_ABBREV_ALL;
        }
        return DateUtils.formatDateTime(TheChurchApp.getAppContext(), date.getTime(), formatFlags);
    }

    public static Map<String,String> parseAttributes(String attributesString) {
        Map<String,String> attributes = new HashMap<>();

        if (!StringUtils.isNotEmpty(attributesString)) {
            return attributes;
        }

        // The lazy groups take the shortest key before =" and the shortest value up to the next
        // quote, then an optional comma and spaces. So a="1", b="2" gives a→1 and b→2, and a
        // repeated key keeps its last value.
        Pattern pattern = Pattern.compile("(.+?)=\"(.+?)\",?\\s*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(attributesString);

        while (matcher.find()) {
            if (matcher.groupCount() > 1) {
                attributes.put(matcher.group(1), matcher.group(2));
            }
        }

        return attributes;
    }

    public static boolean equalsNullable(String a, String b) {
        // a == b covers two nulls and the same instance.
        return a == b || (a != null && a.equals(b));
    }

    public static String sha1(String input) {
        if (input == null)
            return null;

        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input.getBytes("UTF-8"));
            byte[] sha1 = md.digest();
            for (byte b : sha1) {
                // Each byte becomes two lowercase hex digits, giving 40 characters in all.
                sb.append(String.format("%02x", b));
            }

        } catch (Exception e) {
            // Any failure, including a missing algorithm or charset, makes the method return null.
            sb = null;
        }
        return sb == null ? null : sb.toString();
    }
}
