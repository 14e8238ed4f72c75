/*
 * Provides a list-backed RecyclerView adapter base whose holders pass clicks and long clicks to
 * adapter-level listeners, along with the row's current adapter position. Subclasses supply view
 * types, holder creation and binding. The base keeps the item list, the two listeners and a
 * LayoutInflater, and subclasses hand the listeners to each holder they build. The static lookup
 * scans only the RecyclerView's attached children, so it returns null for rows that are not laid
 * out.
 */
package net.dalmevia.android.clockworktomato.logs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/** A <code>RecyclerView.Adapter</code> with click detection and <code>List</code>-based data.
 */
public abstract class ItemAdapter<E, VH extends ItemAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Receives the clicked view and the value getAdapterPosition() gives for the holder at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    /**
     * The boolean is returned from onLongClick, so true marks the long press as consumed.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view);
            // A null adapter listener leaves the wrapper null, which passes null to the View
            // setters below. Subclasses attach these same wrappers to inner buttons, so each
            // button reports its row's position, and the view argument tells the buttons apart.
            clickListener = (cListener == null) ? null :
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() is called on each click rather than captured here, because RecyclerView
                    // reuses holders for other rows.
                    cListener.onItemClick(view, getAdapterPosition());
                }
            };  longClickListener = (lListener == null) ? null :
                    new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return lListener.onItemLongClick(view, getAdapterPosition());
                } };

            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);
        }

        protected final View.OnClickListener     clickListener;
        protected final View.OnLongClickListener longClickListener;
    }

    public ItemAdapter(Context context, List<E> items,
                       OnItemClickListener cListener, OnItemLongClickListener lListener) {
        this.items = items;
        clickListener = cListener;
        longClickListener = lListener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getItemCount() {
        // Reads the live size of the list passed in, because items holds that same list object.
        return items.size();
    }

    /**
     * Returns null for a null list or when no attached child's holder reports the given adapter
     * position. Each child holder is cast to BaseViewHolder, so the list must be driven by an
     * ItemAdapter subclass.
     */
    public static BaseViewHolder findViewHolderForPosition(RecyclerView list, int position) {
        if (list == null) {
            return null;
        }

        BaseViewHolder holder = null;
        int nVisible = list.getChildCount();
        for (int i = 0;  ;  i += 1) {
            if (i == nVisible) {
                // Reset so that the last holder examined is not returned when nothing matched.
                holder = null;
                break;
            }

            View view = list.getChildAt(i);
            if (view == null) {
                continue;
            }
            holder = (BaseViewHolder)list.getChildViewHolder(view);
            if ((holder != null) && (holder.getAdapterPosition() == position)) {
                break;
            }
        }

        return holder;
    }

    public List<E> items;

    protected OnItemClickListener     clickListener;
    protected OnItemLongClickListener longClickListener;
    protected final LayoutInflater    inflater;
}
