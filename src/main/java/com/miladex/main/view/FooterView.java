package com.miladex.main.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The empty last row of a recording list, so the last recording can scroll clear of the
 * selection bar.
 */
public class FooterView extends View {
    public FooterView(Context context) {
        super(context);
        int height = (int) (64 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));
    }
}
