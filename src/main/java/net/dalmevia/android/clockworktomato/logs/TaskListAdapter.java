/*
 * Turns a list of ListRow entries into a two-level task list: view type 0 yields a group row, and
 * any other type yields a child row with toggle and pick controls. Binding draws a dot decoration
 * in the row's colour, then shows or hides a pick button and a right-side bar by comparing the
 * row's start key with highlightPosition and animatedPosition. clearHighlight and resetSelection
 * find the on-screen holder for those keys, animate the control away and reset the key to -1.
 * ScrollToTaskTask scrolls to a row, polls from a background thread for its holder, and flashes
 * the row once it is found. The caller must set recyclerView before any of these lookups run.
 */
package net.dalmevia.android.clockworktomato.logs;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.anim.FlashTouchListener;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.anim.ViewColorAnimation;
import net.dalmevia.android.clockworktomato.model.ListRow;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.widgets.StemmedDotDrawable;
import net.dalmevia.android.utils.widgets.TintableImageView;
import net.dalmevia.android.utils.widgets.TopStemmedDotDrawable;

/** A <code>RecyclerView.Adapter</code> for drawing task lists.
 */
public final class TaskListAdapter extends ItemAdapter<ListRow, TaskListAdapter.TaskItemHolder> {

    public static class TaskItemHolder extends BaseViewHolder {
        public TextView titleLabel;
        public View contentView, decoView, rightBarView;
        public View deleteButton, modifyButton;

        public TaskItemHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);
            titleLabel = (TextView)view.findViewById(R.id.task_item_title);
            contentView = view.findViewById(R.id.task_item_content);

            decoView = view.findViewById(R.id.task_item_deco);
            rightBarView = view.findViewById(R.id.task_item_rightbar);

            modifyButton = view.findViewById(R.id.task_item_modify);
            // Modify and delete reuse the base holder's wrapped listeners, so a click reaches the
            // adapter listener with this row's position and the button as the view.
            modifyButton.setOnClickListener(clickListener);
            modifyButton.setOnLongClickListener(longClickListener);
            modifyButton.setOnTouchListener(new FlashTouchListener(modifyButton, 0x6678909c));

