/*
 * Drives a navigation drawer panel where the user chooses whether completed tasks are shown and
 * how tasks are grouped: by project, by context or by priority. onCreateView seeds the two options
 * from saved instance state when present, otherwise from GlobalSettings, and mirrors them into the
 * checkbox and radio buttons. Every checkbox toggle or radio click goes through reactToUiChange2.
 * That method reads both controls, stores the result in GlobalSettings, then asks the hosting
 * TasklistNavDrawerActivity to re-sort and close the drawer. onResume reapplies the current
 * options to the activity.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.model.TaskSort;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.activities.TasklistNavDrawerActivity;
import net.dalmevia.android.libs.logging.Logger2;

public final class TasklistNavFragment extends BaseFragment implements
  View.OnClickListener,
  CompoundButton.OnCheckedChangeListener
{
  /**
   * Both views are assigned in onCreateView and read back by reactToUiChange2, so they must exist
   * before any listener fires.
   */
  CheckBox checkBox;
  RadioGroup radioGroup;
  
  /**
   * Null until onActivityCreated assigns it.
   */
  TasklistNavDrawerActivity activity;
  
  /**
   * Current options; these defaults are overwritten in onCreateView and written out by
   * onSaveInstanceState.
   */
  boolean showCompleted = false;
  TaskSort.SortMode groupBy = TaskSort.SortMode.PROJECT_PRIORITY_ALPHA;
  
  /** Creates the navigation view from the saved state or the global settings. */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    if( savedInstanceState != null )
    {
      showCompleted = savedInstanceState.getBoolean("show_completed");
      // The mode is restored by ordinal, matching what onSaveInstanceState() saves. Reordering TaskSort.SortMode
      // would map saved state to a different mode.
      groupBy       = TaskSort.SortMode.values()[savedInstanceState.getInt("group_by")];
      
      Logger2.debug("savedInstanceState not null, showCompleted:%b, groupBy:%d", showCompleted, groupBy.ordinal());
    }
    else
    {
      showCompleted = GlobalSettings.getShowCompletedTasks();
      groupBy       = GlobalSettings.getTaskGroupingMode();
    }
    
    View v = inflater.inflate(R.layout.fragment_tasklist_nav, container, false);
    
    checkBox = (CheckBox)v.findViewById(R.id.chk_tasklist_show_completed);
    radioGroup = (RadioGroup)v.findViewById(R.id.rg_group_by);
    
    checkBox.setChecked(showCompleted);
    switch( groupBy )
    {
      case CONTEXT_PRIORITY_ALPHA:
        ((RadioButton)v.findViewById(R.id.rad_group_by_context)).setChecked(true);
        break;

      case PROJECT_PRIORITY_ALPHA:
        ((RadioButton)v.findViewById(R.id.rad_group_by_project)).setChecked(true);
        break;
        
      case PRIORITY_ALPHA:
        ((RadioButton)v.findViewById(R.id.rad_group_by_priority)).setChecked(true);
        break;
        
      // Any other sort mode leaves no radio button checked.
      default:
        break;
    }
    
    // The listener is attached only after the initial state is set, so restoring the checkbox does
    // not run reactToUiChange2 and close the drawer.
    checkBox.setOnCheckedChangeListener(this);
    
    // Radio buttons use click listeners rather than a group change listener, so clicking the
    // already checked button still re-applies the sort and closes the drawer.
    v.findViewById(R.id.rad_group_by_project).setOnClickListener(this);
    v.findViewById(R.id.rad_group_by_context).setOnClickListener(this);
    v.findViewById(R.id.rad_group_by_priority).setOnClickListener(this);
    
    return v;
  }

  /** Called once the hosting activity is created. */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    
    activity = (TasklistNavDrawerActivity) getActivity();
  }
  
  /** Saves the current options. */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("show_completed", showCompleted);
    outState.putInt("group_by", groupBy.ordinal());
  }

  /** Applies the current sort on resume. */
  @Override
  public void onResume()
  {
    super.onResume();
    
    // onResume() dereferences activity, so it must already be assigned in onActivityCreated().
    activity.applySort(groupBy, showCompleted);
  }

  private void reactToUiChange2()
  {
    showCompleted = checkBox.isChecked();
    
    int checkedId = radioGroup.getCheckedRadioButtonId();
    
    // Fallback when no button is checked: getCheckedRadioButtonId returns -1, which hits the
    // default case and keeps project grouping.
    TaskSort.SortMode newMode = TaskSort.SortMode.PROJECT_PRIORITY_ALPHA;
    
    switch( checkedId )
    {
        case R.id.rad_group_by_project:
          newMode = TaskSort.SortMode.PROJECT_PRIORITY_ALPHA;
          break;

        case R.id.rad_group_by_context:
          newMode = TaskSort.SortMode.CONTEXT_PRIORITY_ALPHA;
          break;
          
        case R.id.rad_group_by_priority:
          newMode = TaskSort.SortMode.PRIORITY_ALPHA;
          break;
          
        default:
          break;
    }
    
    groupBy = newMode;
    
    Logger2.debug("reactToUiChange(), showCompleted:%b, groupBy:%d", showCompleted, groupBy.ordinal());
    // Persisting here means a later creation without saved state starts from the latest choice.
    GlobalSettings.setShowCompletedTasks(showCompleted);
    GlobalSettings.setTaskGroupingMode(groupBy);
    
    activity.applySort(groupBy, showCompleted);
    activity.closeNavDrawer();
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    Logger2.debugIndented(1, "onCheckedChanged()", new Object[0]);
    
    // A checkbox toggle also re-reads the radio group, so the grouping mode is saved and applied
    // again alongside it.
    reactToUiChange2();
    
    Logger2.outdent();
  }

  @Override
  public void onClick(View v)
  {
    Logger2.debugIndented(1, "onClick()", new Object[0]);

    reactToUiChange2();
    
    Logger2.outdent();
  }
}
