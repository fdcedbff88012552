/*
 * Base fragment that inflates the layout given by layoutResId, binds ButterKnife views to that
 * layout, and then calls the onContentReady hook from onViewCreated. Subclasses must set
 * layoutResId before onCreateView runs, and they can use the bound views inside the hook.
 */
package com.miladex.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public class BaseFragment extends Fragment {
    protected int layoutResId;

    protected long lastTimestamp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain-instance off, the fragment is destroyed and recreated along with its
        // activity on configuration changes.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onContentReady();
    }

    protected void onContentReady() {

    }
}
