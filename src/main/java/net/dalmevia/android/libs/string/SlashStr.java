package net.dalmevia.android.libs.string;

import android.support.annotation.NonNull;

import net.dalmevia.android.libs.slogger.Logger;

public class SlashStr {

    /**
     * remove first char if = '/'<br>
     * Use it to tolerate input data
     */
    public static String unSlash(@NonNull String str) {
        // Only one slash is removed: "//a" gives "/a".
        if (str.startsWith("/")) return str.substring(1);
        else return str;
    }

    /**
     * Prepend slash if missing, Remove one trailing slash<br>
     * When in doubt, use this<br>
     * <br>
     * Does NOT append str
     */
    public static String preSlash(@NonNull String str) {
        // Empty stays empty. "/" becomes "", "a/" becomes "/a", and "a//" keeps one trailing
        // slash: "/a/".
        if (0== str.length()) return str;
        if (!str.startsWith("/")) str = "/" + str;
        if (str.endsWith("/")) str = str.substring(0, str.length()-1);
        return str;
    }

    public static String buildFullPath(@NonNull String pathMemout, @NonNull String pathSublevel) {
        // For example, "mem/" and "sub" give "/mem/sub"; an empty sublevel gives "/mem".
        return preSlash(pathMemout) + preSlash(pathSublevel);
    }


    /*** Extract detected subLevel from fullpath<br>
     * <br>
     * eg.<br>
     * if fullPath  = /something/myLevel/asubtree<br>
     *                              ^               subLevel<br>
     * then         = /asubtree
     *
     * @return empty if part is not found
     */
    public static String extractSubPath(@NonNull String fullPath, @NonNull String subLevel) {
        final String s = SlashStr.preSlash(subLevel);
        // Plain substring match on the first occurrence. An empty subLevel matches at 0 and
        // returns fullPath unchanged.
        final int i = fullPath.indexOf(s);
        final String out;
        if (-1 == i) out = "";
        else {
            out = fullPath.substring(i + s.length());
            Logger.d("extractSubPath %s (%s) >> %s", fullPath, s, out);
        }

        return out;
    }
}
