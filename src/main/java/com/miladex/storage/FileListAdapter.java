/*
 * Backs a RecyclerView that lists string items, recording names from the storage cache, followed
 * by one extra footer row that is not kept in the item list. Holders are created by view type: 1
 * is a recording card and 2 is the footer. Recording rows are bound by asking the owning fragment
 * for edit mode and selection state. Clicks go to one shared ItemClickListener that each holder
 * captures when it is created. Every mutator edits or replaces the item list and then sends the
 * matching RecyclerView notification, so on-screen rows stay in step with the data.
 */
package com.miladex.storage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miladex.base.RecordingStorage;
import com.miladex.main.view.FooterView;
import com.miladex.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import net.cybrook.trackviex.R;

public class FileListAdapter extends RecyclerView.Adapter{

    protected final Context context;
    protected final RecyclerView recyclerView;
    protected final CloudFileListBaseFragment fragment;
    protected final String parentId;
    /**
     * Items in display order. The footer row is not stored here; getItemCount adds it.
     */
    protected List<String> items = new ArrayList<String>();
    /**
     * Shared storage instance. Subclasses read file counts, file lists and thumbnails through it.
     */
    protected RecordingStorage cache = RecordingStorage.getInstance();
    /**
     * Each holder copies this when it is created, so changing it later does not reach holders that
     * already exist.
     */
    protected ItemClickListener clickListener;

    public FileListAdapter(Context context, RecyclerView recyclerView,
                           CloudFileListBaseFragment fragment, String parentId) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.fragment = fragment;
        this.parentId = parentId;
    }

    /**
     * Maps the type from getItemViewType to a holder. Type 1 inflates a recording card, and type 2
     * builds a FooterView whose holder has no click listener.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = createRecordingViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_card_recording, parent, false));
                break;
            case 2:
                FooterView footerView = new FooterView(context);
                viewHolder = new FooterViewHolder(footerView, null);
                break;
        }
        return viewHolder;
    }

    /**
     * Subclasses can override this to supply another recording holder. It passes the listener held
     * at the time of creation.
     */
    protected RecordingViewHolder createRecordingViewHolder(View itemView) {
        return new RecordingViewHolder(itemView, clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder built by createItemViewHolder extends
        // ItemViewHolder.
        bindViewHolder((ItemViewHolder) holder, position);
    }

    /**
     * Only recording rows get data. The footer holder is left as it was created.
     */
    public void bindViewHolder(ItemViewHolder holder, int position) {
        if (holder instanceof RecordingViewHolder)
            bindRecordingViewHolder((RecordingViewHolder) holder, position);
    }

    /**
     * Selection state is applied before the item's content.
     */
    private void bindRecordingViewHolder(RecordingViewHolder holder, int position) {
        bindSelectableViewHolder(holder, position);
        holder.bind(context, getItemAt(position));
    }

    /**
     * The mask is shown only in edit mode. A selected position gets a green check and a light
     * overlay; an unselected one gets a white check and its background cleared with resource 0.
     * Outside edit mode the check and mask keep their old images but stay hidden.
     */
    protected void bindSelectableViewHolder(SelectableViewHolder holder, int position) {
        boolean editMode = fragment.isEditMode();
        ViewUtils.setVisible(holder.mask, editMode);
        if (editMode) {
            if (fragment.isSelected(position)) {
                holder.checkBox.setImageResource(R.drawable.ic_check_green);
                holder.mask.setBackgroundResource(R.color.window_overlay_light);
            } else {
                holder.checkBox.setImageResource(R.drawable.ic_check_white);
                holder.mask.setBackgroundResource(0);
            }
        }
    }

    /**
     * Returns null for the footer and for out-of-range positions. With three items, getItemCount
     * is 4, so positions 0 to 2 return items while 3 (the footer) and -1 return null.
     */
    public String getItemAt(int position) {
        return position < 0 || position >= getItemCount() - 1 ?
                null : items.get(position);
    }

    @Override
    public int getItemCount() {
        // the last position is the footer
        return items.size() + 1;
    }

    /**
     * Counts recordings only, without the footer row.
     */
    public int getRecordingCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer. With two items, position 2 is type 2, and
        // positions 0 and 1 are type 1.
        if (position == getItemCount() - 1) {
            return 2;
        }
        return 1;
    }

    public void addItem(String item) {
        // New items go to the top, so every existing position shifts down by one.
        items.add(0, item);
        notifyItemInserted(0);
    }

    public void removeItem(String item) {
        // An absent item gives -1, which removeItemAt ignores. With duplicates, only the first
        // match is removed.
        int index = items.indexOf(item);
        removeItemAt(index);
    }

    /**
     * Replaces the contents with a copy of list, so later changes to the caller's list do not
     * reach the adapter. A null list leaves it empty. A full refresh is sent because the old and
     * new sizes may differ.
     */
    public void setItems(List<String> list) {
        items.clear();
        if (list != null) {
            items = new ArrayList<>(list);
        }
        notifyDataSetChanged();
    }

    public void removeItemAt(int position) {
        // The check uses items.size() rather than getItemCount, so the footer position can never
        // be removed.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Registers itself for click and long click on the whole row view. It forwards both to the
     * listener, together with the holder's current adapter position.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnLongClickListener {
        public ItemClickListener listener;

        public ItemViewHolder(View itemView,
                              ItemClickListener clickListener) {
            super(itemView);
            this.listener = clickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are dropped.
            if (listener != null)
                listener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            // The long click counts as handled only when a listener exists and it returns true.
            return listener != null && listener
                    .onItemLongClick(getAdapterPosition(), v);
        }
    }

    /**
     * Looks up the selection mask and check image by id in the row layout.
     * bindSelectableViewHolder uses both.
     */
    public static class SelectableViewHolder extends ItemViewHolder {
        public final FrameLayout mask;
        public final ImageView checkBox;

        public SelectableViewHolder(View itemView,
                                    ItemClickListener clickListener) {
            super(itemView, clickListener);
            mask = itemView.findViewById(R.id.mask);
            checkBox = itemView.findViewById(R.id.checked);
        }
    }

    public static class FooterViewHolder extends ItemViewHolder {
        public FooterViewHolder(View itemView, ItemClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Takes effect only for holders created after this call.
     */
    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }
}
