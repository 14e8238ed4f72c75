/*
 * Moves timer logs between the stats database and a logs.csv file under the app storage root.
 * Export reads every StatsTable row and writes one comma-separated line per record into the export
 * dir. It then hands that file to a share chooser. Import reads logs.csv from the import dir,
 * turns its rows into TimerRecord objects and passes them to StatsTable. The two import calls each
 * read the file on their own: startCsvImport2 only shows a summary dialog, while
 * importCsvLogsFile2 merges the rows and refreshes the pages. The reader expects the export column
 * layout: seven columns plus an optional label column, with epoch start and end in columns 5 and
 * 6.
 */
package net.dalmevia.android.clockworktomato.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.activities.DialogHostActivity;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.NumberUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.TimeFormat;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.MessageDialog;

/**
 * This class takes care roughly of three things :
 * <ol>
 * <li>Generating a CSV file from the real database,</li>
 * <li>Reading a CSV file, and populating the real database,</li>
 * <li>Allow sharing the CSV file.</li>
 * </ol>
 */
@SuppressWarnings("javadoc")
public final class CsvLogs {

  // ===============================================================================
  //
  public static void startCsvImport2(Activity activity) {
    Logger2.debugIndented(1, "startCsvImport()");
    String title = activity.getString(R.string.stats_imgDescription_import);
    String msg = null;
    // A null list means logs.csv is missing or unreadable, and readCsvStatList has already shown a
    // toast; an empty list means the file was read but no row was usable.
    ArrayList<TimerRecord> list = CsvLogs.readCsvStatList(activity);
    if (list == null) {
      // The help text is formatted with the import folder path so the user learns where logs.csv
      // must go; the activity must be a DialogHostActivity or the cast below throws
      // ClassCastException.
      msg = activity.getString(R.string.stats_import_help, "/Android/data/"+activity.getPackageName()+"/import");
      MessageDialog md = new MessageDialog(activity, title, msg);
      ((DialogHostActivity)activity).showDialog(md);
      // Every return path calls outdent to undo the indent opened by debugIndented(1, ...),
      // keeping the log nesting balanced.
      Logger2.outdent();
      return;
    }
    // mergeSummary builds the text shown to the user; a null summary ends the import with no
    // dialog at all.
    msg = StatsTable.mergeSummary(list, activity);
    Logger2.debug("msg: %s", msg);
    if (msg == null) {
      Logger2.outdent();
      return;
    }
    // Only a non-empty list gets the confirmation question and a Cancel/OK dialog tagged 1001;
    // with zero records the summary is shown as a plain message.
    boolean isVerif = (list.size()>0);
    if (isVerif) {
      msg += "\n" + activity.getString(R.string.stats_import_verif);
    }
    MessageDialog md = new MessageDialog(activity, title, msg);
    if (isVerif) {
      md.setButtonType(ButtonDialog.ButtonType.CANCEL_OK);
      md.setTag(1001);
    }
    ((DialogHostActivity)activity).showDialog(md);
    Logger2.outdent();
  }

  // ===============================================================================
  //
  public static boolean importCsvLogsFile2(Activity activity) {
    Logger2.debugIndented(1, "importCsvLogsFile()");
    // The file is read again here instead of reusing the list from startCsvImport2, so the merge
    // uses whatever logs.csv holds at this moment.
    ArrayList<TimerRecord> list = CsvLogs.readCsvStatList(activity);
    boolean result = true;
    Logger2.debug("Importing into DB");
    // The initial true is always overwritten by mergeRecords; false leads to the bad-format toast.
    result = StatsTable.mergeRecords(list);
    if (! result) {
      Toast.makeText(activity,
          "Could not import the CSV file" +
              "\n" + "Bad format ?",
              Toast.LENGTH_SHORT).show();
      Logger2.debug("Could not import, bad format ?");
    } else {
      Toast.makeText(activity, "Import Ok.", Toast.LENGTH_SHORT).show();
      Logger2.debug("Import Ok.");
    }
    ((MotherActivity)activity).forceAllPagesUpdate();
    Logger2.outdent();
    return result;
  }

