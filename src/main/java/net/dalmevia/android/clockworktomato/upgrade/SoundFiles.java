package net.dalmevia.android.clockworktomato.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.StringPref;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.MediaHelper;

public final class SoundFiles {

    public static String getSoundDirectory() {
        return  Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/media/audio/notifications";
    }

    /**
     * Makes sure a sound with this title is in the media DB. If the title is already there, its
     * path is stored globally. If not, the file is created when possible and queued for a media
     * scan.
     */
    static void checkNewSoundFileAndMedia(
            Context context,
            MediaHelper.ScanChain scanChain,
            String title,
            boolean canWriteExtern
    ) {
        Logger2.debugIndented(1,"checkNewSoundFileAndMedia (extern:%b) %s", canWriteExtern, title);

        String notificationPath = MediaHelper.getMediaPathFromTitle(
                context, title, canWriteExtern);
        // Any title other than the pre-end one gets the chime resource.
        boolean isPreEnd = title.equals("CwT PreEnd Chime");

        // An empty path means the title is not in the media DB yet.
        if (notificationPath.length() == 0) {
            // if not found, create sound file and add to android's media DB

            if (canWriteExtern) {
                // if we can write on external storage:
                // check if file already exists
                notificationPath = getSoundDirectory()
                                + "/" + title + ".ogg";
                boolean fileExists = (new File(notificationPath)).exists();
                boolean fileReady = fileExists;

                if (!fileExists) {
                    Logger2.debug("Must create sound file in %s", notificationPath);
                    // create the file from resource
                    notificationPath = MediaHelper.saveRawResourceToFile(context,
                            isPreEnd ? R.raw.pre_end_alert : R.raw.chime, notificationPath);
                    fileReady = notificationPath.length() > 0;
                }
                Logger2.debug("sound file exists, before:%b, after:%b", fileExists, fileReady);

                // at this point, notificationPath is either the file path
                // or empty if we couldn't create the file
            } else {
                Logger2.debug("The sound '%s' does not exist and we cannot create its file", title);
            }

            // Stays empty when external storage is not writable, so nothing is queued then.
            if (notificationPath.length() > 0) {
                // if we couldn't find it and we could create it,
                // add the file into android's media DB
                Logger2.debug("Adding media to scan: %s", notificationPath);
                Logger2.debug("MSCR::addMediaToScan() mediaPath:%s", notificationPath);
                // entries are queued as (path, mime type, title)
                scanChain.paths.add(notificationPath);
                // Keep these three adds together: the queue is read in triples, and a missing
                // entry shifts every later file.
                scanChain.paths.add(null);
                scanChain.paths.add(title);
            }
        } else {
            // otherwise, read uri of existing file in android's media DB
            Logger2.debug("Path found (%s) for title (%s)", notificationPath, title);
            // Only the two known titles update the global paths. Any other title is only logged.
            if (title.equals("CwT PreEnd Chime")) {
                GlobalSettings.setPreEndSoundPath(notificationPath);
            }
            if (title.equals("CwT Chime")) {
                GlobalSettings.setEndSoundPath(notificationPath);
            }
        }
        Logger2.outdent();
    }

    /**
     * Cleared by the scan chain's finish callback in ProfileUpgrader.
     */
    static boolean scanning = false;

    /**
     * Re-resolves a profile's stored sound path through the media DB and commits both title and
     * path to the current profile's prefs.
     */
    public static void refreshSoundPath(Context context, StringPref pref, boolean canWriteExtern) {
        String path = pref.getResolvedPath(context);
        String title = "";
        if (path.length() > 0) {
            title = MediaHelper.getTitleFromMediaPath(context, path, canWriteExtern);
            // No media title for the path means the path is dropped, so the pref stores an empty
            // path and empty title together.
            if (title.length() == 0) {
                path = "";
            }
        }
        pref.extra = title;
        pref.value = path;
        SharedPreferences sp = ProfilePrefs.getCurrentPrefs();
        SharedPreferences.Editor edit = sp.edit();
        pref.save(edit);
        ProfilePrefs.commit2(edit);
    }

}
