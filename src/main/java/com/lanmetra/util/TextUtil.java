package com.lanmetra.util;

public final class TextUtil {
    private TextUtil() {}

    /**
     * Reads the leading integer of the text ("12", "12px", " 3 "); text without one gives 0.
     */
    public static int parseInt(String text) {
        if (text == null) return 0;
        String s = text.trim();
        int end = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
        try {
            // " -12px" gives -12. A lone sign, text without digits and values beyond the int range
            // all give 0.
            return Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
