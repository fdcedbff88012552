package com.miladex.base;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import butterknife.BindView;

import net.cybrook.trackviex.R;

/**
 * The layout must contain R.id.pager, because that binding is required.
 */
public abstract class VPagerActivity extends VFragmentActivity {
    @BindView(R.id.pager)
    protected ViewPager _pager;
    protected android.support.v4.app.FragmentPagerAdapter adapter;

    @Override
    protected void setupViews() {
        super.setupViews();
        _pager.setAdapter(adapter);
    }

    public BaseFragment getCurrentFragment() {
        if (adapter != null && _pager != null) {
            return getFragment(_pager.getCurrentItem());
        }
        return null;
    }

    /**
     * Returns null until both adapter and pager exist. The cast assumes every page is a
     * BaseFragment.
     */
    public BaseFragment getFragment(int index) {
        if (adapter != null && _pager != null) {
            return (BaseFragment) adapter.instantiateItem(_pager, index);
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            // state-saving failures are ignored
        }
    }
}
