// Stand-in for Tasker's public helper class TaskerIntent (the Tasker app's external-access helper,
// not served by any registry): builds the broadcast that asks Tasker to run a task, with local
// variables, and the intent of Tasker's task chooser; reads Tasker's status from the package manager.
package net.dalmevia.android.clockworktomato.externals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.tasker";
    public static final String TASKER_PACKAGE_MARKET = "net.dinglisch.android.taskerm";
    public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    public static final String ACTION_TASK_SELECT = "net.dinglisch.android.tasker.ACTION_TASK_SELECT";
    public static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String EXTRA_VAR_NAMES_LIST = "varNames";

    /** What getStatus finds. */
    public static final class Status {
        public static final int OK = 0;
        public static final int NOT_INSTALLED = 1;
        public static final int NOT_ENABLED = 2;
        public static final int NO_PERMISSION = 3;
        public static final int NO_RECEIVER = 4;
        public static final int ACCESS_BLOCKED = 5;
    }

    /** A broadcast asking Tasker to run the named task. */
    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    /** Passes a local variable (name starting with %) to the task. */
    public TaskerIntent putVariable(String name, String value) {
        ArrayList<String> names = getStringArrayListExtra(EXTRA_VAR_NAMES_LIST);
        if (names == null) names = new ArrayList<String>();
        names.add(name);
        putStringArrayListExtra(EXTRA_VAR_NAMES_LIST, names);
        putExtra(name, value);
        return this;
    }

    /** Opens Tasker's task chooser; the chosen task name comes back as the result's data string. */
    public static Intent getTaskSelectIntent() {
        return new Intent(ACTION_TASK_SELECT)
                .setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    public static int getStatus(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = installedTasker(pm);
        if (app == null) return Status.NOT_INSTALLED;
        if (!app.enabled) return Status.NOT_ENABLED;
        if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED) {
            return Status.NO_PERMISSION;
        }
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(ACTION_TASK), 0);
        if (receivers == null || receivers.isEmpty()) return Status.NO_RECEIVER;
        if (!receivers.get(0).activityInfo.exported) return Status.ACCESS_BLOCKED;
        return Status.OK;
    }

    private static ApplicationInfo installedTasker(PackageManager pm) {
        for (String pkg : new String[] { TASKER_PACKAGE, TASKER_PACKAGE_MARKET }) {
            try {
                return pm.getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // try the other package name
            }
        }
        return null;
    }
}
