package com.miladex.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cybrook.trackviex.R;

/**
 * The numbered steps that take the user through the battery optimization settings to whitelist
 * the app, one line per step.
 */
public class WhitelistStepView extends LinearLayout {

    public WhitelistStepView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        String[] steps = context.getResources().getStringArray(R.array.whitelist_steps);
        for (int i = 0; i < steps.length; i++) {
            TextView step = new TextView(context);
            step.setText((i + 1) + ". " + steps[i]);
            step.setPadding(0, padding / 4, 0, padding / 4);
            addView(step);
        }
    }
}
