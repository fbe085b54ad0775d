/*
 * Edits one record in a DAOForm. The first onCreateView either queries the row named by the
 * "itemid" argument or creates a new object, and the object is kept across view recreation so
 * returning from lookups does not re-query. Save and Cancel both pop the back stack. The saveData
 * flag then decides whether onDetach writes the form into the record and stores it through
 * ContentManager.
 */
package com.telvonia.db.forms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telvonia.common.R;
import com.telvonia.db.content.ContentManager;
import com.telvonia.ui.Field;

public class ContentItemFragment extends Fragment implements HasUpdateField {
	/**
	 * Stays null until the first onCreateView, then is reused by later views of the same fragment
	 * instance.
	 */
	private Object data = null;
	
	private Field<Button> saveButton = new Field<Button>(R.id.btnSave);
	private Field<Button> cancelButton = new Field<Button>(R.id.btnCancel);
	private Field<DAOForm> form = new Field<DAOForm>(R.id.form);
	
	/**
	 * Read in onDetach. Cancel clears it, while Save and each newly created view set it.
	 */
	boolean saveData = true;
	
	protected ContentManager getContentManager() {
		return ((ContentActivity)getActivity()).getContentManager();
	}
	
	protected Class getType() {
		return ((ContentActivity)getActivity()).getType();
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.i("AEAXXX", "createView()");
        View view = inflater.inflate(R.layout.content_item_fragment, null);
        
        saveButton.setParent(getActivity(), view);
        cancelButton.setParent(getActivity(), view);
        form.setParent(getActivity(), view);
        
        // update form
        form.getView().setFormInfo(getContentManager().getSchema().getTableInfo(getType()));
        
        // events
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
	    	
        // somewhat confusing cycle of activities, but we don't want to re-query the data when going to
        // and from the lookups.
        if(data == null) {
        	// set the item
        	final Bundle args = getArguments();
        	// Missing arguments and an itemid of -1 (the value the add menu passes) both lead to a
        	// new record.
        	if(args != null && args.getLong("itemid", -1) != -1) {
	        	Log.i("AEAXXX", "LOADING ITEM: " + args.getLong("itemid"));
	        	data = getContentManager().query(getActivity(), getType(), args.getLong("itemid"));	        	
        	} else {
        		Log.i("AEAXXX", "NET ITEM");
        		data = getContentManager().create(getType());
        	}
        } else {
    		Log.i("AEAXXX", "Re-Using Item: " + data);        	
        }
        
    	// bind the item to the form
    	if(getActivity() instanceof DAOForm.Validation) {
    		form.getView().bind(data, (DAOForm.Validation)getActivity());
    	} else {
    		form.getView().bind(data);
    	}
    	    	
    	// Each new view starts in save mode, so edits are stored unless Cancel is pressed.
    	saveData = true;

        return view;
    }
	
    // fragment callback
    public void updateField(String field, String value) {
    	form.getView().updateFieldValue(field, value);
		if(getActivity() instanceof DAOForm.Validation) {
			((DAOForm.Validation)getActivity()).validate(form.getView());
		}
    }
    
    protected void cancelForm() {
    	saveData = false;
    	finish();
    }
    
    protected void saveForm() {
    	saveData = true;
    	finish();
    }

    /**
     * Pops the entry added by setEditFragment, which removes this fragment and so reaches
     * onDestroyView and onDetach, where saving happens.
     */
    private void finish() {
    	Log.i("AEAXXX", "FINISH()");
    	getActivity().getSupportFragmentManager().popBackStack();		
    }
    
	@Override
	public void onPause() {
    	Log.i("AEAXXX", "pause()");
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	Log.i("AEAXXX", "activityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
    	Log.i("AEAXXX", "attach()");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.i("AEAXXX", "create()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
    	Log.i("AEAXXX", "destroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
    	Log.i("AEAXXX", "destroyView()");
		// Copies the widget values into the record before the view goes away, so a recreated view
		// rebinds the edited values rather than the stored ones.
		form.getView().updateObject();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
    	Log.i("AEAXXX", "detach()");		
	    // After a cancel the record is not stored by this method.
	    if(saveData) {
	    	form.getView().updateObject();
	    	getContentManager().update(getActivity(), data);
		    Toast.makeText(getActivity(), R.string.msg_saved, Toast.LENGTH_LONG).show();
	    }
	    
		super.onDetach();
	}

	@Override
	public void onResume() {
    	Log.i("AEAXXX", "resume()");		
		// Refreshes the widgets from the record on each resume, for example after returning from a
		// lookup.
		form.getView().updateFields();
		super.onResume();
	}

	@Override
	public void onStart() {
    	Log.i("AEAXXX", "start()");
		super.onStart();
	}

	@Override
	public void onStop() {
    	Log.i("AEAXXX", "stop()");
		super.onStop();
	}
}
