/*
 * Binds folder rows in a RecyclerView list, taking file counts, file lists and preview images from
 * the RecordingManager singleton. Each folder row shows the folder name, a file count capped at
 * "99+", an unread badge, and a preview of the folder's first file. bindViewHolder puts a
 * placeholder in the preview before the parent class binds the row. loadPreview then replaces that
 * placeholder only when the folder has files.
 */
package com.miladex.storage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.miladex.base.AccountPrefs;
import com.miladex.base.AppContext;
import com.miladex.base.ResourceUtils;
import com.miladex.login.LoginUtils;
import com.miladex.map.RecordingManager;
import com.miladex.util.ViewUtils;

import java.util.List;

import net.cybrook.trackviex.R;

/**
 * Folder adapter that takes counts and previews from RecordingManager. No unread count is shown:
 * only the signed-in, non-guest user's own folder gets the unread badge, with empty text.
 */
public class FolderAdapter extends FolderListAdapter {

    /**
     * Every holder is cast to ItemViewHolder, so a holder of any other type throws
     * ClassCastException here.
     */
    public @Override void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FileListAdapter.ItemViewHolder) holder, position);
    }

    public FolderAdapter(Context ctx, RecyclerView recyclerView, CloudFileListBaseFragment fileListBaseFragment) {
        super(ctx, recyclerView, fileListBaseFragment);
    }

    @Override
    public void bindViewHolder(FileListAdapter.ItemViewHolder holder, int position) {
        // The placeholder is set before binding because loadPreview runs only for a positive
        // count. Without it, a recycled row for an empty folder would keep the image of the folder
        // it showed before.
        if (holder instanceof FolderListAdapter.FolderViewHolder) {
            ((FolderListAdapter.FolderViewHolder)holder).previewView.setImageResource(R.drawable.loc_preview_placeholder);
            ((FolderListAdapter.FolderViewHolder)holder).previewView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        super.bindViewHolder(holder, position);
    }

    @Override
    protected void bindFolderViewHolder(FolderListAdapter.FolderViewHolder folderHolder, int position) {
        bindSelectableViewHolder(folderHolder, position);
        String folderName = getItemAt(position);
        folderHolder.nameView.setText(folderName);
        int count = getFileCount(folderName);
        // A count of 99 shows "99", while 100 or more shows "99+".
        if (count < 100) {
            folderHolder.countView.setText(Integer.toString(count));
        } else {
            folderHolder.countView.setText("99+");
        }
        if (AccountPrefs.isSignedIn()
                && !AccountPrefs.isGuestAccount()
                && folderName.equals(LoginUtils.getUserId(AppContext.getInstance().getAccount().userId))) {
            folderHolder.unreadView.setText("");
            ViewUtils.setVisible(folderHolder.unreadView, true);
        } else {
            ViewUtils.setVisible(folderHolder.unreadView, false);
        }
        // A zero count sends no image request and leaves the placeholder from bindViewHolder.
        if (count > 0) {
            loadPreview(folderName, folderHolder.previewView);
        }
    }

    @Override
    protected int getFileCount(String folderName) {
        return RecordingManager.getInstance().getCount(folderName);
    }

    @Override
    protected int getUnreadCount(String folderName) {
        return UnreadTracker.getInstance().getUnreadCount(folderName);
    }

    @Override
    protected void loadPreview(String folderName, ImageView imageView) {
        List<String> files = RecordingManager.getInstance().getFiles(folderName);
        // A null or empty file list leaves the placeholder in place.
        if (files != null && files.size() != 0) {
            // The first file in RecordingManager's list for the folder is the preview.
            String fileName = files.get(0);
            int width = ResourceUtils.getDimensionPx(R.dimen.folder_preview_width);
            int height = ResourceUtils.getDimensionPx(R.dimen.folder_preview_height);
            RecordingManager.getInstance().loadImage(fileName, imageView, width, height);
        }
    }

}
