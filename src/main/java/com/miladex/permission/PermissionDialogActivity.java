/*
 * Shows a permission notice and, when Continue is tapped, hides the main layout and hands control
 * to PermissionFlow.checkAndRequest. PermissionFlow calls back into the package-private outcome
 * methods here. The system's answer arrives in onRequestPermissionsResult and goes back to
 * PermissionFlow.onRequestResult. Every outcome except the rationale finishes the activity.
 */
package com.miladex.permission;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.miladex.base.VFragmentActivity;
import com.miladex.util.Logger;

import net.cybrook.trackviex.R;

public class PermissionDialogActivity extends VFragmentActivity {

    @BindView(R.id.text_permission_require) TextView _permissionRequire;
    @BindView(R.id.layout_main) View _main;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_permission_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The format string receives the app name as its argument, so the message names the app.
        _permissionRequire.setText(getString(R.string.permission_remote_require, getString(R.string.app_name)));
    }

    @OnClick(R.id.continue_btn)
    void onClick() {
        _main.setVisibility(View.GONE);
        PermissionFlow.checkAndRequest(this);
    }

    void hasPermission() {
        Logger.log("PermissionDialogActivity hasPermission");
        finish();
    }

    void showRationaleForPermission(permissions.dispatcher.PermissionRequest request) {
        Logger.log("PermissionDialogActivity showRationaleForPermission");
        // No rationale is shown to the user; proceed at once issues the same system request with
        // code 7.
        request.proceed();
    }

    /**
     * Reached when the system will no longer show its prompt; the activity just closes.
     */
    void onPermissionNeverAskAgain() {
        Logger.log("PermissionDialogActivity onPermissionNeverAskAgain");
        finish();
    }

    void onPermissionDenied() {
        Logger.log("PermissionDialogActivity onPermissionDenied");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionFlow.onRequestResult(this, requestCode, grantResults);
    }
}
