/*
 * Writes a string to a file as UTF-8, replacing any earlier contents and first creating missing
 * parent directories. It returns whether both steps succeeded. Each call opens one logger indent
 * level with infoIndented and closes it with outdent on every exit path.
 */
package net.dalmevia.android.libs.files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import net.dalmevia.android.libs.logging.Logger2;

public final class FileUtils
{


    public static boolean writeFile(final String fileName, final String fileText)
    {
        Logger2.infoIndented(1, "Writing to file " + fileName);
        boolean ok;

        String scanPath;

        // Find the parent directory of the file
        scanPath = new File(fileName).getAbsoluteFile().getParentFile().getAbsolutePath();
        Logger2.info("checkAndCreateFolder(): " + scanPath);

        // Create the destination folder, if necessary.
        File folder = new File(scanPath);
        // mkdirs() returns false when the folder already exists, so isDirectory() keeps an
        // existing folder from counting as a failure.
        ok = folder.mkdirs() || folder.isDirectory();

        if (!ok) {
            Logger2.error("Cannot create or access the directory\n" + scanPath);
            Logger2.outdent();
        } else {

            try {
                FileOutputStream outStream = new FileOutputStream(fileName, false);
                // The finally closes the raw stream even when writing throws. On success, closing
                // the buffered writer flushes the text first.
                try {

                OutputStreamWriter myOutWriter = new OutputStreamWriter(outStream, Charset.forName("UTF-8").newEncoder());
                BufferedWriter myBuff = new BufferedWriter(myOutWriter);

                myBuff.write(fileText);

                myBuff.close();
                } finally {
                    outStream.close();
                }

            } catch (Exception ex) {
                Logger2.error("Error writing to file", ex);
                ok = false;
            }
            Logger2.outdent();
        }
        return ok;
    }

}
