/*
 * Builds one input row per visible schema field and moves values between those widgets and a
 * record's ContentValues. setFormInfo must run before bind. bind and updateFields fill the
 * widgets, passing each value through FormatManager and keeping the unformatted value in a view
 * tag. updateObject copies values back, using the tag for formatted fields and 1 or 0 for
 * checkboxes. Lookup fields get a button that asks the hosting context to start a lookup, and the
 * result returns through updateFieldValue. An optional Validation runs when a widget loses focus
 * and before values are copied back.
 */
package com.telvonia.db.forms;

import android.content.ContentValues;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvonia.common.R;
import com.telvonia.db.dao.DAOSchema;
import com.telvonia.db.dao.IDAORecord;
import com.telvonia.formatters.FormatManager;
import com.telvonia.ui.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DAOForm extends LinearLayout {
	private String tableName;

	private IDAORecord daoRecord;
	
	/**
	 * Maps field name to input widget; checkboxes are stored as CompoundButton, which is a
	 * TextView. The keys decide which columns are read and written.
	 */
	private Map<String, TextView> fields = new HashMap<String, TextView>();
	
	private Validation validation;
	
	private LayoutInflater mInflater;
	
	public DAOForm(Context context) {
		super(context);
	}

	public DAOForm(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Rows are appended in schema order. Fields that are not visible get no widget, so later reads
	 * and writes leave them alone.
	 */
	public void setFormInfo(DAOSchema.TableInfo tableInfo) {
		mInflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );		
		setOrientation(LinearLayout.VERTICAL);
		
		tableName = tableInfo.tableName;
		List<DAOSchema.FieldInfo> all = DAOSchema.getOrderedFields(tableInfo);
		for(final DAOSchema.FieldInfo i : all) {
			if(i.visible) {
				String label;
				// Falls back to the raw field name when no label resource is set.
				if(i.labelId != 0) {
					label = getResources().getString(i.labelId);
				} else {
					label = i.fieldName;
				}
				
				View mainView;
				TextView labelView;
				TextView textView;				
				
				// If the checkbox layout has no separate label view, the checkbox's own text
				// carries the label.
				if(i.fieldType == boolean.class || i.fieldType == Boolean.class) {
					mainView = mInflater.inflate(R.layout.content_form_checkbox, null, false);
					labelView = (TextView)mainView.findViewById(R.id.label);
					textView = (CompoundButton)mainView.findViewById(R.id.checkbox);
					
					if(labelView != null) {
						labelView.setText(label);
					} else {
						textView.setText(label);					
					}					
				} else {
					if(i.lookupClass != null) {
						mainView = mInflater.inflate(R.layout.content_form_lookup, null, false);
						labelView = (TextView)mainView.findViewById(R.id.label);
						textView = (TextView)mainView.findViewById(R.id.text);
						Button lookup = (Button)mainView.findViewById(R.id.lookup);
						
						if(labelView != null) {
							labelView.setText(label);
						} else {
							// Without a label view the label is shown as a hint inside the text
							// field.
							textView.setHint(label);
						}
						
						addLookup(textView, lookup, i);
					} else {
						mainView = mInflater.inflate(R.layout.content_form_edittext, null, false);
						labelView = (TextView)mainView.findViewById(R.id.label);
						textView = (TextView)mainView.findViewById(R.id.text);
						
						if(labelView != null) {
							labelView.setText(label);
						} else {
							textView.setHint(label);
						}
						
					}
				}

				if(textView instanceof EditText) {
					ViewUtil.addClearButtonToEditText(getContext(), (EditText) textView);
				}
				
				fields.put(i.fieldName, textView);
				
				// -1 keeps the input type defined in the layout.
				if(i.inputType != -1) {
					textView.setInputType(i.inputType);
				}
				
				// register the formatter
				FormatManager.registerFormatter(tableName, i);
				
				addView(mainView);
			}
		}
	}
	
	/**
	 * Passes the current value as the lookup default: the unformatted tag for formatted fields,
	 * otherwise the shown text. The context must implement HasPerformLookup, as ContentActivity
	 * does.
	 */
	private void addLookup(final TextView text, final Button lookup, final DAOSchema.FieldInfo i) {
		lookup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(FormatManager.hasFormatter(tableName, i.fieldName)) {
					((HasPerformLookup)getContext()).performLookup(i, (String)text.getTag(R.id.daoform_unformatted_value));				
				} else {
					((HasPerformLookup)getContext()).performLookup(i, text.getText().toString());
				}
			}
		});
	}


	public void bind(Object daoRecord) {
		this.daoRecord = (IDAORecord)daoRecord;
		updateFields();
	}
	
	public void bind(Object daoRecord, Validation v) {
		this.daoRecord = (IDAORecord)daoRecord;
		// Stored before updateFields, so focus listeners are attached in the same pass.
		this.validation = v;
		updateFields();
	}
	
	/**
	 * Requires a bound record. A checkbox is checked only for a stored true; null or a missing
	 * column gives unchecked.
	 */
	public void updateFields() {
		ContentValues values = daoRecord.getContentValues();
		for(Map.Entry<String, TextView> me : fields.entrySet()) {
			if(me.getValue() instanceof CompoundButton) {
				Boolean checked = values.getAsBoolean(me.getKey());
				if(checked != null && checked == true) {
					((CompoundButton)me.getValue()).setChecked(true);
				} else {
					((CompoundButton)me.getValue()).setChecked(false);
				}
			} else {
				String field = me.getKey();
				TextView view = me.getValue();
				String value = values.getAsString(me.getKey());
				Log.i("AEAXXX", "updateFields(): " + me.getKey() + "; " + value);
				updateFieldValue(field, view, value);
			}
			
			// A widget that already has a focus listener is skipped, so repeated calls do not
			// stack listeners. Losing focus validates the whole form.
			if(validation != null && me.getValue().getOnFocusChangeListener() == null) {
				me.getValue().setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if(hasFocus == false) {
							validation.validate(DAOForm.this);
						}
					}
				});
			}
		}
	}
	
	public void updateObject() {
		if(validation != null) {
			if(!validation.validate(this)) {
				// FIXME: message to the users??
			}
		}

		// Values are put into the ContentValues the record returns; checkbox state goes in as 1 or
		// 0.
		ContentValues values = daoRecord.getContentValues();
		for(Map.Entry<String, TextView> me : fields.entrySet()) {
			if(me.getValue() instanceof CompoundButton) {
				values.put(me.getKey(), ((CompoundButton)me.getValue()).isChecked() ? 1:0);
			} else {
				String valueToSerialize = me.getValue().getText().toString();
				if(FormatManager.hasFormatter(tableName, me.getKey())) {
					// The tag is set by format each time a value is shown, so it holds the value
					// before formatting.
					valueToSerialize = (String)me.getValue().getTag(R.id.daoform_unformatted_value);
				}
				
				values.put(me.getKey(), valueToSerialize);
				
				Log.i("AEAXXX", "SETTING FIELD: " + me.getKey() + "; " + me.getValue().getText() + "; " + valueToSerialize);
			}
		}
	}
	
	
	/**
	 * Used for lookup results. It logs a warning and changes nothing when the form has no fields
	 * yet or lacks this field.
	 */
	public void updateFieldValue(String field, String value) {
		if(fields.size() == 0) {
			Log.w("AEALIB", "DAOForm: Fields Not Initialized");
		} else {
			if(!fields.containsKey(field)) {
				Log.w("AEALIB", "DAOForm: Missing Field: " + field);				
			} else {
				TextView view = fields.get(field);
				// The raw text is set first; the private overload then replaces it when a
				// formatter applies.
				view.setText(value);
				
				updateFieldValue(field, view, value);

				Log.i("AEAXXX", "updateFieldValue(): " + field + "; " + value + "; " + view.getText());
			}
		}
	}
	
	private void updateFieldValue(String field, TextView view, String value) {
		// format the value, falling back to the plain text
		boolean didFormat = format(field, view, value);
		if(didFormat == false) {
			view.setText(value);
		}
		
		Log.i("AEAXXX", "updateFieldValues(): " + field + "; IN: " + value + "; OUT: " + view.getText());		
	}
	
	public TextView getField(String name) {
		return fields.get(name);
	}
	
	/**
	 * The unformatted value is tagged before formatting so that updateObject and lookups can read
	 * it. A false result from FormatManager makes the caller show the raw value.
	 */
	private boolean format(String field, TextView view, String value) {
		if(FormatManager.hasFormatter(tableName, field)) {
			view.setTag(R.id.daoform_unformatted_value, value);
		}
		
		return FormatManager.format(tableName, field, view, value);
	}
	
	/**
	 * Returns whether the form is valid; called on focus loss and in updateObject.
	 */
	public interface Validation {
		public boolean validate(DAOForm form);
	}
}
