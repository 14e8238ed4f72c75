/*
 * Orders tasks within one group by Priority enum order, then open before done, then by text with
 * case-sensitive String.compareTo. SortMode names the three groupings that TaskList builds, each
 * carrying a one-character symbol.
 */
package net.dalmevia.android.clockworktomato.model;

import java.util.Comparator;

public final class TaskSort {
		
	Comparator<TaskItem> comparator = new Comparator<TaskItem>() {
		@Override
		public final int compare(TaskItem object1, TaskItem object2) {
            int diff = object1.priority.compareTo(object2.priority);
            if (diff == 0) {
                if (!object1.done && object2.done) { diff = -1; }
                else if (object1.done && !object2.done) { diff = 1; }
                else { diff = object1.text.compareTo(object2.text); }
            }
            return diff;
		}
	};
	
	public enum SortMode  {
		PROJECT_PRIORITY_ALPHA ("+"),
		CONTEXT_PRIORITY_ALPHA ("@"),
		PRIORITY_ALPHA         ("(");

		SortMode(String wrapperSymbol) {
			this.symbol = wrapperSymbol;
		}
		public final String symbol;
	}
	
}
