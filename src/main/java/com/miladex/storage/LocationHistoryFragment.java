/*
 * Shows the list of location-recording folders, with RecordingManager as the data source and
 * FolderAdapter for the rows. Between onCreate and onDestroy it listens for RecordingsChangedEvent
 * and redraws the list on the main thread. On resume it starts a pull-to-refresh one second later,
 * at most once per five minutes. The empty state's button posts LocationHistoryRequestedEvent, and
 * on China builds 0 is passed instead of the try-now label.
 */
package com.miladex.storage;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.miladex.base.FeatureFlags;
import com.miladex.eventbus.EventBus;
import com.miladex.event.LocationHistoryRequestedEvent;
import com.miladex.event.RecordingsChangedEvent;
import com.miladex.map.RecordingManager;

import java.util.Calendar;
import java.util.Date;

import net.cybrook.trackviex.R;

public class LocationHistoryFragment extends CloudFolderListBaseFragment {

    private Date lastRefreshTime;
    private Handler refreshHandler = new Handler();

    private EventBus.EventSubscriber recordingChangeListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(RecordingsChangedEvent event) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.register(recordingChangeListener);
    }

    @Override
    public void onDestroy() {
        EventBus.unregister(recordingChangeListener);
        // Dropping the pending callbacks keeps a delayed autoRefresh from running after the
        // fragment is destroyed.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Date now = Calendar.getInstance().getTime();
        // 5*60*1000 is 300000 ms. The first resume always refreshes. A resume four minutes after
        // the last refresh does not, while one at five minutes does.
        if (lastRefreshTime == null || now.getTime() - lastRefreshTime.getTime() >= 5*60*1000) {
            // The time is recorded when the refresh is scheduled, not when it runs.
            lastRefreshTime = Calendar.getInstance().getTime();
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _ptrFrameLayout.autoRefresh();
                }
            }, 1000);
        }
    }

    @Override
    int getFolderType() {
        return 1;
    }

    @Override
    String getNewEventPrefix() {
        return "new_loc_recording::";
    }

    @Override
    String getDeleteEventPrefix() {
        return "delete_loc_recording::";
    }

    @Override
    void createAdapter() {
        adapter = new FolderAdapter(getActivity(), _recyclerView, this);
    }

    @Override
    void initLocationSource() {
        dataSource = RecordingManager.getInstance();
    }

    @Override
    void showEmptyState() {
        _emptyVw.setup(false, R.drawable.ic_recording_empty, R.string.empty_view_no_location_history_title, R.string.empty_view_no_record_route_message, FeatureFlags.isChinaBuild() ? 0 : R.string.try_now, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.post(new LocationHistoryRequestedEvent());
            }
        });
    }
}
