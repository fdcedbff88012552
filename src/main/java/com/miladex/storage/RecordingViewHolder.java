package com.miladex.storage;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miladex.base.RecordingStorage;
import com.miladex.model.Recording;
import com.miladex.util.TimeFormatter;
import com.miladex.util.ViewUtils;

import net.cybrook.trackviex.R;

/**
 * A video recording row of list_card_recording. Taps on the preview and the share button reach the
 * listener with that view, so the list can tell them apart by id.
 */
public class RecordingViewHolder extends FileListAdapter.SelectableViewHolder {
    public ImageView preview;
    public ImageView play;
    public View downloading;
    public TextView textR1;
    public TextView textR2;
    public View share;

    public RecordingViewHolder(View itemView, ItemClickListener listener) {
        super(itemView, listener);
        preview = itemView.findViewById(R.id.preview);
        play = itemView.findViewById(R.id.play);
        downloading = itemView.findViewById(R.id.downloading);
        textR1 = itemView.findViewById(R.id.text_r1);
        textR2 = itemView.findViewById(R.id.text_r2);
        share = itemView.findViewById(R.id.share);
        preview.setOnClickListener(this);
        preview.setOnLongClickListener(this);
        share.setOnClickListener(this);
    }

    public void bind(Context context, String file) {
        bindRecording(context, file);
    }

    /**
     * Shows the name, the date and duration when the recording is known, the thumbnail kept beside
     * it (else the placeholder) and its file state in scope 0.
     */
    public void bindRecording(Context context, String file) {
        RecordingStorage storage = RecordingStorage.getInstance();
        textR1.setText(file);
        Recording recording = storage.getRecording(file);
        if (recording != null && recording.getDate() != null) {
            CharSequence date = TimeFormatter.formatDate(recording.getDate());
            textR2.setText(recording.getDuration() == null ? date
                    : date + "  " + TimeFormatter.formatDuration(recording.getDuration().intValue()));
        } else {
            textR2.setText("");
        }
        preview.setImageResource(R.drawable.loc_preview_placeholder);
        storage.loadThumbnail(file, preview);
        int fileState = FileStateStore.getState(file, 0);
        updateStatus(fileState);
        updatePlayState(fileState);
        ViewUtils.setVisible(share, true);
    }

    /**
     * A recording that is only in the cloud (state 1) shows a dimmed preview.
     */
    void updateStatus(int fileState) {
        preview.setAlpha(fileState == 1 ? 0.5f : 1f);
    }

    /**
     * State 4 (downloading) shows the progress view, state 1 the download icon, others the play
     * icon.
     */
    protected void updatePlayState(int fileState) {
        ViewUtils.setVisible(downloading, fileState == 4);
        ViewUtils.setVisible(play, fileState != 4);
        play.setImageResource(fileState == 1 ? R.drawable.ic_need_download : R.drawable.ic_play);
    }
}
