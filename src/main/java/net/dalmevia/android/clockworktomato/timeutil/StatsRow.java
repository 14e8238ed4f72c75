package net.dalmevia.android.clockworktomato.timeutil;

/**
 * One row of the logs lists (day, week and month pages). The adapters pick the row's layout from
 * its type, and index tells which record, project or day of the page the row shows.
 */
public final class StatsRow {

    /**
     * The adapters use the ordinal as the RecyclerView view type.
     */
    public enum RowType {
        HEADER,
        OVERVIEW_TITLE,
        OVERVIEW_ITEM,
        PROJECT_RECAP_TITLE,
        PROJECT_RECAP_ITEM,
        TASK_RECAP_TITLE,
        TASK_RECAP_ITEM,
        TASK_RECAP_FOOTER,
        WEEK_HEADER,
        WEEK_OVERVIEW_TITLE,
        WEEK_OVERVIEW_ITEM
    }

    public final RowType type;
    public final int index;

    public StatsRow(RowType type, int index) {
        this.type = type;
        this.index = index;
    }
}
