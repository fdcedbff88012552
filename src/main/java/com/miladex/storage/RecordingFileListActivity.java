/*
 * Opened through start, which puts the folder name and type in the intent extras. onCreate titles
 * the screen with the folder, registers a listener that writes each posted CountEvent into the
 * count label, and adds the list fragment on first creation. The listener stays registered from
 * onCreate until onDestroy.
 */
package com.miladex.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.miladex.base.VFragmentActivity;
import com.miladex.eventbus.EventBus;

import net.cybrook.trackviex.R;

/**
 * The recordings of one folder: RecordingFileListFragment for a video folder (type 0), or
 * LocationRecordingFragment for a location folder (type 1). The count its list posts is shown
 * under the folder name.
 */
public class RecordingFileListActivity extends VFragmentActivity {
    public static final String EXTRA_FOLDER = "com.miladex.EXTRA_FOLDER";
    public static final String EXTRA_FOLDER_TYPE = "com.miladex.EXTRA_FOLDER_TYPE";

    public static class CountEvent {
        public final int count;

        public CountEvent(int count) {
            this.count = count;
        }
    }

    private TextView countView;

    /**
     * countView is assigned in onCreate before this listener is registered, so any event delivered
     * to it finds the label already set.
     */
    private EventBus.EventSubscriber countListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(CountEvent event) {
            countView.setText(Integer.toString(event.count));
        }
    };

    public static void start(Context context, String folder, int folderType) {
        Intent intent = new Intent(context, RecordingFileListActivity.class);
        intent.putExtra(EXTRA_FOLDER, folder);
        intent.putExtra(EXTRA_FOLDER_TYPE, folderType);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recording_file_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folder = getIntent().getStringExtra(EXTRA_FOLDER);
        ((TextView) findViewById(R.id.text_title)).setText(folder);
        countView = findViewById(R.id.text_count);
        EventBus.register(countListener);
        // After a restore, the fragment manager re-adds the earlier fragment itself, so adding one
        // here too would stack a second list.
        if (savedInstanceState == null) {
            // Only type 1 picks the location list; any other value, including a missing extra
            // (which reads as 0), picks the video list.
            RecordingFileListFragment fragment =
                    getIntent().getIntExtra(EXTRA_FOLDER_TYPE, 0) == 1
                            ? new LocationRecordingFragment(folder, true)
                            : new RecordingFileListFragment(folder);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate; left registered, the bus would keep this activity
        // and keep writing to its label after destruction.
        EventBus.unregister(countListener);
        super.onDestroy();
    }
}
