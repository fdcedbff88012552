/*
 * A centred vertical panel, built in code, that stands in for an empty list. The constructor adds
 * a spinner, an icon, a title, a message and a button once, and the panel starts hidden. Each call
 * to show picks which parts are visible, setup forwards to show unchanged, and hide takes the
 * whole panel out of layout. A resource id of 0, or loading, hides a part without clearing it, so
 * its last text or image stays in the view until it is set again.
 */
package com.miladex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shown in place of an empty list: an icon, a title, a message and an action button. A resource
 * id of 0 leaves that part out; loading shows a spinner instead.
 */
public class EmptyView extends LinearLayout {
    private final ProgressBar progress;
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final Button action;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // This is 16 dp converted to pixels and rounded; at density 2.0 it gives 32 px on every
        // side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        progress = new ProgressBar(context);
        addView(progress);
        icon = new ImageView(context);
        addView(icon);
        title = new TextView(context);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        addView(title);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(message);
        action = new Button(context);
        addView(action);
        // The panel stays out of layout until show is called.
        setVisibility(GONE);
    }

    public void show(boolean loading, int iconRes, int titleRes, int msgRes, int actionRes,
                     View.OnClickListener listener) {
        progress.setVisibility(loading ? VISIBLE : GONE);
        // While loading, the icon is neither loaded nor shown, whatever iconRes is.
        if (iconRes != 0 && !loading) {
            icon.setImageResource(iconRes);
        }
        icon.setVisibility(iconRes != 0 && !loading ? VISIBLE : GONE);
        // Loading passes 0 for all three texts, so they hide and only the spinner remains.
        setText(title, loading ? 0 : titleRes);
        setText(message, loading ? 0 : msgRes);
        setText(action, loading ? 0 : actionRes);
        // The listener is attached even while the button is hidden, and a null listener clears the
        // one set before.
        action.setOnClickListener(listener);
        setVisibility(VISIBLE);
    }

    public void setup(boolean loading, int iconRes, int titleRes, int msgRes, int actionRes,
                      View.OnClickListener listener) {
        show(loading, iconRes, titleRes, msgRes, actionRes, listener);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * The text is set, and the view shown, only for a non-zero id; a 0 hides the view but leaves
     * its old text in place.
     */
    private static void setText(TextView view, int resId) {
        if (resId != 0) {
            view.setText(resId);
        }
        view.setVisibility(resId != 0 ? VISIBLE : GONE);
    }
}
