/*
 * Small integer helpers for clamping to a range and for lenient string parsing.
 */
package net.dalmevia.android.libs;

public final class NumberUtils
{

    public static int clamp(final int min, final int value, final int max)
    {
        // The inner min caps the value at max and the outer max lifts it to min, so clamp(0, 15,
        // 10) gives 10. If min exceeds max, min wins.
        return Math.max(min, Math.min(value, max));
    }


    // Keeps only digits and '-' and parses the rest; returns -16016 if that fails.
    public static int parseIntSafe(String s)
    {
        // s must not be null. Filtering "abc" or "" leaves nothing, which parses as 0. "a1b2"
        // gives 12, but "1-2" keeps the minus sign in the middle and fails to parse.
        final StringBuilder b = new StringBuilder("");
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (ch == '-' || (ch >= '0' && ch <= '9')) {
                b.append(ch);
            }
        }

        s = b.toString();
        if (s.length() == 0) {
            s = "0";
        }

        int num = -16016;
        try {
            num = Integer.valueOf(s);
        } catch (final Exception ex) {
            // leave num untouched
        }

        return num;
    }

}
