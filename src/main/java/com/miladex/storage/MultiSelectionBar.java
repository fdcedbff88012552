/*
 * Builds a horizontal row in code: an exit button, a count label that takes the spare width, then
 * delete and upload buttons. Each button click posts an ActionEvent carrying that button's action
 * number on the EventBus. setCount rewrites the label.
 */
package com.miladex.storage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miladex.eventbus.EventBus;

import net.cybrook.trackviex.R;

/**
 * The bar shown in selection mode: the count of selected rows and three buttons that post an
 * ActionEvent (0 exit, 1 delete, 2 upload) for the list to act on.
 */
public class MultiSelectionBar extends LinearLayout {

    public static class ActionEvent {
        public int action;

        public ActionEvent(int action) {
            this.action = action;
        }
    }

    private TextView countView;

    public MultiSelectionBar(Context context) {
        this(context, null);
    }

    public MultiSelectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        addButton(R.id.selection_exit, R.string.selection_exit, 0);
        countView = new TextView(context);
        countView.setId(R.id.selection_count);
        // A width of 0 with weight 1 gives the label all the width the buttons leave, pushing
        // delete and upload to the right end.
        addView(countView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addButton(R.id.selection_delete, R.string.selection_delete, 1);
        addButton(R.id.selection_upload, R.string.selection_upload, 2);
        // Fills the label at once, so it shows a zero count before any selection is reported.
        setCount(0);
    }

    private void addButton(int id, int textRes, final int action) {
        TextView button = new TextView(getContext());
        button.setId(id);
        button.setText(textRes);
        // 12 dp turned into pixels by the screen density; for example, density 2 gives 24 px of
        // padding on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar does not act on the click itself; subscribers on the bus receive the
                // action number and decide.
                EventBus.post(new ActionEvent(action));
            }
        });
        addView(button);
    }

    public void setCount(int count) {
        countView.setText(getResources().getString(R.string.selection_count, count));
    }
}
