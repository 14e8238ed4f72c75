package net.dalmevia.android.libs.market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class MarketLinks {
	
    /** Returns a String with an URI of the suitable Market application
     * for the device. 
     * 
     * This checks if the device has the Market app installed, and, if
     * this is the case, return a "market://" URI, that can be safely
     * handled by the Market app. If not, returns a https:// URI that
     * points to the on-line Store, that can be handled by a browser.
     * 
     * @param context a context giving access to the package manager
     * @param marketCode 1 for a publisher search, anything else for app details
     */
    public static String getMarketUrl(Context context, int marketCode, String permalink) {
        String marketBase = "market://details?id=";
        String webBase = "https://play.google.com/store/apps/details?id=";
        // Only code 1 switches both bases to a publisher search. Every other value keeps the app
        // details URLs.
        switch (marketCode) {
            case 1: {
                marketBase = "market://search?q=pub:";
                webBase = "https://play.google.com/store/search?q=pub:";
                break;
            }
        }
        PackageManager pm = context.getPackageManager();
        Uri uri = Uri.parse(marketBase + permalink);
        String marketUrl;
        if (new Intent(Intent.ACTION_VIEW).setData(uri).resolveActivity(pm) != null) {
            marketUrl = marketBase + permalink;
        } else {
            marketUrl = webBase + permalink;
        }
        return marketUrl;
    }
}
