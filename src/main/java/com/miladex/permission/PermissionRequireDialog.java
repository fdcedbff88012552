/*
 * Full-screen dialog fragment that shows a permission notice naming the app. Its Continue button
 * only closes it. Closing is passed on to the hosting activity when that activity implements
 * DialogInterface.OnDismissListener, so the host decides what comes next. Views are bound with
 * ButterKnife in onCreateView and filled in onViewCreated, which must run after binding.
 */
package com.miladex.permission;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.cybrook.trackviex.R;

public class PermissionRequireDialog extends DialogFragment {
    @BindView(R.id.text_permission_require) TextView _permissionRequire;
    @BindView(R.id.continue_btn) TextView _continueBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created, for the full-screen
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If getDialog() gives null, no layout is applied. Otherwise the window is stretched to fill
        // the screen in both directions.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_permission_dialog, container, false);
        // Binding here fills _permissionRequire and _continueBtn, which onViewCreated relies on;
        // the returned Unbinder is not kept.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The format string receives the app name as its argument.
        _permissionRequire.setText(getString(R.string.permission_require, getString(R.string.app_name)));
        // Continue only calls dismiss(). No permission is requested from this dialog.
        _continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for a Continue tap and for any other dismissal, including back or a tap outside
        // when allowed.
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Hosts that do not implement the listener are not told of the dismissal.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }
    }
}
