package com.miladex.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cybrook.trackviex.R;

/**
 * The ways to keep the system's battery optimizations from stopping the app, as numbered text,
 * one line per method.
 */
public class OptimizationMethodsView extends LinearLayout {

    public OptimizationMethodsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        String[] methods = context.getResources().getStringArray(R.array.optimization_methods);
        for (int i = 0; i < methods.length; i++) {
            TextView method = new TextView(context);
            method.setText((i + 1) + ". " + methods[i]);
            method.setPadding(0, padding / 4, 0, padding / 4);
            addView(method);
        }
    }
}
