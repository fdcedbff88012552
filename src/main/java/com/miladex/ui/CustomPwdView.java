/*
 * Draws PIN_LENGTH rounded boxes centred in the view, with a dot in each box whose index is below
 * the typed length. The typed digits live in a StringBuilder that onKeyDown grows or shrinks and
 * clear empties. A tap focuses the view and asks for the soft keyboard, which is set up as numeric
 * password input. Every change redraws the view and notifies the listener, if one is set.
 */
package com.miladex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * PIN entry: a row of boxes, one per digit, that fill with a dot as digits are typed (keys 0-9,
 * Del removes the last one). The listener is told each change, when the last box fills and when
 * the entry is cleared.
 */
public class CustomPwdView extends View {
    public static final int PIN_LENGTH = 4;

    /** Callbacks of the PIN entry; each does nothing unless overridden. */
    public static class PasswordListener {
        public void onPasswordChanged(String text) {
        }

        public void onPasswordComplete() {
        }

        public void onPasswordCleared() {
        }
    }

    /**
     * Never longer than PIN_LENGTH, because onKeyDown appends only while the text is shorter.
     */
    private final StringBuilder text = new StringBuilder();
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    /**
     * Pixels per dp; it scales the box size, gap, stroke, corner radius and dot radius.
     */
    private final float density;
    private PasswordListener listener;

    public CustomPwdView(Context context) {
        this(context, null);
    }

    public CustomPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * density);
        boxPaint.setColor(Color.GRAY);
        dotPaint.setColor(Color.BLACK);
        // Being focusable in touch mode lets a tap give the view focus, so key events reach
        // onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Without an input method service, the tap only takes focus.
                if (imm != null) {
                    imm.showSoftInput(CustomPwdView.this, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public void setPasswordListener(PasswordListener listener) {
        this.listener = listener;
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Calls onPasswordCleared, not onPasswordChanged, even when the text was already empty.
     */
    public void clear() {
        text.setLength(0);
        invalidate();
        if (listener != null) {
            listener.onPasswordCleared();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            if (text.length() < PIN_LENGTH) {
                // Digit key codes are consecutive, so the offset gives the digit; for example,
                // KEYCODE_7 minus KEYCODE_0 is 7, which is appended as '7'.
                text.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
                changed();
                // onPasswordChanged fires first, then onPasswordComplete when the fourth digit
                // lands; a fifth digit is dropped with no callback.
                if (text.length() == PIN_LENGTH && listener != null) {
                    listener.onPasswordComplete();
                }
            }
            // Digit keys are consumed even when the PIN is full, so they never reach the default
            // handling.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
                changed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onPasswordChanged(getText());
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting itself as a text editor lets the soft keyboard attach to this view.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A number class with the password variation asks for a digit keypad that hides input; no
        // extract UI keeps a full-screen editor from covering the boxes.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // typed text reaches onKeyDown as key events
        return new BaseInputConnection(this, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float size = 40 * density;
        float gap = 12 * density;
        // With density 2, boxes are 80 px and gaps 24 px, so the width is 4*80 + 3*24 = 392 px
        // plus padding and the height is 80 px plus padding; resolveSize then applies the parent's
        // limits.
        int width = (int) (PIN_LENGTH * size + (PIN_LENGTH - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = 40 * density;
        float gap = 12 * density;
        float total = PIN_LENGTH * size + (PIN_LENGTH - 1) * gap;
        // Centres the row in the view's real size, which can differ from the measured width and
        // height.
        float left = (getWidth() - total) / 2;
        float top = (getHeight() - size) / 2;
        for (int i = 0; i < PIN_LENGTH; i++) {
            box.set(left, top, left + size, top + size);
            canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint);
            if (i < text.length()) {
                canvas.drawCircle(box.centerX(), box.centerY(), 6 * density, dotPaint);
            }
            left += size + gap;
        }
    }
}