  // ===============================================================================
  //
  private static ArrayList<TimerRecord> readCsvStatList(Context context) {
    // Returns null, after a toast, when import/logs.csv is missing or unreadable; otherwise
    // returns a list, possibly empty, with one TimerRecord per accepted row.
    Logger2.debugIndented(1, "getCsvStatList()");
    String importDir = getImportDir(context);
    ArrayList<TimerRecord> incList = null;
    String pathname = importDir + File.separator + "logs.csv";
    File file = new File(pathname);
    if (! file.exists()) {
      Toast.makeText(context, "The CSV file does not exist\n"+pathname, Toast.LENGTH_SHORT).show();
      Logger2.debugIndented(-1, "The CSV file does not exist\n%s", pathname);
      return null;
    }

    // Read file content as String
    Logger2.debug("Reading csv file");
    String fileContent = FileUtils.readUTF8TextFile(pathname);
    if (fileContent == null) {
      Toast.makeText(context, "Could not read the CSV file\n"+pathname, Toast.LENGTH_SHORT).show();
      Logger2.debugIndented(-1, "Could not read the CSV file\n%s", pathname);
      return null;
    }
    incList = new ArrayList<TimerRecord>();

    // Split lines
    String[] lines = fileContent.split("\n");

    // crunch each line
    String[] fields;
    int count = lines.length;
    int fieldCount = 0;
    int startTime = 0;
    int endTime = 0;
    boolean hasNotes = false;

    Logger2.debug("Crunching csv content");
    // Starts at 1 so the header line is never parsed as data. A row is kept only with exactly 7
    // fields, or 8 when the last one is a label; for example "y, m, d, t, dur, 1000, 2500" has 7
    // fields.
    for (int i = 1; i < count; i++) {
      fields = parseCsvLine(lines[i]);
      fieldCount = fields.length;
      hasNotes = (fieldCount == 8);
      if (fieldCount != 7 && ! hasNotes) { continue; }

      // get epoch start and end
      startTime = NumberUtils.parseIntSafe(fields[5]);
      endTime = NumberUtils.parseIntSafe(fields[6]);
      // Columns 5 and 6 hold the epoch start and end in seconds; a row where either parses to 0 is
      // dropped.
      if (startTime ==0||endTime==0) { continue; }

      TimerRecord x = new TimerRecord(startTime, endTime, endTime);
      if (hasNotes) {
        x.setLabel(fields[7]);
      }
      incList.add(x);
    }
    Logger2.debugIndented(-1, "Inserted %d logs in the list", incList.size());
    return incList;
  }

  /**
   * Split a single CSV line into its fields, ignoring the commas that are
   * inside double quotes, and remove the enclosing double quotes of each field.<br>
   *
   */
  public static String[] parseCsvLine(String line) {
    // The regex splits on a comma only when an even number of double quotes follows it up to the
    // end of the line, which means the comma lies outside any quoted field.
    String otherThanQuote = " [^\"] ";
    String quotedString = String.format(" \" %s* \" ", otherThanQuote);
    String regex = String.format("(?x) "+ // enable comments, ignore white spaces
                ",                         "+ // match a comma
                "(?=                       "+ // start positive look ahead
                "  (                       "+ //   start group 1
                "    %s*                   "+ //     match 'otherThanQuote' zero or more times
                "    %s                    "+ //     match 'quotedString'
                "  )*                      "+ //   end group 1 and repeat it zero or more times
                "  %s*                     "+ //   match 'otherThanQuote'
                "  $                       "+ // match the end of the string
                ")                         ", // stop positive look ahead
                otherThanQuote, quotedString, otherThanQuote);

    // Example: 1, "a,b", 2 splits into 1 / "a,b" / 2, because the comma inside the quotes has one
    // quote after it. String.split drops trailing empty tokens, so a line ending in commas yields
    // fewer fields.
    String[] tokens = line.split(regex);
    // trim the space written after each comma, then remove enclosing double quotes from fields, if present
    String token = null;
    int count = tokens.length;
    for (int i = 0; i < count; i++) {
      token = tokens[i] = tokens[i].trim();
      // Only a field that both starts and ends with a quote loses them, so "a,b" becomes a,b;
      // doubled quotes inside are kept as written, and a lone " is left as it is because of the
      // length check.
      if (token.length() > 1 && token.charAt(0) == '"' && token.charAt(token.length()-1) == '"') {
        tokens[i] = token.substring(1, token.length() - 1);
      }
    }
    return tokens;
  }

