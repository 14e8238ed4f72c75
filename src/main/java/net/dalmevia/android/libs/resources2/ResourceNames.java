package net.dalmevia.android.libs.resources2;

import android.content.res.Resources;

import net.dalmevia.android.libs.logging.Logger2;

/** An utility to get the name of resources that won't throw if the 
 * given resource doesn't exist.
 * 
 */
public final class ResourceNames {
    
    /**
     * Returns "(resource not found)" instead of throwing when the ID has no entry, and logs a
     * warning.
     */
    public static String getResourceName(Resources res, int resourceID) {
        String resName = "(resource not found)";
        try {
            resName = res.getResourceEntryName(resourceID);
        }
        catch (Resources.NotFoundException e) {
            Logger2.warn("Resource not found, resourceID=" + resourceID);
        }
        return resName;
    }
}
