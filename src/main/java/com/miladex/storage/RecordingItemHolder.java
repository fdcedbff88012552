/*
 * Binds one recording row: a half-size preview image, the duration, the date and a play or
 * download indicator. The indicator is chosen from the file's state in FileStateStore. Recording
 * data and image loading come from RecordingManager, and the share button is hidden in every bound
 * row.
 */
package com.miladex.storage;

import android.content.Context;
import android.view.View;

import com.miladex.base.FeatureFlags;
import com.miladex.base.ResourceUtils;
import com.miladex.map.RecordingManager;
import com.miladex.model.Recording;
import com.miladex.util.TimeFormatter;
import com.miladex.util.ViewUtils;

import net.cybrook.trackviex.R;

public class RecordingItemHolder extends RecordingViewHolder {

    public RecordingItemHolder(View itemView, ItemClickListener listener) {
        super(itemView, listener);
    }

    @Override
    public void bindRecording(Context context, final String filename) {
        // An unknown filename clears what the recycled holder showed before.
        Recording recording = RecordingManager.getInstance().getRecording(filename);
        if (recording == null) {
            preview.setImageDrawable(null);
            textR1.setText("");
            textR2.setText("");
            return;
        }
        int fileState = FileStateStore.getState(filename, 1);
        // Both sizes are halved. For example, a screen 1080 px wide gives a request 540 px wide.
        int imageWidth = (int) (FeatureFlags.getScreenWidth() * 0.5);
        int imageHeight = (int) (ResourceUtils.getDimensionPx(R.dimen.preview_image_height) * 0.5);
        RecordingManager.getInstance().loadImage(filename, preview, imageWidth, imageHeight);
        // Play is hidden first; updatePlayState may show it again for state 1.
        ViewUtils.setVisible(play, false);
        updateStatus(fileState);
        updatePlayState(fileState);
        textR1.setText(TimeFormatter.formatDuration(recording.getDuration().intValue()));
        textR2.setText(TimeFormatter.formatDate(recording.getDate()));
        ViewUtils.setVisible(share, false);
    }

    @Override
    protected void updatePlayState(int fileState) {
        // State 4 shows only the downloading indicator. State 1 shows the need-download icon. Any
        // other state hides play, and every state except 4 hides the downloading indicator.
        if (fileState == 4) {
            ViewUtils.setVisible(play, false);
            ViewUtils.setVisible(downloading, true);
        } else {
            switch (fileState) {
                case 1:
                    play.setImageResource(R.drawable.ic_need_download);
                    ViewUtils.setVisible(play, true);
                    break;
                default:
                    play.setImageResource(R.drawable.ic_play);
                    // The play icon is set even though it is hidden, so the view holds it if other
                    // code shows play.
                    ViewUtils.setVisible(play, false);
                    break;
            }
            ViewUtils.setVisible(downloading, false);
        }
    }
}
