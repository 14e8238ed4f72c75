/*
 * Backup helpers that read and write whole text files: a raw bundled resource read as bytes, and
 * UTF-8 files on disk, read line by line or written in full. Each method opens a Logger2 indent
 * level on entry and undoes it with an outdent or a negative indent before it returns normally.
 * Read failures are logged and give null; write failures are logged and give false. A directory
 * passed to the file reader throws instead.
 */
package net.dalmevia.android.clockworktomato.backup;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.logging.Logger2;

public final class FileUtils {
    /**
     * Reads the translators ranking raw resource as text.
     * Returns null if it cannot be read.
     */
    public static String readRawTextFile (Context ctx) {
        Logger2.infoIndented(1, "readUTF8(RAW)TextFileContent");
        InputStream inputStream = null;
        try {
            inputStream = ctx.getResources().openRawResource(R.raw.translators_ranking);

            // collect all bytes before decoding, so that multi-byte characters are not split
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            // The buffer holds 2048 bytes; the stream is read until it reports its end.
            byte[] buffer = new byte[2048]; // block copy buffer
            while ((read = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }

            // Decodes with the platform default charset; only an exception on the stream leads to
            // the null return below.
            String res = new String(byteArrayOutputStream.toByteArray());
            Logger2.outdent();
            return res;
        } catch (Exception e) {
            Logger2.warn(e, "Error while reading raw text file");
            Logger2.outdent();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Ensure the folder exists, creating it if necessary.
     */
    public static boolean ensureFolder (final String path) {
        Logger2.info("checkAndCreateFolder(): " + path);
        File dir = new File(path);
        // mkdirs() returns false when the folder already exists, so isDirectory() turns that case
        // into success; false means the path is a plain file or creation failed.
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Writes the string to the given file as UTF-8, replacing its content.
     * @return true if the file was written
     */
    public static boolean writeUTF8TextFile (String path, String inputString) {
        Logger2.infoIndented(1, "Writing to file " + path);
        boolean res = false;

        //make sure directory exists
        String dir = new File(path).getAbsoluteFile().getParentFile().getAbsolutePath();
        if (!ensureFolder(dir)) {
            Logger2.error("Cannot create or access the directory\n"+dir);
        } else {
            // write file
            FileOutputStream os = null;
            try {
                // false opens the file in truncate mode, so a shorter new text leaves no old tail
                // behind.
                os = new FileOutputStream(path, false);
                // A bare encoder reports errors instead of replacing them, so an unencodable
                // character (e.g. a lone surrogate) throws, is caught below, and the method
                // returns false.
                OutputStreamWriter osw = new OutputStreamWriter(os, Charset.forName("UTF-8").newEncoder());
                BufferedWriter writer = new BufferedWriter(osw);
                writer.write(inputString);
                // Closing the writer flushes its buffer; res becomes true only after that
                // succeeds, and the later os.close() matters only when an exception skipped this
                // line.
                writer.close();
                res = true;
            } catch (Exception e) {
                Logger2.error(e, "Error writing to file");
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            Logger2.outdent();
        }
        return res;
    }

    /**
     * Reads a text file as UTF-8, each line ending with '\n'.
     * Returns null if the file cannot be read.
     */
    public static String readUTF8TextFile(String path) {
        Logger2.infoIndented(1, "readUTF8TextFileContent: " + path);
        String text = null;
        BufferedReader reader = null;
        File file = new File(path);
        if (!file.exists()) {
            // The -1 undoes the entry indent; text stays null.
            Logger2.warnIndented(-1, "file not found");
        } else {
            if (file.isDirectory()) {
                throw new RuntimeException("Trying to open a directory as a text file ?");
            }
            try {
                reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(path),
                                Charset.forName("UTF-8").newDecoder()));
                try {
                    StringBuilder sb = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        // Every line, the last included, gets '\n', so "a\r\nb" becomes "a\nb\n"
                        // and an empty file becomes "".
                        sb.append(line).append('\n');
                        line = reader.readLine();
                    }
                    text = sb.toString();
                } catch (IOException e) {
                    Logger2.error(e, "IOexception");
                } finally {
                    // An IOException from close() goes to the outer catch, after text may already
                    // be set.
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                Logger2.error(e, "File not found");
            } catch (IOException e) {
                e.printStackTrace();
                Logger2.error(e, "IOexception");
            }
            Logger2.outdent();
        }
        return text;
    }


}
