/*
 * Tests the storage-permission gate in front of a video preview. Before each test a list for
 * folder "cam" is built, and its RecordingFileListFragment gets a RecordingStorage subclass whose
 * download only records the name in downloads. previewPath is set to a.mp4. Each test then calls
 * StoragePermissions.previewWithPermissionCheck and checks whether a.mp4 was downloaded, whether a
 * permission request was made, or whether the denied dialog was shown.
 */
package com.miladex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.miladex.base.RecordingStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import net.cybrook.trackviex.R;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionsTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names passed to the fragment's download, in call order; an empty list means no preview
     * happened.
     */
    private final List<String> downloads = new ArrayList<>();
    private RecordingFileListActivity activity;
    private RecordingFileListFragment fragment;

    @Before
    public void openList() {
        Intent intent = new Intent(app, RecordingFileListActivity.class)
                .putExtra(RecordingFileListActivity.EXTRA_FOLDER, "cam");
        activity = Robolectric.buildActivity(RecordingFileListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the container holds a RecordingFileListFragment, since the intent gives
        // only a folder.
        fragment = (RecordingFileListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Replaces the storage helper after setup, so previews in these tests record a name
        // instead of downloading.
        fragment.storageHelper = new RecordingStorage() {
            @Override
            public void download(String name) {
                downloads.add(name);
            }
        };
        fragment.previewPath = "a.mp4";
    }

    @Test
    public void withPermissionPreviewDownloadsAtOnce() {
        // With both storage permissions granted, the gate downloads at once and requests nothing.
        shadowOf(app).grantPermissions(READ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StoragePermissions.previewWithPermissionCheck(fragment);
        assertEquals(Collections.singletonList("a.mp4"), downloads);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void rationaleRequestsAgainAndGrantResumesPreview() {
        // With a rationale flagged for READ the request is still issued, and a grant (0,
        // PERMISSION_GRANTED) resumes the preview.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        answerRequest(0);
        assertEquals(Collections.singletonList("a.mp4"), downloads);
    }

    @Test
    public void deniedShowsDeniedDialog() {
        // -1 is PERMISSION_DENIED: nothing is downloaded, and exactly one view in the shown dialog
        // carries the permission request title.
        answerRequest(-1);
        assertTrue(downloads.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found,
                app.getString(R.string.permission_request_title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** Asks through the gate, checks the request (code 1) and answers it for both permissions. */
    private void answerRequest(int result) {
        // No download may happen before the request is answered.
        StoragePermissions.previewWithPermissionCheck(fragment);
        assertTrue(downloads.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The support FragmentActivity packs the requesting fragment's index into the upper 16
        // bits, so only the low 16 bits hold the code the gate asked with, 1.
        assertEquals(1, request.requestCode & 0xffff);
        // Gives one result per requested permission, both the same, and answers through the
        // activity so the result is routed back to the fragment.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{result, result});
    }
}