  // ===============================================================================
  //
  public static void shareLogsInCsvFile(Context context) {
    Logger2.debugIndented(1, "shareLogsInCSVFile()");
    Logger2.debug("generateCsvContent()");

    Resources res = context.getResources();
    StringBuilder builder = new StringBuilder();
    Calendar calendar = Calendar.getInstance();
    int year, month, day;

    // The header uses localized column names; its seven columns line up with the values appended
    // for each record, and each line ends with \r.
    builder.setLength(0);
    builder.append(res.getString(R.string.stats_CSV_year)).append(", ");
    builder.append(res.getString(R.string.stats_CSV_month)).append(", ");
    builder.append(res.getString(R.string.stats_CSV_day)).append(", ");
    builder.append(res.getString(R.string.stats_CSV_time)).append(", ");
    builder.append(res.getString(R.string.stats_CSV_duration)).append(", ");
    builder.append(res.getString(R.string.stats_CSV_epochStart)).append(", ");
    builder.append(res.getString(R.string.stats_CSV_epochEnd)).append("\r");

    AppDatabase db = AppDatabase.getInstance();
    // A missing database, a failed query and an empty table all end with the same toast, and no
    // file is written.
    if (db == null) {
      Toast.makeText(context, "Nothing to export.", Toast.LENGTH_SHORT).show();
      return;
    }

    Cursor cursor = StatsTable.getAll();
    if (cursor == null) { // error
      Toast.makeText(context, "Nothing to export.", Toast.LENGTH_SHORT).show();
      return;
    } else if (cursor.getCount() == 0) { // no stats at all
      // The cursor is closed before this early return, since no rows will be read from it.
      cursor.close();
      Toast.makeText(context, "Nothing to export.", Toast.LENGTH_SHORT).show();
      return;
    }

    // Generate content.
    TimerRecord timerRecord = new TimerRecord();
    long endTime, startTime;
    int duration;
    // One TimerRecord is reused for every row; readRecord overwrites its fields on each pass.
    cursor.moveToFirst();
    while(! cursor.isAfterLast()) {
      StatsTable.readRecord(cursor, timerRecord);
      startTime = timerRecord.startTime;
      endTime = timerRecord.endTime;

      // Times are stored in seconds, so they are scaled to milliseconds for Calendar;
      // Calendar.MONTH is zero-based, hence the +1. A record from 1000 to 2500 gives a duration of
      // 1500 seconds.
      calendar.setTimeInMillis(startTime * 1000);
      year = calendar.get(Calendar.YEAR);
      month = 1+calendar.get(Calendar.MONTH);
      day = calendar.get(Calendar.DAY_OF_MONTH);
      duration = (int)(endTime - startTime);

      builder.append(year).append(", ");
      builder.append(month).append(", ");
      builder.append(day).append(", ");
      builder.append(TimeFormat.formatClockTime(context, startTime)).append(", ");
      builder.append(TimeFormat.formatDuration(duration)).append(", ");
      builder.append(startTime).append(", ");
      builder.append(endTime);
      // The eighth label column is written only when premium is available and the label is
      // non-empty, which produces the 8-field rows that readCsvStatList takes as having notes.
      if (GlobalSettings.isPremiumAvailable() && timerRecord.getLabel().length()>0) {
        builder.append(", ");
        builder.append(escapeCsvField(timerRecord.getLabel()));
      }
      builder.append("\r");

      cursor.moveToNext();
    }
    cursor.close();
    Logger2.debug(">>" + builder.toString());
    String fileContent = builder.toString();

    // write csv file in export dir
    String pathname = CsvLogs.getExportDir(context) + File.separator + "logs.csv";
    // This is the same file name the import reads, but it is written to the export dir; a write
    // failure shows a toast and skips sharing.
    boolean result = FileUtils.writeUTF8TextFile(pathname, fileContent);
    if (! result) {
      Toast.makeText(context,
          "Could not write the CSV file"+"\n"+pathname,
          Toast.LENGTH_SHORT).show();
      return;
    }

    // then share it
    String sharePoliteMessage = context.getString(R.string.stats_shareSubject);
    String shareShortMessage = context.getString(R.string.stats_shareText);

    Logger2.debug("shareTextfileDialog (%s)", pathname);
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_SUBJECT, sharePoliteMessage);
    i.putExtra(Intent.EXTRA_TEXT, shareShortMessage);
    i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+pathname));

    Intent ichoose = Intent.createChooser(
        i,
        context.getString(R.string.stats_shareBoxTitle));
    context.startActivity(ichoose);
    Logger2.outdent();
  }

  // ===============================================================================
  //
  public static String getExportDir(Context context) {
    // app root directory + "/export"
    String dir = GlobalSettings.getStorageRoot(context);
    // The export and import dirs are siblings under the storage root, and neither is created here.
    dir += "/export";
    return dir;
  }

  public static String getImportDir(Context context) {
    // app root directory + "/import"
    String dir = GlobalSettings.getStorageRoot(context);
    dir += "/import";
    return dir;
  }


  // ===============================================================================
  /**
   * Double the double-quotes of a field, and put it into double-quotes if it needs to be.<br>
   * This simple implementation only supposes that the disallowed chars
   * are comma and double-quotes. No doubt it could be more subtler.<br>
   *
   */
  private static final String[] csvSpecialChars = {
    ",",
    "\"",
  };

  private static String escapeCsvField(String field) {
    // Quotes are doubled first, so any field that had a quote still contains one and gets wrapped.
    // For example, say "hi" becomes "say ""hi""", a,b becomes "a,b", and plain is returned
    // unchanged; break stops a second wrap.
    field = field.replace("\"", "\"\"");
    for (String x : csvSpecialChars) {
      if (field.contains(x)) {
        field = '"' + field + '"';
        break;
      }
    }
    return field;
  }

}
