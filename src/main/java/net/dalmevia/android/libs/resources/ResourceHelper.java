/*
 * Translates between Android resource ids and entry names through the given Resources; an unknown
 * id yields the fixed placeholder string and a logged warning instead of an exception.
 */
package net.dalmevia.android.libs.resources;

import android.content.res.Resources;

import net.dalmevia.android.libs.slogger.Logger;

public class ResourceHelper {

    public static final String RESOURCE_NOT_FOUND = "(resource not found)";

    public static String getResourceNameFromId(Resources resources, int resourceId) {
        String name = RESOURCE_NOT_FOUND;
        try {
            name = resources.getResourceEntryName(resourceId);
        } catch (Resources.NotFoundException e) {
            Logger.w("Resource not found, resourceID=" + resourceId);
        }
        return name;
    }

    /**
     * getIdentifier returns 0 when no resource matches the name, type and package, so a zero
     * result means not found.
     */
    public static int getResourceIdFromTypeAndName(Resources resources, String packageName, String resourceType, String resourceName) {
        return resources.getIdentifier(resourceName, resourceType, packageName);
    }

}
