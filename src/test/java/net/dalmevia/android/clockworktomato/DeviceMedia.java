package net.dalmevia.android.clockworktomato;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that a device has and Robolectric lacks: the media store's audio rows (the device's default
 * notification sound among them), each a sound that a player opens, and its scanner. A query answers the rows of a volume, or one row by its id,
 * filtered by a "column=?" selection; every row is audio, so the ringtone's audio filter keeps them all. The
 * scanner's scan_file call adds a row for the file, titled by its name as a file without tags is, and answers its
 * uri.
 */
public class DeviceMedia extends ContentProvider {

    private static final String[] COLUMNS = { "_id", "title", "_data", "volume_name" };
    private static final List<String> NAMES = Arrays.asList(COLUMNS);
    private static final Pattern COLUMN_EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");
    private final List<Object[]> rows = new ArrayList<>();

    /** Registers the media store for the app and sets its first row as the default notification sound. */
    public static Uri install(Application app) {
        DeviceMedia media = Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        Uri sound = media.add("internal", "Tiny bell", "/system/media/audio/notifications/Tiny_bell.ogg");
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
        return sound;
    }

    private synchronized Uri add(String volume, String title, String path) {
        for (Object[] row : rows)
            if (row[2].equals(path)) return MediaStore.Audio.Media.getContentUri((String) row[3], (Long) row[0]);
        long id = rows.size() + 1;
        rows.add(new Object[] { id, title, path, volume });
        Uri uri = MediaStore.Audio.Media.getContentUri(volume, id);
        // a one-second sound that a player opens, as the device plays it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        Matcher equals = selection == null ? null : COLUMN_EQUALS.matcher(selection);
        int column = equals != null && equals.matches() ? NAMES.indexOf(equals.group(1)) : -1;
        String[] names = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(names);
        for (Object[] row : rows) {
            if (!row[3].equals(path.get(0))) continue;
            if (path.size() > 3 && !row[0].equals(Long.parseLong(path.get(3)))) continue;
            if (column >= 0 && !row[column].toString().equals(args[0])) continue;
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                int c = NAMES.indexOf(names[i]);
                values[i] = c < 0 ? null : row[c];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        String name = new File(arg).getName();
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add("external", name.replaceFirst("\\.[^.]*$", ""), arg));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
