/*
 * Checks, from an app context or a fragment, whether the automation app behind TaskerIntent
 * accepts requests and whether it knows a given task name. isAvailable turns
 * TaskerIntent.getStatus into true only for Status.OK and shows a toast explaining any other
 * status. hasTask reads every task row from that app's tasks content provider and looks for an
 * exact name match.
 */
package net.dalmevia.android.clockworktomato.externals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.ArrayList;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.logging.Logger2;

@SuppressWarnings("javadoc")
public final class TaskerClient {

  public final Context context;
  public final Fragment fragment;
  public final Activity activity = null;

  public TaskerClient(final Context context) {
    this.fragment = null;
    this.context = context;
  }

  public TaskerClient(final Fragment fragment) {
    this.fragment = fragment;
    // fragment.getActivity() is read once, here, so the fragment should already be attached when
    // the client is built; a null context would make later calls fail.
    this.context = fragment.getActivity();
  }


  public final boolean isAvailable() {
    boolean result = true;
    int status = TaskerIntent.getStatus(this.context);
    StringBuilder msg = new StringBuilder();
    // Each non-OK status picks its own message string, and any unrecognized code falls to the
    // default message.
    switch (status) {
    case TaskerIntent.Status.OK:
      result = true;
      break;
    case TaskerIntent.Status.NO_PERMISSION:
      result = false;
      msg.append(context.getResources().getString(R.string.tasker_status_NoPermission));
      break;
    case TaskerIntent.Status.NO_RECEIVER:
      result = false;
      msg.append(context.getResources().getString(R.string.tasker_status_NoReceiver));
      break;
    case TaskerIntent.Status.NOT_ENABLED:
      result = false;
      msg.append(context.getResources().getString(R.string.tasker_status_NotEnabled));
      break;
    case TaskerIntent.Status.NOT_INSTALLED:
      result = false;
      msg.append(context.getResources().getString(R.string.tasker_status_NotInstalled));
      break;
    case TaskerIntent.Status.ACCESS_BLOCKED:
      result = false;
      msg.append(context.getResources().getString(R.string.tasker_status_AccessBlocked));
      break;
    default:
      result = false;
      msg.append(context.getResources().getString(R.string.tasker_status_Unknown));
      break;
    }
    if (result) {
      Logger2.debug("isAvailable () status.OK");
    } else {
      Logger2.debug("isAvailable () >> " + msg.toString());
      Toast.makeText(context, msg.toString(), Toast.LENGTH_SHORT).show();
    }
    return result;
  }

  /**
   * Refilled on every hasTask call, so it holds only the names from the latest query.
   */
  private final ArrayList<String> taskNames = new ArrayList<String>();

  public final boolean hasTask(String taskName) {
    taskNames.clear();
    // Get the task names known by Tasker
    try {
      final String[] taskFields = { "name", "project_name" };
      final Uri queryUri = Uri.parse("content://net.dinglisch.android.tasker/tasks");

      ContentResolver cr = context.getContentResolver();
      // Any exception while querying or reading rows lands in the catch below, which logs it and
      // leaves the list empty or partly filled, so the search works on whatever was read.
      Cursor cu = cr.query(queryUri, null, null, null, null);
      if (cu != null) {
        int taskCol = cu.getColumnIndex(taskFields[0]);
        int folderCol = cu.getColumnIndex(taskFields[1]);
        while (cu.moveToNext()) {
          Logger2.debug(cu.getString(folderCol) + " / " + cu.getString(taskCol));
          taskNames.add(cu.getString(taskCol));
        }
        cu.close();
      }
    } catch (Exception e) {
      Logger2.warn(e, "Could not get Tasker tasknames list.");
    }

    int taskID = -1;
    // Matching is exact and case-sensitive. For names [A, B] and taskName B, taskID becomes 1 and
    // the result is true; only whether a match exists matters.
    for (int i = 0; i < taskNames.size(); i++) {
      if (taskName.equals(taskNames.get(i))) {
        taskID = i;
      }
    }
    boolean result = (taskID != -1);
    return result;
  }

}
