/*
 * Clickable two-row item: the top row shows a label read from the same styleable as ASEntryField,
 * and the bottom row shows a value or a placeholder prompt. Clicks on the whole item go to a
 * handler given later through setActionHandler, so the click listener is set once in the
 * constructor while the handler can be swapped or left null.
 */
package org.galvovo.android.easybrowser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.util.HasValue;
import org.galvovo.android.easybrowser.util.StringUtil;

public class ActionItem extends LinearLayout implements HasValue {
    private TextView text = null;
    private OnClickListener actionHandler = null;

    public ActionItem(Context context) {
        this(context, null);
    }

    public ActionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater li = LayoutInflater.from(context);

        li.inflate(R.layout.action_item_two_rows, this, true);

        // Two styleables are read, each at index 0: the label comes from the ASEntryField set and
        // the starting value from the ActionItem set; both arrays are recycled below.
        TypedArray fieldAttrs = context.obtainStyledAttributes(attrs, R.styleable.org_galvovo_android_easybrowser_ui_ASEntryField, 0, 0);
        TypedArray itemAttrs = context.obtainStyledAttributes(attrs, R.styleable.org_galvovo_android_easybrowser_ui_ActionItem, 0, 0);

        String label = fieldAttrs.getString(0);
        if (label == null)
            label = "Mising Label";
        ((TextView) findViewById(R.id.action_item_title1)).setText(label);
        text = ((TextView) findViewById(R.id.action_item_title2));
        String value = itemAttrs.getString(0);
        if (value != null) {
            text.setText(value);
        } else {
            text.setText(context.getString(R.string.msg_click_to_set_value));
        }
        fieldAttrs.recycle();
        itemAttrs.recycle();
        setClickable(true);
        setFocusable(true);
        // The listener reads actionHandler at click time, so a handler set after construction
        // takes effect and clicks before that do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionHandler != null) {
                    actionHandler.onClick(v);
                }
            }
        });
    }

    public void setActionHandler(OnClickListener clickHandler) {
        this.actionHandler = clickHandler;
    }

    /**
     * Returns whatever the second row shows, which is the placeholder prompt when no value has
     * been set.
     */
    public String getValue() {
        return text.getText().toString();
    }

    public void setValue(String value) {
        // A value that StringUtil counts as empty puts the placeholder prompt back rather than
        // blanking the row.
        if (!StringUtil.isEmpty(value)) {
            text.setText(value);
        } else {
            text.setText(getContext().getString(R.string.msg_click_to_set_value));
        }
    }

}
