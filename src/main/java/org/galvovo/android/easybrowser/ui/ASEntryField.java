/*
 * Composite form field: a vertical LinearLayout that inflates a label and an editable text box,
 * sets the label from the first styled attribute, and exposes the box's text through the HasValue
 * getter and setter.
 */
package org.galvovo.android.easybrowser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.galvovo.android.easybrowser.R;
import org.galvovo.android.easybrowser.util.HasValue;

public class ASEntryField extends LinearLayout implements HasValue {
	private EditText value;
	public ASEntryField(Context context) {
		this(context, null);
	}

	public ASEntryField(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.as_entry_field, this, true);

		// Index 0 of this styleable holds the label text; the array is recycled only after the
		// views have been looked up.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.org_galvovo_android_easybrowser_ui_ASEntryField, 0, 0);

		String label = attributes.getString(0);
		if (label == null) label = "Mising Label";
		((TextView)findViewById(R.id.as_label)).setText(label);
		// Kept in a field so getValue, setValue and getEditText need no repeated view lookup.
		value = ((EditText)findViewById(R.id.as_text));
		attributes.recycle();
	}

	public String getValue() {
		return value.getText().toString();
	}

	public void setValue(String text) {
		value.setText(text);
    }

	public EditText getEditText() {
	    return value;
	}

}
