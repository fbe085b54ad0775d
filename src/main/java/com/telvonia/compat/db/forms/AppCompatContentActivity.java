/*
 * Hosts a list fragment and an edit fragment for one content type, swapping them in R.id.content.
 * initialize takes the layout and the two field names shown in each list row from the type's table
 * info. When that info lacks them, it falls back to the first two ordered schema fields. onCreate
 * restores State, runs initialize and sets the layout, and adds the list fragment only on a fresh
 * start. setEditFragment puts an item fragment over the list on the back stack. Back then returns
 * to the list unless the LookupManager consumes it. Subclasses supply getContentManager and
 * getType.
 */
package com.telvonia.compat.db.forms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.telvonia.common.R;
import com.telvonia.db.content.ContentManager;
import com.telvonia.db.content.HasContentManager;
import com.telvonia.db.dao.DAOSchema;
import com.telvonia.db.forms.DAOForm;
import com.telvonia.db.forms.FieldLookupHandler;
import com.telvonia.db.forms.HasPerformLookup;
import com.telvonia.db.forms.LookupManager;

import java.io.Serializable;
import java.util.List;

public abstract class AppCompatContentActivity<T> extends FragmentActivity implements FieldLookupHandler, DAOForm.Validation, HasContentManager, HasPerformLookup {

    /**
     * Serialized in onSaveInstanceState and restored in onCreate. initialize then reassigns all
     * four fields after the restore.
     */
    private State state = new State();
    /**
     * Built with this activity. performLookup, onValueSelected and onBackPressed all delegate to
     * it.
     */
    private LookupManager lookupManager = new LookupManager(this);

    /**
     * Defaults:
     *  mainView: layout/content_activity_main
     *  contentId: R.id.content
     *  text1Field: Either Annotation info or the first field of the table schema
     *  text2Field: Either Annotation info or the second field of the table schema
     */
    protected void initialize() {
        DAOSchema.TableInfo info = getContentManager().getSchema().getTableInfo(getType());
        this.state.mainView = R.layout.content_activity_main;
        this.state.contentId = R.id.content;
        this.state.text1Field = info.listItemText1;
        this.state.text2Field = info.listItemText2;
        // Values from the table info win. The schema order fills only the fields that are still
        // null.
        if (this.state.text1Field == null || this.state.text2Field == null) {
            List<DAOSchema.FieldInfo> ordered = DAOSchema.getOrderedFields(info);
            if (this.state.text1Field == null) {
                // Example: a table with a single ordered field gets that field as text1Field and
                // leaves text2Field null. A table with no fields leaves both null.
                if (ordered.size() > 0) {
                    this.state.text1Field = ordered.get(0).fieldName;
                }
            }
            if (this.state.text2Field == null) {
                if (ordered.size() > 1)
                    this.state.text2Field = ordered.get(1).fieldName;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("state") != null) {
                this.state = (State)savedInstanceState.getSerializable("state");
            }
        }
        // Runs on every create, after any restore. getContentManager and getType must already work
        // at this point, since initialize calls both.
        initialize();
        setContentView(state.mainView);
        // Only on a fresh start: after recreation the fragment restored in R.id.content stays.
        if (savedInstanceState == null) {
            setListFragment();
        }
    }

    protected AppCompatContentListFragment createListFragment() {
        return new AppCompatContentListFragment();
    }

    protected void setListFragment() {
        Fragment main = createListFragment();
        Bundle args = new Bundle();
        // Intent extras are copied first, so the text field keys below override any extras with
        // the same names.
        if (getIntent().getExtras() != null) {
            args.putAll(getIntent().getExtras());
        }
        // Pass the fields shown in each list row
        args.putString("text1Field", state.text1Field);
        args.putString("text2Field", state.text2Field);
        main.setArguments(args);

        // No addToBackStack here, so the list is the base entry and Back from it goes to the
        // normal activity back handling.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.content, main);
        ft.commit();
    }


    protected AppCompatContentItemFragment createItemFragment() {
        return new AppCompatContentItemFragment();
    }

    /**
     * A rowId of -1 means a new item. No arguments are set, so the item fragment creates a fresh
     * object instead of querying.
     */
    protected void setEditFragment(long rowId) {
        Fragment main = createItemFragment();
        // A subclass can return null from createItemFragment to disable editing.
        if (main != null) {
            if (rowId != -1) {
                Bundle args = new Bundle();
                args.putLong("itemid", rowId);
                main.setArguments(args);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.content, main, "item");
            // The back stack entry is named by the row id, for example "42". Popping it returns to
            // the list, which detaches the item fragment and triggers its save in onDetach.
            ft.addToBackStack(String.valueOf(rowId));
            ft.commit();
        }
    }

    @Override
    public abstract ContentManager getContentManager();

    public abstract Class<T> getType();

    @Override
    public void performLookup(DAOSchema.FieldInfo i, String defaultValue) {
        lookupManager.performLookup(i, defaultValue);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("state", state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onValueSelected(String field, String value) {
        lookupManager.onValueSelected(field, value);
    }

    @Override
    public void onBackPressed() {
        // The lookup manager gets the first chance. Normal back navigation runs only when it
        // returns false.
        if (!lookupManager.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    public boolean validate(DAOForm view) {
        // Accepts every form by default. The item fragment calls this after each field update.
        return true;
    }

    /**
     * Serializable so that it can go into the saved-instance Bundle, with a fixed
     * serialVersionUID.
     */
    public static class State implements Serializable {

        private static final long serialVersionUID = 1L;

        protected int mainView;
        protected int contentId;
        protected String text1Field;
        protected String text2Field;


    }
}
