package com.miladex.storage;

import android.view.View;

/**
 * Receives taps and long taps on list rows. The view is the one that was hit: the row itself, or
 * a child such as the preview or share button.
 */
public interface ItemClickListener {
    void onItemClick(int position, View v);

    boolean onItemLongClick(int position, View v);
}
