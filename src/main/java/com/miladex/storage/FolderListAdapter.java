/*
 * Lists folders instead of recordings, reusing the base adapter's item list, footer row and
 * selection handling. Type 1 rows inflate a folder card. Every other type falls back to the base,
 * so the footer is still built. Binding fills in the folder name, a capped file count, an unread
 * badge and a preview thumbnail of the folder's first file. File counts and file lists come from
 * the shared storage cache, and unread counts come from UnreadTracker.
 */
package com.miladex.storage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miladex.util.ViewUtils;

import java.util.List;

import net.cybrook.trackviex.R;

public class FolderListAdapter extends FileListAdapter{

    public FolderListAdapter(Context context, RecyclerView recyclerView,
                             CloudFileListBaseFragment fragment) {
        super(context, recyclerView, fragment, null);
    }

    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                View v = LayoutInflater.from(context)
                        .inflate(R.layout.list_device_folder, parent, false);
                viewHolder = new FolderViewHolder(v, clickListener);
                break;
            // Type 2, the footer, is built by the base class.
            default:
                viewHolder = super.createItemViewHolder(parent, viewType);
                break;
        }
        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder) holder, position);
    }

    /**
     * Only folder rows are bound; the footer holder gets no data.
     */
    @Override
    public void bindViewHolder(ItemViewHolder holder, int position) {
        if (holder instanceof FolderViewHolder)
            bindFolderViewHolder((FolderViewHolder) holder, position);
    }

    protected void bindFolderViewHolder(FolderViewHolder holder, int position) {
        bindSelectableViewHolder(holder, position);
        String item = getItemAt(position);
        holder.nameView.setText(item);

        int count = getFileCount(item);
        // Counts of 100 or more are capped in the text. For example, 42 shows "42" and 150 shows
        // "99+".
        if (count < 100) {
            holder.countView.setText(Integer.toString(count));
        } else {
            holder.countView.setText("99+");
        }

        int unreadCount = getUnreadCount(item);
        // The badge is visible for any positive count but shows a number only below 10. For
        // example, 3 shows "3", while 12 shows an empty badge.
        if (unreadCount > 0) {
            String unreadCountText = unreadCount < 10 ? Integer.toString(unreadCount) : "";
            holder.unreadView.setText(unreadCountText);
            ViewUtils.setVisible(holder.unreadView, true);
        } else {
            ViewUtils.setVisible(holder.unreadView, false);
        }

        // A preview is requested only when the folder has files.
        if (count > 0) {
            loadPreview(item, holder.previewView);
        }
    }

    protected int getFileCount(String item) {
        return cache.getFileCount(item);
    }

    protected int getUnreadCount(String item) {
        return UnreadTracker.getInstance().getUnreadCount(item);
    }

    protected void loadPreview(String item, ImageView view) {
        // The thumbnail comes from the first entry of the folder's file list. A null or empty list
        // leaves the view unchanged.
        List<String> itemList = cache.getFiles(item);
        if (itemList != null && itemList.size() != 0) {
            String firstFile = itemList.get(0);
            cache.loadThumbnail(firstFile, view);
        }
    }

    @Override
    public String getItemAt(int position) {
        // Same bounds as the base: the footer and out-of-range positions return null.
        return position < 0 || position >= getItemCount() - 1 ?
                null : items.get(position);
    }

    /**
     * Adds the name, count, unread badge and preview views, looked up by id in the folder card
     * layout, to the selection views of its parent holder.
     */
    public static class FolderViewHolder extends SelectableViewHolder {
        public final ImageView previewView;
        public final TextView nameView;
        public final TextView countView;
        public final TextView unreadView;

        public FolderViewHolder(View itemView,
                                ItemClickListener clickListener) {
            super(itemView, clickListener);
            nameView = itemView.findViewById(R.id.name);
            countView = itemView.findViewById(R.id.count);
            previewView = itemView.findViewById(R.id.preview);
            unreadView = itemView.findViewById(R.id.unread);
        }
    }
}
