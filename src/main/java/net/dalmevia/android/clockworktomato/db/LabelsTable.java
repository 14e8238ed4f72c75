package net.dalmevia.android.clockworktomato.db;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.model.Item;
import net.dalmevia.android.clockworktomato.model.Mention;
import net.dalmevia.android.clockworktomato.model.Palette;
import net.dalmevia.android.clockworktomato.model.Tag;
import net.dalmevia.android.clockworktomato.profiles.DeviceIdProvider;
import net.dalmevia.android.libs.logging.Logger2;

///////////////////////////////////////////////////////////////////////////////////////////////

public final class LabelsTable {


    // database table columns
    private static final String[] columns     = {BaseColumns._ID, "labelType", "labelName", "labelColor"};

    // database creation SQL statement
    private static final String tableDefinition =
            "(" +
                    BaseColumns._ID + " integer primary key autoincrement, " +
                    "labelType text NOT NULL DEFAULT 'PROJECT', " +
                    "labelName text NOT NULL DEFAULT '', " +
                    "labelColor text NOT NULL DEFAULT '" + Palette.AMBER.name() + "'" +
                    ")";

    /**
     * Built once when the class loads.
     */
    private static final String createSql = String.format("CREATE TABLE %s %s;", "labels", tableDefinition);

    /**
     * Get a label from its type and name. Create a new entry if non existing.
     *
     * @param kind 1 for a project label, otherwise a context label
     * @param name the name of the label to find
     * @return the label with the name
     */
    public static Item findOrCreateLabel(int kind, String name) {
        Cursor cursor = null;
        Item label = null;

        // First, query the matching labels, ignoring case
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {

            String[] whereArgs = new String[2];
            // Any kind other than 1 is looked up and stored as CONTEXT.
            whereArgs[0] = (kind == 1 ? "PROJECT" : "CONTEXT");
            // The name is lowered with the system locale and compared with SQLite's lower() of the
            // stored name, so the match ignores case.
            whereArgs[1] = name.toLowerCase(Resources.getSystem().getConfiguration().locale);
            cursor = appDatabase.database.query("labels", LabelsTable.columns, "labelType=? AND lower(labelName)=?", whereArgs, null, null, null);
        }

        // Retrieve the first entry from the cursor
        if (cursor != null && cursor.moveToFirst()) {

            // Deal with database merges
            if (cursor.getCount() != 1) {
                // All duplicate rows are logged, then the cursor is rewound so the first row is
                // the one used.
                Logger2.warnIndented(1, "cursorToLabel: The result cursor has MORE than one row:");
                do {
                    Logger2.warn("label type=%s name=%s",
                            cursor.getString(cursor.getColumnIndex(LabelsTable.columns[1])),
                            cursor.getString(cursor.getColumnIndex(LabelsTable.columns[2])));
                } while (cursor.moveToNext());
                Logger2.outdent();
                cursor.moveToFirst();
            }
            String type = cursor.getString(cursor.getColumnIndex(LabelsTable.columns[1]));
            String lName = cursor.getString(cursor.getColumnIndex(LabelsTable.columns[2]));
            // Enum.valueOf throws IllegalArgumentException if the stored color is not the name of
            // a Palette constant.
            Palette palette = Palette.valueOf(cursor.getString(cursor.getColumnIndex(LabelsTable.columns[3])));
            if (type.equals("PROJECT")) {
                label = new Tag(lName, palette);
            }
            else {
                label = new Mention(lName, palette);
            }
            // updateLabel uses the row _id to find the row.
            label.rowId = cursor.getLong(cursor.getColumnIndex(LabelsTable.columns[0]));
        }
        if (cursor != null) {
            cursor.close();
        }

        if (label == null) {
            // No label found, create new Label and insert it in the database
            if (kind == 1) {
                label = new Tag(name);
            }
            else {
                label = new Mention(name);
            }
            AppDatabase appDatabase2 = AppDatabase.getInstance();
            if (appDatabase2 != null) {
                ContentValues values = new ContentValues();
                values.put(LabelsTable.columns[1], label.kind == 1 ? "PROJECT" : "CONTEXT");
                values.put(LabelsTable.columns[2], label.name);
                values.put(LabelsTable.columns[3], label.palette.name());
                // insert returns -1 if the row could not be added, and that value becomes the
                // row id. The journal entry uses the local device and the current time in
                // seconds.
                label.rowId = appDatabase2.database.insert("labels", null, values);
                JournalTable.addEntry(DeviceIdProvider.getDeviceId(AppData.getAppContext()), System.currentTimeMillis() / 1000, JournalTable.JournalAction.CreateTaskLabel, label.name);
            }
        }
        else {
            // The requested spelling replaces the stored one
            label.name = name;
        }

        // When a row was found, only this returned object carries the requested spelling. The
        // stored row keeps its own.
        return label;
    }

    public static void ensureLoaded() {
    }

    /**
     * Create the table for a given database
     */
    public static void createTable(SQLiteDatabase db) {
        Logger2.debug("createTable() labels");
        db.execSQL(createSql);
    }

    //////////////////////////////////////////////////////////////////////////////

    public static void updateLabel(Item labelUpdate) {
        // Rewrites name and color of the row whose _id equals timestamp. The label type is never
        // changed, and nothing happens without a database.
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            ContentValues values = new ContentValues();
            values.put(LabelsTable.columns[2], labelUpdate.name);
            values.put(LabelsTable.columns[3], labelUpdate.palette.name());
            String whereClause = "(" + BaseColumns._ID + "=" + labelUpdate.rowId + ")";
            appDatabase.database.update("labels", values, whereClause, null);
        }
    }
}
