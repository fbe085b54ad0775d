/*
 * Edits one object of the host activity's type in a DAOForm. The object is loaded by the "itemid"
 * argument, or a new one is created. Save and cancel both pop the back stack. The write itself
 * happens in onDetach, which stores the object unless cancelForm cleared saveData. The host must
 * be an AppCompatContentActivity, because the content manager and type come from casting
 * getActivity.
 */
package com.telvonia.compat.db.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telvonia.common.R;
import com.telvonia.db.content.ContentManager;
import com.telvonia.db.forms.DAOForm;
import com.telvonia.db.forms.HasUpdateField;
import com.telvonia.ui.Field;

/**
 * This item is designed to be hosted inside a ContentActivity.
 * Extend this fragment if it needs customization.
 *
 * This fragment is always used for editing and saving
 */
public class AppCompatContentItemFragment extends Fragment implements HasUpdateField {
	
	/**
	 * Kept across view recreation, so an edit in progress survives a back stack round trip. Only a
	 * null value triggers a load or create.
	 */
	private Object data = null;
	 
	private Field<Button> saveButton = new Field<Button>(R.id.btnSave); 
	private Field<Button> cancelButton = new Field<Button>(R.id.btnCancel);
	private Field<DAOForm> form = new Field<DAOForm>(R.id.form);
	
	protected ContentManager getContentManager() {
		return ((AppCompatContentActivity)getActivity()).getContentManager();
	}
	
	protected Class getType() {
		return ((AppCompatContentActivity)getActivity()).getType();
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.content_item_fragment,null);
		
		saveButton.setParent(getActivity(),view);
		cancelButton.setParent(getActivity(),view);
		form.setParent(getActivity(),view);
		
		form.getView().setFormInfo(getContentManager().getSchema().getTableInfo(getType()));
		
		saveButton.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveForm();
			}
			
		});
		
		cancelButton.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelForm();
			}
			
		});

		Bundle args = getArguments();
		// -1 is the default for a missing key, so an absent argument and an explicit -1 both mean
		// a new object.
		if (data == null) {
			if (args == null || args.getLong("itemid",-1) == -1) {
				data = getContentManager().create(getType());
			}
			else {
				data = getContentManager().query(getActivity(),getType(),args.getLong("itemid"));
			}
		}

		if (getActivity() instanceof DAOForm.Validation) {
			form.getView().bind(data,(DAOForm.Validation)getActivity());
		}
		else {
			form.getView().bind(data);
		}
		// Reset on every view creation, so a cancel from an earlier view does not stop later
		// saves.
		saveData = true;
		return view;
	}

	/**
	 * Update a field
	 * Used by activity lookup manager...
	 * @param field - field name
	 * @param value - field value
	 */
	@Override
	public void updateField(String field, String value) {
		form.getView().updateFieldValue(field, value);
		if (getActivity() instanceof DAOForm.Validation) {
			((DAOForm.Validation)getActivity()).validate(form.getView());
		}
	}

	/**
	 * Decides in onDetach whether the object is written. It is true by default, so leaving through
	 * Back also saves.
	 */
	boolean saveData = true;
	protected void cancelForm() {
        saveData = false;
		finish();
	}
	
	protected void saveForm() {
        saveData = true;
		finish();
	}

    private void finish() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

	@Override
	public void onDetach() {
		if (saveData) {
			// Copies the widget values into the object before it is written through the content
			// manager.
			form.getView().updateObject();
			getContentManager().update(getActivity(), data);
			Toast.makeText(getActivity(), R.string.msg_saved,Toast.LENGTH_LONG).show();
		}
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		
		// Pushes edits into data as the view goes away, so a later onDetach or a recreated view
		// sees them.
		form.getView().updateObject();
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		 // Refreshes the widgets from data on each resume.
		 form.getView().updateFields();
		super.onResume();
	}
}
