package net.dalmevia.android.libs.playstore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import net.dalmevia.android.libs.slogger.Logger;

/**
 * Helper class that allows to show apps published on Play Store, by package name or by publisher name.
 * <p/>
 * The app will look for a compatible play store apps application installed. Failing to find a play store
 * up and running, it will fallback to a web interface.
 * <p/>
 * The app will first look for an intent that handles market:// scheme. If there is none, the app will fallback
 * to a https://play.google.com/ URL that will launch the browser.
 */
@SuppressWarnings("unused")
public class PlayStoreHelper {

    private static final int REQUEST_PACKAGENAME = 0;
    private static final int REQUEST_PUBLISHER = 1;

    /**
     * Builds the URL for content. requestType picks the path, and any value other than
     * REQUEST_PUBLISHER gets a package-details URL. content is appended as is, with no URL
     * encoding.
     */
    private static String getPlayStoreUrl(Context context, int requestType, String content) {
        String market_prefix, backup_prefix;
        switch (requestType) {
            case REQUEST_PUBLISHER:
                market_prefix = "market://search?q=pub:";
                backup_prefix = "https://play.google.com/store/search?q=pub:";
                break;
            case REQUEST_PACKAGENAME:
            default:
                market_prefix = "market://details?id=";
                backup_prefix = "https://play.google.com/store/apps/details?id=";
                break;
        }

        PackageManager pm = context.getPackageManager();
        Uri uri = Uri.parse(market_prefix + content);
        // This intent is never started. It only asks the PackageManager whether some activity
        // handles the market scheme.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
        // test for play store installed ...
        boolean marketFound = marketIntent.resolveActivity(pm) != null;

        // The answer depends on the apps installed at call time, so the same content can give a
        // market URL on one device and an https URL on another.
        if (marketFound) {
            // .. and if so, use playstore uri scheme (preferred)
            return market_prefix + content;
        } else {
            // ... otherwise web interface uri
            return backup_prefix + content;
        }
    }

    /**
     * Returns an <tt>Intent(Intent.ACTION_VIEW)</tt> to an app published on Google Play.
     * No way is provided here to check if the app is (or may be) installed.
     *
     * @param context The context used to look for a Play Store application
     * @param package_name The package name
     * @return An Intent ready to be <tt>startActivity(intent)</tt>ed
     */
    public static Intent getPackageOnPlayStoreIntent(Context context, String package_name) {
        String uri_string = PlayStoreHelper.getPlayStoreUrl(context, REQUEST_PACKAGENAME, package_name);
        Logger.i("PlayStore URI:%s", uri_string);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri_string));
    }

    /**
     * Returns an <tt>Intent(Intent.ACTION_VIEW)</tt>  to get a list of apps published by yourself, or a certain publisher,
     * visible through Google Play.
     *
     * @param context        The context used to look for a Play Store application
     * @param publisher_name The publisher name (used in Google Play Store website or app).
     * @return An Intent ready to be <tt>startActivity(intent)</tt>ed
     */
    public static Intent getPublisherOnPlayStoreIntent(Context context, String publisher_name) {
        // Publisher searches use the "pub:" query form in both schemes, so publisher_name must
        // match the name shown on the store.
        String uri_string = PlayStoreHelper.getPlayStoreUrl(context, REQUEST_PUBLISHER, publisher_name);
        Logger.i("PlayStore URI:%s", uri_string);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri_string));
    }
}
