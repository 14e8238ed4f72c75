package net.dalmevia.android.clockworktomato.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.sync.TaskListIo;
import net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport;

/** todo.txt lines (model/TaskParser, TaskItem, sync/TaskListIo). */
@RunWith(RobolectricTestRunner.class)
public class TasksModelTest {

    @Before
    public void setUp() {
        SettingsTestSupport.appStarted();
        // Runs after appStarted, so the registry and task list are empty when the test begins even
        // if starting the app filled them.
        freshTaskList();
    }

    @After
    public void tearDown() {
        freshTaskList();
    }

    /**
     * The process-wide task list and label registry as at process start, so that labels (first spelling kept)
     * and tasks of one test do not reach another.
     */
    public static void freshTaskList() {
        // The maps and lists are replaced with new objects rather than cleared, and all four are
        // replaced together so the name maps and the ordered lists start out in agreement.
        ReflectionHelpers.setStaticField(TagRegistry.class, "tagsByName", new HashMap<String, Tag>());
        ReflectionHelpers.setStaticField(TagRegistry.class, "mentionsByName", new HashMap<String, Mention>());
        ReflectionHelpers.setStaticField(TagRegistry.class, "tagList", new ArrayList<Tag>());
        ReflectionHelpers.setStaticField(TagRegistry.class, "mentionList", new ArrayList<Mention>());
        // TaskList is built through its constructor by reflection, which also reaches a
        // constructor that is not public, and stored as the static instance.
        ReflectionHelpers.setStaticField(TaskList.class, "instance", ReflectionHelpers.callConstructor(TaskList.class));
    }

    @Test
    public void todoTxtLinesAreParsedAndWrittenBackUnchanged() throws Exception {
        String[] lines = {
                "(A) 2024-03-01 Call Mom +Family @phone",
                "(C) Plan the trip +Travel @home @laptop",
                "x 2024-03-05 2024-03-01 Pay the bills +Home",
                "x Water the plants",
                "Plain task without anything",
        };
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.txt");
        // A lone "x" and an empty line follow the five real lines, so the count below checks that
        // both are skipped: 5 real plus 2 extra still gives 5 tasks.
        FileUtils.writeUTF8TextFile(file.getPath(), String.join("\n", lines) + "\n" + "x\n\n");
        List<TaskItem> tasks = TaskListIo.loadTaskList(file.getPath());
        assertEquals(5, tasks.size());   // "x" and the blank line are no tasks

        TaskItem first = tasks.get(0);
        assertSame(Priority.A, first.priority);
        // The date after the priority goes to scheduledDate and leaves text, while +Family and
        // @phone stay in text.
        assertEquals("2024-03-01", first.scheduledDate);
        assertEquals("Call Mom +Family @phone", first.text);
        // Lookups in another letter case find the same labels: +family matches +Family and @Phone
        // matches @phone.
        assertTrue(first.hasTag(TagRegistry.getTag("+family")));
        assertTrue(first.hasMention(TagRegistry.getMention("@Phone")));
        assertEquals(2, tasks.get(1).mentions.size());
        TaskItem paid = tasks.get(2);
        assertTrue(paid.done);
        assertSame(Priority.NONE, paid.priority);
        // For a done line with two dates, the second one, 2024-03-01, becomes scheduledDate, not
        // the 2024-03-05 completion date.
        assertEquals("2024-03-01", paid.scheduledDate);
        // A task with no @ gets the shared contextless mention, and one with no + gets projectless
        // as its primary tag.
        assertSame(TaskList.contextless, paid.mentions.get(0));
        assertSame(TaskList.projectless, tasks.get(4).getPrimaryTag());
        // each new label is journalled at the current time, in seconds
        Cursor journal = AppDatabase.getInstance().database.rawQuery("SELECT targettimeseconds FROM journal WHERE cmd = 100", null);
        assertTrue(journal.moveToFirst());
        // The 60-second delta lets the load and this check fall on different seconds, or on a slow
        // run.
        assertEquals(System.currentTimeMillis() / 1000, journal.getLong(0), 60);
        journal.close();

        TaskListIo.saveTaskList(file.getPath(), tasks.subList(0, 3), false);   // a done task keeps its dates
        // The last argument true switches to CRLF line endings, as the u.txt comparison below
        // shows.
        TaskListIo.saveTaskList(new File(file.getParent(), "u.txt").getPath(), Arrays.asList(tasks.get(3), tasks.get(4)), true);
        assertEquals(lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n", FileUtils.readUTF8TextFile(file.getPath()));
        assertEquals(lines[3] + "\r\n" + lines[4] + "\r\n",
                new String(Files.readAllBytes(new File(file.getParent(), "u.txt").toPath()), StandardCharsets.UTF_8));
        // A line holding only a date and a space yields null, and "(1)" is not a priority letter,
        // so that task has Priority.NONE.
        assertNull(TaskListIo.parseTask("2024-03-01 "));
        assertSame(Priority.NONE, TaskListIo.parseTask("(1) Feed the cat").priority);
    }
}
