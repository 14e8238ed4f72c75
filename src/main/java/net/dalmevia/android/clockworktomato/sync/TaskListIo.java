/*
 * Converts between task list files and lists of TaskItem. Loading reads the file as UTF-8, splits
 * it on newlines and keeps only the lines TaskParser accepts. Saving renders each task and joins
 * their full text with LF or CRLF endings.
 */
package net.dalmevia.android.clockworktomato.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.libs.logging.Logger2;

/**
 *	Methods for reading, parsing and writing task list files.
 */
public final class TaskListIo {

    TaskParser validator = new TaskParser();

    /**
     * Returns null when parseAndLink rejects the text, which is how parseTaskList drops that line.
     */
    public static TaskItem parseTask(String rawText) {
        TaskItem result = new TaskItem(rawText);
        boolean linkOk = TaskParser.parseAndLink(result);
        if (!linkOk) {
            result = null;
        }
        return result;
    }
    
    public static boolean saveTaskList(String filePath, List<TaskItem> tasks, boolean crlf) {
        boolean success = true;
        // Every task, including the last, is followed by eol; a null list writes an empty file.
        String eol = crlf ? "\r\n" : "\n";
        String content;
        if (tasks == null) {
            content = "";
        } else {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0, l = tasks.size(); i < l; ++i) {
                TaskItem task = tasks.get(i);
                // render() is called before fullText is read, so the written text comes from the
                // rendered task.
                task.render();
                sb.append(task.fullText);
                sb.append(eol);
            }
            content = sb.toString();
        }
        success = FileUtils.writeUTF8TextFile(filePath, content);

        return success;
    }

    public static List<TaskItem> parseTaskList(final String whole) {
        final List<TaskItem> result = new ArrayList<TaskItem>();
        if (whole != null) {
            // split drops trailing empty strings, and lines from a CRLF file keep their "\r";
            // TaskParser decides whether those lines are accepted.
            final String[] lines = whole.split("\n");
            for (final String line : lines) {
                final TaskItem task = parseTask(line);
                if (task != null) {
                    result.add(task);
                }
            }            
        }
        return result;
    }

    public static List<TaskItem> loadTaskList(String fileName) {
        Logger2.debugIndented(1, "loadTaskList () " + fileName);
        List<TaskItem> result;
        File taskFile = new File(fileName);
        // A missing file is not an error: parseTaskList(null) returns an empty list.
        if (taskFile.exists()) {
            String buffer = FileUtils.readUTF8TextFile(taskFile.getAbsolutePath());
            result = parseTaskList(buffer);
        } else {
            result = parseTaskList(null);
        }
        Logger2.debugIndented(-1, "~(loadTaskList ())");
        return result;
    }
}
