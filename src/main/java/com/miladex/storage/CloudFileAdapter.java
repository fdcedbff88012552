/*
 * Binds rows of the shared file list so that each recording row shows a preview image. Each bind
 * first resets the preview to a placeholder stretched with FIT_XY, then applies the selectable
 * binding, then lets the holder load the recording whose name sits at that position.
 */
package com.miladex.storage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import net.cybrook.trackviex.R;

public class CloudFileAdapter extends FileListAdapter {
    public CloudFileAdapter(Context context, RecyclerView recyclerView, CloudFileListBaseFragment listFragment, String parentId) {
        super(context, recyclerView, listFragment, parentId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        // Every holder that reaches this line must be an ItemViewHolder for the cast to succeed;
        // bindViewHolder then leaves untouched any holder that is not a RecordingItemHolder.
        bindViewHolder((ItemViewHolder) holder, index);
    }

    @Override
    protected RecordingViewHolder createRecordingViewHolder(View v) {
        return new RecordingItemHolder(v, clickListener);
    }

    @Override
    public void bindViewHolder(ItemViewHolder holder, int index) {
        if (holder instanceof RecordingItemHolder) {
            ((RecordingItemHolder) holder).preview.setImageResource(R.drawable.loc_preview_placeholder);
            ((RecordingItemHolder) holder).preview.setScaleType(ImageView.ScaleType.FIT_XY);
            bindPreview(((RecordingItemHolder) holder), index);
        }
    }

    private void bindPreview(RecordingItemHolder holder, int position) {
        bindSelectableViewHolder(holder, position);
        String filename = getItemAt(position);
        holder.bindRecording(context, filename);
    }

}
