/*
 * Sets the task groups layout on creation, publishes the newest instance in a static field and
 * builds a TaskgroupsFragment for the fragment container only when no saved state exists.
 */
package net.dalmevia.android.clockworktomato.tasks;

import android.os.Bundle;

import net.dalmevia.android.clockworktomato.R;

/**
 * Activity holding the task groups fragment.
 */
public class TaskgroupsActivity extends android.support.v4.app.o {
    public static TaskgroupsActivity instance;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each creation overwrites the static reference with the newest instance; nothing in this
		// class clears it.
		instance = this;
		setContentView(R.layout.taskgroups_encloser);
        // Only a fresh start, not a recreation with saved state, builds a new TaskgroupsFragment.
        if (savedInstanceState == null) {
            f().a()
            	.a(R.id.fragmentcontainer,  new TaskgroupsFragment())
            	.a();
        }
	}
}
