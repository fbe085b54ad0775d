/*
 * Shows all records of one type in a list fragment and swaps in an editor fragment for a single
 * row, with subclasses supplying the ContentManager and the record class. initialize takes the two
 * list columns from the schema's table info, and falls back to the first two ordered fields when
 * either is missing. Those names reach the list fragment as arguments. Choosing a row replaces the
 * same container with the item fragment and pushes a back-stack entry, so Back returns to the
 * list. Lookup requests, lookup results and back presses are passed to LookupManager first.
 */
package com.telvonia.db.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.telvonia.common.R;
import com.telvonia.db.content.ContentManager;
import com.telvonia.db.content.HasContentManager;
import com.telvonia.db.dao.DAOSchema;

import java.io.Serializable;
import java.util.List;

/**
 * Generic content activity to show list and form/details.
 */
public abstract class ContentActivity<T> extends FragmentActivity implements FieldLookupHandler, DAOForm.Validation, HasContentManager, HasPerformLookup {
	/**
	 * Holds the layout id, the container id and the two list-column field names; it is written to
	 * the saved-instance bundle under "state".
	 */
	private State state = new State();
	private LookupManager lookupManager = new LookupManager(this);
	
	/**
	 * Worked example: ordered fields [name, city] with listItemText1 set to "title" and
	 * listItemText2 null give text1 "title" and text2 "city". A table with only one field leaves
	 * text2 null.
	 */
	protected void initialize() {
		DAOSchema.TableInfo info = getContentManager().getSchema().getTableInfo(getType());
		state.mainView = R.layout.content_activity_main;
		state.contentId = R.id.content;
		
		state.text1Field = info.listItemText1;
		state.text2Field = info.listItemText2;
		
		if (state.text1Field == null || state.text2Field == null) {
			List<DAOSchema.FieldInfo> ordered = DAOSchema.getOrderedFields(info);
			if (state.text1Field == null && ordered.size() > 0) {
				state.text1Field = ordered.get(0).fieldName;
			}
			if (state.text2Field == null && ordered.size() > 1) {
				state.text2Field = ordered.get(1).fieldName;				
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks are needed, because a saved bundle may exist without a "state" entry.
        if (savedInstanceState != null && savedInstanceState.getSerializable("state") != null) {
        	state = (State)savedInstanceState.getSerializable("state");
        }

		// Runs after the restore, so the layout, container and field names are recomputed from the
		// schema either way.
		initialize();
		setContentView(state.mainView);
		// Only on a fresh start: after recreation the restored fragment stays.
		if (savedInstanceState == null) {
			setListFragment();
		}
    }
    
   
    protected ContentListFragment createListFragment() {
    	return new ContentListFragment();
    }
    
    protected void setListFragment() {
    	final Fragment main = createListFragment();
    	final Bundle args = new Bundle();
    	
    	// incase some custom args were sent
		if (getIntent().getExtras() != null) {
			args.putAll(getIntent().getExtras());			
		}
		
		// some args for us to use
		args.putString("text1Field", state.text1Field);
		args.putString("text2Field", state.text2Field);
		
	    main.setArguments(args);
	        
	    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	    ft.replace(R.id.content, main);
	    ft.commit();
    }
    
    protected ContentItemFragment createItemFragment() {
    	return new ContentItemFragment();
    }

    /**
     * A rowId of -1 means a new record: no "itemid" argument is set, and the item fragment creates
     * an object instead of querying one. The back-stack entry is named after the row id, and the
     * fragment is tagged "item".
     */
    protected void setEditFragment(long rowId) {
    	final Fragment main = createItemFragment();
    	if(main != null) {
	    	if(rowId != -1) {
	    		final Bundle args = new Bundle();
	    		args.putLong("itemid", rowId);
	        	main.setArguments(args);
	    	}
	    	
	        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        ft.replace(R.id.content, main, "item");
	        ft.addToBackStack(String.valueOf(rowId));
	        ft.commit();
    	}
    }
    
    public void performLookup(DAOSchema.FieldInfo i, String defaultValue) {
    	lookupManager.performLookup(i, defaultValue);
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putSerializable("state", state);
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onValueSelected(String field, String value) {
		lookupManager.onValueSelected(field, value);
	}
	
	/**
	 * LookupManager gets the first chance; only when it returns false does the default handling
	 * run, which pops the item editor or finishes.
	 */
	public void onBackPressed() {
        if(!lookupManager.onBackPressed()) {
        	super.onBackPressed();
        }
	}
	
	@Override
	public boolean validate(DAOForm form) {
		return true;
	}
	
	public abstract ContentManager getContentManager();


	/**
	 * What type of object is this ContentActivity based on.
	 */
	public abstract Class<T> getType();

	public static class State implements Serializable {
		private static final long serialVersionUID = 1L;
		
		protected int mainView;
		protected int contentId;
		
		protected String text1Field;
		protected String text2Field;
	}
}
