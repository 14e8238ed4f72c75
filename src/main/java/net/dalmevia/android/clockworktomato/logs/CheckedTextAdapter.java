/*
 * Shows checkable text rows in a RecyclerView: onCreateViewHolder inflates one row layout and
 * wraps it in a CheckedViewHolder, and onBindViewHolder copies a CheckedItem's text, background
 * colour and checked state onto that holder's CheckedTextView, striking through the text of
 * unchecked items.
 */
package net.dalmevia.android.clockworktomato.logs;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.utils.dialogs.CheckedItem;

public final class CheckedTextAdapter extends ItemAdapter {

    /***********************************************************
     *	Constructor
     ***********************************************************/

    public CheckedTextAdapter(Context context, List<CheckedItem> items, OnItemClickListener listener) {
        // The long-click listener is passed as null, and onCreateViewHolder hands that inherited
        // field on to every holder.
        super(context, items, listener, null);
    }

    /***********************************************************
     *	RecyclerView.Adapter method overrides
     ***********************************************************/

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.idlg_item_checkedtext, parent, false);
        return new CheckedViewHolder(v, clickListener, longClickListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on every element of items being a CheckedItem, as the constructor's
        // parameter type requires.
        CheckedItem item = (CheckedItem) items.get(position);
        CheckedViewHolder vh = (CheckedViewHolder)holder;
        vh.textView.setText(item.text);
        vh.textView.setBackgroundColor(item.color);
        vh.textView.setChecked(item.checked);
        // The strike-through bit is set or cleared with a mask on the current flags so other paint
        // flags survive; it must be cleared for checked items because a recycled view may still
        // carry it from an unchecked one.
        if (item.checked) {
            vh.textView.setPaintFlags(vh.textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            vh.textView.setPaintFlags(vh.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /***********************************************************
     *	Specialized View Holder
     ***********************************************************/

    public static final class CheckedViewHolder extends BaseViewHolder {
        public CheckedTextView textView;

        /**
         * Constructor
         */
        public CheckedViewHolder(View view, OnItemClickListener c, OnItemLongClickListener lc) {
            super(view, c, lc);
            // The layout must hold a CheckedTextView with id text, or this cast throws
            // ClassCastException.
            this.textView = (CheckedTextView) view.findViewById(R.id.text);
            // Only a non-null listener makes the text view respond to clicks through the holder's
            // clickListener.
            if (c != null) {
                this.textView.setOnClickListener(clickListener);
            }
        }
    }
}
