/*
 * A dialog built entirely in code: a vertical panel holding a bold title, a message text, a frame
 * for a caller's view and a right-aligned bar with two buttons, all hidden until set. Each setter
 * fills one part and makes it visible. The message text and the HTML flag are kept in fields, so
 * setMessage and setHtml can come in either order and showMessage renders with both. A button runs
 * its listener and then dismisses the dialog, and the bar is shown only while at least one button
 * is visible.
 */
package com.miladex.ui.notify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cybrook.trackviex.R;

/**
 * The app's dialog: a title, a message (plain or HTML) or a body view, and up to two buttons.
 * A button runs its listener, if any, and closes the dialog. Back does not close it unless the
 * caller makes it cancelable.
 */
public class NotifyDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout bodyView;
    private final LinearLayout buttonBar;
    private final Button negativeButton;
    private final Button positiveButton;
    /**
     * This is the last message text, kept so that setHtml can render it again; null or empty hides
     * the message view.
     */
    private CharSequence message;
    /**
     * Once setHtml sets this, it stays true for the life of the dialog.
     */
    private boolean html = false;

    public NotifyDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCancelable(false);
        // getContext() returns the dialog's themed context, so the child views take the styles of
        // themeResId.
        Context ctx = getContext();
        int padding = dp(16);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is 8 dp rather than 16 because the button bar adds its own 8 dp above
        // the buttons.
        root.setPadding(padding, padding, padding, dp(8));

        titleView = new TextView(ctx);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(0, 0, 0, dp(8));
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        messageView = new TextView(ctx);
        messageView.setTextSize(15);
        messageView.setVisibility(View.GONE);
        root.addView(messageView);

        bodyView = new FrameLayout(ctx);
        bodyView.setVisibility(View.GONE);
        root.addView(bodyView);

        buttonBar = new LinearLayout(ctx);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.END);
        buttonBar.setPadding(0, dp(8), 0, 0);
        buttonBar.setVisibility(View.GONE);
        negativeButton = new Button(ctx);
        negativeButton.setVisibility(View.GONE);
        buttonBar.addView(negativeButton);
        positiveButton = new Button(ctx);
        positiveButton.setVisibility(View.GONE);
        buttonBar.addView(positiveButton);
        root.addView(buttonBar);

        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // A null or empty title hides the row, so setTitle("") removes a title set earlier.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setMessage(int messageId) {
        // getString drops any styling in the resource, unlike getText in setTitle.
        setMessage(getContext().getString(messageId));
    }

    public void setMessage(String text) {
        message = text;
        showMessage();
    }

    /** The message, now and later, is read as HTML (e.g. <br>, <b>). */
    public void setHtml() {
        html = true;
        showMessage();
    }

    private void showMessage() {
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
            return;
        }
        // Html.fromHtml turns the tags into spans; with html false, "a<br>b" shows the tag
        // literally.
        messageView.setText(html ? Html.fromHtml(message.toString()) : message);
        messageView.setVisibility(View.VISIBLE);
    }

    /** A view in place of the message. */
    public void setBody(View view) {
        // Only one body view is held at a time, and a new one replaces the old.
        bodyView.removeAllViews();
        bodyView.addView(view);
        bodyView.setVisibility(View.VISIBLE);
        // A later setMessage or setHtml shows the message again, alongside the body.
        messageView.setVisibility(View.GONE);
    }

    /** A view in place of the message, with the given padding in pixels around it. */
    public void setCustomView(View view, int padding) {
        // The padding goes on the frame, around whatever view setBody puts in it.
        bodyView.setPadding(padding, padding, padding, padding);
        setBody(view);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(positiveButton, getContext().getText(textId), listener, BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getText(textId), listener);
    }

    /** A null text takes the negative button away. */
    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(negativeButton, text, listener, BUTTON_NEGATIVE);
    }

    /** A single OK button that closes the dialog. */
    public void setDefaultButtons() {
        // With a null listener the button only dismisses the dialog.
        setPositiveButton(R.string.ok, null);
    }

    /** Shows the dialog unless the activity is going away. */
    public void show(Activity activity) {
        if (!activity.isFinishing()) {
            show();
        }
    }

    private void setButton(Button button, CharSequence text,
                           final DialogInterface.OnClickListener listener, final int which) {
        // A hidden button keeps its earlier click listener.
        if (text == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            // This replaces any click listener set by an earlier call for the same button.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // which is BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), so one listener
                        // can serve both buttons.
                        listener.onClick(NotifyDialog.this, which);
                    }
                    dismiss();
                }
            });
        }
        // Checked after every change, so hiding the last visible button also hides the bar and its
        // padding.
        boolean any = positiveButton.getVisibility() == View.VISIBLE
                || negativeButton.getVisibility() == View.VISIBLE;
        buttonBar.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    private int dp(int value) {
        // Rounded, so dp(8) at density 1.5 gives 12 px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
