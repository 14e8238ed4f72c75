/*
 * Holds the result of comparing two task lists as five buckets of TaskItem, and offers static
 * helpers for character-level comparison of task text. hasChanges and toBundle read only the
 * buckets. toBundle flattens each bucket to its tasks' full text under a fixed key, so the diff
 * can travel in an Android Bundle. countMismatches, firstDifference and matchingChars work on
 * plain CharSequences and share no state.
 */
package net.dalmevia.android.clockworktomato.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class TaskDiff {
	public final List<TaskItem> unchanged   = new ArrayList<TaskItem>();
	public final List<TaskItem> changedLeft  = new ArrayList<TaskItem>();
	public final List<TaskItem> onlyLeft     = new ArrayList<TaskItem>();
	public final List<TaskItem> changedRight = new ArrayList<TaskItem>();
	public final List<TaskItem> onlyRight    = new ArrayList<TaskItem>();

	/**
	 * True when any bucket other than unchanged holds an item; a diff where only unchanged has
	 * items, or where all five lists are empty, reports no changes.
	 */
	public final boolean hasChanges() {
		return (this.onlyLeft.size() != 0 || this.changedLeft.size() != 0)
		    || this.changedRight.size() != 0
		    || this.onlyRight.size() != 0;
	}
	
	/**
	 * Each list becomes a String array of fullText values in list order under its own key. An
	 * empty list still yields an empty array, so every key is always present in the result.
	 */
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		
		String[] array = new String[this.unchanged.size()];
		for (int i=0; i<array.length; i++) { array[i] = this.unchanged.get(i).fullText; }
		bundle.putStringArray("BUNDLE_UNCHANGED", array);

		array = new String[this.changedLeft.size()];
		for (int i=0; i<array.length; i++) { array[i] = this.changedLeft.get(i).fullText; }
		bundle.putStringArray("BUNDLE_CHANGEDLEFT", array);

		array = new String[this.changedRight.size()];
		for (int i=0; i<array.length; i++) { array[i] = this.changedRight.get(i).fullText; }
		bundle.putStringArray("BUNDLE_CHANGEDRIGHT", array);

		array = new String[this.onlyLeft.size()];
		for (int i=0; i<array.length; i++) { array[i] = this.onlyLeft.get(i).fullText; }
		bundle.putStringArray("BUNDLE_ONLYLEFT", array);

		array = new String[this.onlyRight.size()];
		for (int i=0; i<array.length; i++) { array[i] = this.onlyRight.get(i).fullText; }
		bundle.putStringArray("BUNDLE_ONLYRIGHT", array);
		
		return bundle;
	}
	
	/**
	 * Counts positions where the sequences differ over the length of a, then halves the count with
	 * integer division. For example, "abcd" against "abdc" has 2 mismatches and returns 1, while a
	 * single mismatch returns 0. b must be at least as long as a, or charAt throws.
	 */
	public static final int countMismatches(CharSequence a, CharSequence b) {
		int diff = 0;
		for (int i=0; i<a.length(); i++) {
			if (a.charAt(i) != b.charAt(i)) { diff++; }
		}
		return diff/2;
	}
	
	/**
	 * Compares only list[0] and list[1], so at least two arguments are required. It returns -1
	 * when both are null, both are empty or they are equal, and 0 when one is null or only one is
	 * empty. For "abc" and "abd" the loop finds index 2.
	 */
	public static final int firstDifference(CharSequence...list) {
		int length = Integer.MAX_VALUE;
		int maxLength = 0;
		boolean allNull = true;
		boolean someNull = false;
		// only the first two sequences are compared
		for (int k=0; k<2; k++) {
			CharSequence c = list[k];
			if (c == null) { 
				someNull = true;
				length = 0;
			}
			else {
				length = Math.min(c.length(), length);
				maxLength = Math.max(c.length(), maxLength);
				allNull = false;
			}
		}
		if (allNull || (maxLength == 0 && !someNull)) {
			return -1;
		}
		if (length == 0) {
			return 0;
		}
		int difference = -1;
		for (int i=0; i<length && difference < 0; i++) {
			char c = list[0].charAt(i);
			for (int j=1; j<2; j++) {
				if (list[j].charAt(i) != c) {
					difference = i;
					break;
				}
			}
		}
		// The sequences are equal up to the shorter length but their lengths differ, so the first
		// extra character is the difference: "ab" against "abc" returns 2.
		if (difference == -1 && length != maxLength) {
			difference = length;
		}
		return difference;
	}

	/**
	 * Keeps the characters of s, in order, that also occur in cmp within a window from i-fuzziness
	 * up to but not including i+fuzziness, clipped to cmp's bounds. Each matched cmp character is
	 * overwritten with '*' in a working copy so it is never matched twice. With s="ab", cmp="ba"
	 * and fuzziness 2 the result is "ab"; with fuzziness 0 the window is empty and the result is
	 * always "".
	 */
	public static final String matchingChars(CharSequence s, CharSequence cmp, int fuzziness) {
		StringBuilder out = new StringBuilder();
		StringBuilder filter = new StringBuilder(cmp);
		
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			int i1 = Math.max(0, i - fuzziness);
			int i2 = Math.min(i + fuzziness, cmp.length());
			boolean found = false;
			for (int j=i1; !found && j<i2; j++) {
				if (filter.charAt(j) == c) {
					found = true;
					out.append(c);
					filter.setCharAt(j, '*');
				}				
			}
		}
		return out.toString();
	}
}
