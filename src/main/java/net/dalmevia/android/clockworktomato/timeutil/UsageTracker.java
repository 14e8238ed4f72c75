package net.dalmevia.android.clockworktomato.timeutil;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import net.dalmevia.android.clockworktomato.model.Tag;

/**
 *	A class that records task usage during the application's usage.
 *	The tracker is able to generate a list of the tasks by order of
 *	decreasing tracked time.
 */
public final class UsageTracker {
    
    /**
     *	An index of all tasks by their name. The keys are the tasks' names
     *	in lowercase. The case-insensitivity allows us to consider different
     *	tasks titles as being identical if they only differ by their case.
     */
    HashMap<String, Tag> entriesByName = new HashMap<String, Tag>();

    /**
     *	A list of all tasks that were tracked during usage.
     */
    public ArrayList<Tag> entries = new ArrayList<Tag>();

    /**
     *	The globally applied locale, for string comparisons.
     */
    Locale locale;

    /**
     *	Constructor.
     */
    public UsageTracker() {
        // The system locale is read once, so later locale changes do not affect the lowercased
        // keys.
        locale  = Resources.getSystem().getConfiguration().locale;
    }

    public final Tag entryAt(int location) {
        return entries.get(location);
    }

    /**
     *	Sorts the entries by decreasing tracked time and computes each
     *	entry's share of the overall time, in percent.
     */
    public final void recalculatePercents() {
        // Largest accumulated time (lastUsed) comes first.
        Collections.sort(entries, new Comparator<Tag>() {
            @Override
            public final int compare(final Tag a, final Tag b) {
                return a.lastUsed < b.lastUsed ? 1 : (a.lastUsed > b.lastUsed ? -1 : 0);
            }
        });
        final long totalUse = totalTime();
        for (final Tag entry : entries) {
            // Share in whole percent, truncated. Example: 30 of 90 gives 33, so the shares can
            // total less than 100.
            entry.count = totalUse == 0 ? 0 : (int)(entry.lastUsed * 100 / totalUse);
        }
    }

    /**
     *	Tracks the usage of a task.
     *
     *	@param task The task to be tracked
     *	@param time The amount of time for which the task was used
     */
    public final void addUsage(Tag task, long time) {
        // Names differing only in case share one entry.
        final String key = task.name.toLowerCase(locale);
        Tag holder = entriesByName.get(key);
        if (holder == null) {
            // The first task seen under a key supplies the entry; later calls only add to it.
            holder = new Tag(task);
            entriesByName.put(key, holder);
            entries.add(holder);
        }
        // lastUsed holds the summed time, and position the number of addUsage calls for this key.
        holder.lastUsed += time;
        ++holder.position;
    }

    /**
     *	Calculates the overall tracked time.
     */
    public final long totalTime() {
        long total = 0;
        for (final Tag task : entries) {
            total += task.lastUsed;
        }
        return total;
    }
}