            deleteButton = view.findViewById(R.id.task_item_delete);
            deleteButton.setOnClickListener(clickListener);
            deleteButton.setOnLongClickListener(longClickListener);
            deleteButton.setOnTouchListener(new FlashTouchListener(deleteButton, 0x66d50000));
        }
    }

    public static final class TaskGroupHolder extends TaskItemHolder {
        public TaskGroupHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);
        }
    }

    public static final class TaskChildHolder extends TaskItemHolder {
        public View toggleCompletedView;
        public View pickView;  public TintableImageView pickIcon;

        public TaskChildHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);

            toggleCompletedView = view.findViewById(R.id.task_child_toggle_completed);
            toggleCompletedView.setOnClickListener(clickListener);
            toggleCompletedView.setOnLongClickListener(longClickListener);
            toggleCompletedView.setOnTouchListener(new FlashTouchListener(toggleCompletedView, 0x6600bfa5));

            pickView = view.findViewById(R.id.task_child_pick);
            // The pick button gets its flash listener in onBindViewHolder instead of here, because
            // its colour depends on the row bound at the time.
            pickView.setOnClickListener(clickListener);
            pickView.setOnLongClickListener(longClickListener);
            pickIcon = (TintableImageView)view.findViewById(R.id.task_child_pick_icon);
        }
    }

    public TaskListAdapter(Context context, List<ListRow> rows,
                           OnItemClickListener cListener, OnItemLongClickListener lListener) {
        super(context, rows, cListener, lListener);

        resources = context.getResources();
        // Sizes are converted from dp once here, so binding only reuses these pixel values.
        groupIndent = (int)ScreenUtils.dpToPixelsY(context, 22f);
        smallPadding = (int)ScreenUtils.dpToPixelsY(context, 4f);
        childIndent = (int)ScreenUtils.dpToPixelsY(context, 18f);
        contentPadding = (int)ScreenUtils.dpToPixelsY(context, 11f);
        tightPadding = (int)ScreenUtils.dpToPixelsY(context, 3f);
        // Binding sets a margin to 0 to show a control and to one of these negative values to hide
        // it.
        hiddenRightMargin = - (int)ScreenUtils.dpToPixelsY(context, 48f);
        hiddenChildMarginSmall = - (int)ScreenUtils.dpToPixelsX(context, 96f);
        hiddenChildMarginLarge = - (int)ScreenUtils.dpToPixelsX(context, 144f);

        // -1 means no row is highlighted, animated or selected; all three hold row start keys, not
        // adapter positions.
        highlightPosition = animatedPosition = selectedPosition = -1;
    }

    public final int getPositionKey(int position) {
        // The key is the row's start value; findHolderForPosition and onBindViewHolder compare the
        // stored positions against it.
        return items.get(position).start;
    }

    @Override public int getItemViewType(int position) {
        return items.get(position).kind;
    }

    @Override
    public TaskItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 0 gets the group layout and a TaskGroupHolder; any other value gets the child
        // layout and a TaskChildHolder.
        View layout = inflater.inflate((viewType == 0)? R.layout.tasklist_group_layout :
                                                        R.layout.tasklist_child_layout,
                                       parent, false);
        TaskItemHolder holder =
                (viewType == 0)? new TaskGroupHolder(layout, clickListener, longClickListener) :
                                 new TaskChildHolder(layout, clickListener, longClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(TaskItemHolder holder, int position) {
        ListRow row = items.get(position);
        int margin;
        TaskItemHolder iholder;

        // Non-wrapper rows are cast to TaskRow and TaskChildHolder below, so they must report a
        // nonzero kind to have received a child holder.
        if (row.isWrapper()) {
            ListRow.WrapperRow wrow = (ListRow.WrapperRow)row;
            iholder = holder;
            margin = hiddenChildMarginSmall;

            iholder.titleLabel.setText(wrow.wrapped.getText());
            iholder.titleLabel.setTextColor(wrow.color);
            // Masking with 0x33ffffff keeps the RGB of row.color and limits alpha to the 0x33
            // bits; an opaque 0xff112233 becomes 0x33112233.
            backgroundSetter.apply(iholder.decoView,
                                   new TopStemmedDotDrawable(childIndent, contentPadding, row.color,
                                           tightPadding, 0x33ffffff & row.color,
                                           wrow.isChecked()));

        } else {
            ListRow.TaskRow trow = (ListRow.TaskRow)row;
            TaskChildHolder cholder = (TaskChildHolder)holder;
            iholder = cholder;
            margin = hiddenChildMarginLarge;

            iholder.titleLabel.setText(trow.task.displayText);

            backgroundSetter.apply(iholder.decoView,
                                   new StemmedDotDrawable(groupIndent, smallPadding, row.color,
                                           tightPadding, 0x33ffffff & row.color, trow.expanded));

            cholder.pickIcon.setTintColor(row.color);
            // Only the highlighted row shows its pick button; other rows shift it by
            // hiddenRightMargin and make it invisible.
            boolean showPickButton = row.start == highlightPosition;
            View pickView = cholder.pickView;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)pickView.getLayoutParams();
            params.bottomMargin = showPickButton ? 0 : hiddenRightMargin;
            pickView.requestLayout();
            pickView.setVisibility(showPickButton ? View.VISIBLE : View.INVISIBLE);
            // Created again on each bind so that the flash colour follows the row now in this
            // recycled holder.
            pickView.setOnTouchListener(new FlashTouchListener(pickView, 0x66ffffff & row.color));
        }

        // Only the row whose key equals animatedPosition shows its right bar at margin 0; every
        // other row gets its hidden margin and is GONE.
        boolean isAnimating = row.start == animatedPosition;

        View rightBar = iholder.rightBarView;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)rightBar.getLayoutParams();
        params.rightMargin = isAnimating ? 0 : margin;
        rightBar.requestLayout();
        rightBar.setVisibility(isAnimating ? View.VISIBLE : View.GONE);
    }

    /**
     * position here is a row key, not an adapter position. Returns null when no attached child
     * matches. Holders reporting NO_POSITION are skipped, because getPositionKey would otherwise
     * index the list with -1.
     */
    private TaskItemHolder findHolderForPosition(int position) {
        TaskItemHolder holder = null;
        int nVisible = recyclerView.getChildCount();
        for (int i = 0;  ;  i += 1) {
            if (i == nVisible) {  // failed
                holder = null;
                break;
            }

            View view = recyclerView.getChildAt(i);
            holder = (TaskItemHolder)recyclerView.getChildViewHolder(view);

            int adapterPosition = holder.getAdapterPosition();
            if ((adapterPosition != RecyclerView.NO_POSITION) &&
                    (getPositionKey(adapterPosition) == position)) {
                break;
            }
        }
        return holder;
    }

    public final void clearHighlight() {
        if (highlightPosition != -1) {
            try {
                TaskItemHolder holder = findHolderForPosition(highlightPosition);
                if (holder != null) {
                    View pickView = ((TaskChildHolder)holder).pickView;
                    Animation anim = new MarginSlideAnimation(pickView, 200, 3, false);
                    pickView.startAnimation(anim);
                }
            } catch (Exception ignored) {
            }
            highlightPosition = -1;
        }
    }

    public final void resetSelection() {
        // the previously animated position becomes the selected one
        int previousPosition = animatedPosition;
        if (previousPosition != -1) {
            TaskItemHolder holder = findHolderForPosition(previousPosition);
            if (holder != null) {
                View rightBar = holder.rightBarView;
                Animation anim = new MarginSlideAnimation(rightBar, 200, 2, false);
                rightBar.startAnimation(anim);
            }
            animatedPosition = -1;
        }
        // The old animated key is copied even when it was -1, so a second call in a row also
        // clears selectedPosition.
        selectedPosition = previousPosition;
    }

    /** Scrolls to a position and then briefly flashes the row's content.
     */
    public final class ScrollToTaskTask extends AsyncTask {

        public ScrollToTaskTask(int position) {
            this.position = position;
            highlightColor = 0xff0288d1;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the scroll starts before the background
            // polling begins.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, position);
        }

        @Override protected Object doInBackground(Object[] params) {
            TaskItemHolder item = null;
            long t0 = System.currentTimeMillis();
            long delta = 0;
            // Polls in 150 ms sleeps until a holder is found or 1500 ms have passed since t0; if a
            // lookup returns null at delta 160, the next wait allows at most 1340.
            while ((item == null) && (delta < 1500)) {
                try {
                    Thread.sleep(150);  // wait for position change
                } catch (Exception ignored) {
                }
                FutureTask<Object> lookup = new FutureTask<Object>(new Callable<Object>() {
                    @Override public Object call() {
                        // This uses the static lookup by adapter position, matching the position
                        // passed to smoothScrollToPosition, not the row key.
                        return findViewHolderForPosition(recyclerView, position);
                    }
                });
                // The lookup is posted so that it runs on the UI thread, where the views are read;
                // get blocks this background thread for at most the remaining budget.
                recyclerView.post(lookup);
                try {
                    item = (TaskItemHolder)lookup.get(1500 - delta, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                }
                delta = System.currentTimeMillis() - t0;
            }
            return item;
        }

        @Override protected void onPostExecute(Object holder) {
            // Runs on the UI thread; a null result after the time budget skips the flash.
            if (holder != null) {
                View view = ((TaskItemHolder)holder).contentView;
                Animation anim = new ViewColorAnimation(view, highlightColor, 0xffffff,
                        1500);
                view.startAnimation(anim);
            }
        }

        private final int position;
        private final int highlightColor;
    }

    public final Resources resources;
    public int highlightPosition, animatedPosition, selectedPosition;
    public RecyclerView recyclerView;

    private final AndroidCompat.BackgroundSetter backgroundSetter =
            AndroidCompat.createBackgroundSetter();

    final int groupIndent, childIndent;
    final int smallPadding, contentPadding, tightPadding;
    final int hiddenRightMargin;
    final int hiddenChildMarginSmall, hiddenChildMarginLarge;
}
