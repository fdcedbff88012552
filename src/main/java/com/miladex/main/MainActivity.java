package com.miladex.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.base.ResourceUtils;
import com.miladex.base.VPagerActivity;
import com.miladex.eventbus.EventBus;
import com.miladex.events.ErrorEvent;
import com.miladex.geofencing.GeofenceManager;
import com.miladex.geofencing.PlaceListFragment;
import com.miladex.main.devices.Device;
import com.miladex.permission.PermissionDialogActivity;
import com.miladex.permission.PermissionRequireDialog;
import com.miladex.permission.PermissionUtils;
import com.miladex.storage.LocationHistoryFragment;
import com.miladex.storage.RecordingFolderFragment;
import com.miladex.storage.firestore.DeviceDocStore;
import com.miladex.storage.firestore.DocEventSender;

import net.cybrook.trackviex.R;

/**
 * The launcher: a pager with this device's recordings, location history and places. When
 * permissions are missing it first explains why (PermissionRequireDialog); closing that dialog
 * opens the permission request (PermissionDialogActivity).
 */
public class MainActivity extends VPagerActivity implements DialogInterface.OnDismissListener {
    static final String TAG_PERMISSION = "permission_require";
    static final int[] PAGE_TITLES = {R.string.page_recordings, R.string.page_location_history,
            R.string.page_places};

    Device device;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (_toolbarUser != null) {
            _toolbarUser.setText(AccountPrefs.getUsername());
        }
        // this phone: an Android device (type 1) under its unique id
        device = new Device(1, Build.MODEL, FeatureFlags.getUniqueId());
        EventBus.register(errorListener);
        // a signed-in user: the messages of the user's other devices, and the device documents
        if (AccountPrefs.isSignedIn()) {
            DocEventSender.getInstance().listen();
            DeviceDocStore.getInstance().startAutoRefresh();
        }
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new RecordingFolderFragment();
                    case 1:
                        return new LocationHistoryFragment();
                    default:
                        return PlaceListFragment.newInstance(device, true);
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        };
        setupViews();
        // a locked app shows the lock (cover and dialog) at every launch
        if (AccountPrefs.isAppLocked()) {
            showLockedDialog();
        }

        if (savedInstanceState == null && !hasPermissions()) {
            new PermissionRequireDialog().show(getSupportFragmentManager(), TAG_PERMISSION);
        }
    }

    /** Errors to show to the user, such as a geofence that could not be added or removed. */
    final EventBus.EventSubscriber errorListener = new EventBus.EventSubscriber() {
        public void onEventMainThread(ErrorEvent event) {
            ResourceUtils.showMessage(event.getMessage());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // this device's places and their geofences, which the places page shows; init does
        // nothing without location permission, so it runs again when the launcher comes back
        GeofenceManager.getInstance().init();
    }

    @Override
    protected void onDestroy() {
        EventBus.unregister(errorListener);
        super.onDestroy();
    }

    boolean hasPermissions() {
        return PermissionUtils.hasCameraAudioStorage() && PermissionUtils.hasLocationPermission();
    }

    /** PermissionRequireDialog was closed: ask for the permissions. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, PermissionDialogActivity.class));
    }
}
