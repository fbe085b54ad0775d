/*
 * Opens a lookup screen chosen by the field's lookupClass and sends the picked value back to the
 * fragment tagged "item". performLookup checks the class in order: dialog fragment, plain
 * fragment, then activity. The dialog and fragment paths create the class by reflection, pass
 * "field" and "default_value" as arguments, and add it under the tag "lookup". onValueSelected
 * pops the back stack for a non-dialog lookup and then calls updateField on the "item" fragment.
 * onBackPressed forwards the back key to the "lookup" fragment when that fragment handles it.
 */
package com.telvonia.db.forms;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.telvonia.common.R;
import com.telvonia.db.dao.DAOSchema;

public class LookupManager implements FieldLookupHandler, HasPerformLookup, HandlesBackButton {
    /**
     * Host activity whose support FragmentManager serves every transaction and tag search here.
     */
    private FragmentActivity activity;

    public LookupManager(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void performLookup(DAOSchema.FieldInfo fieldInfo, String string) {
        Log.d("AEALIB", "Performing Looking for field: " + fieldInfo.fieldName);
        // DialogFragment is tested before Fragment because every DialogFragment is also a
        // Fragment; in the other order, dialogs would take the replace-and-back-stack path. A
        // class that is none of the three throws a RuntimeException.
        if (DialogFragment.class.isAssignableFrom(fieldInfo.lookupClass)) {
            performDialogLookup(fieldInfo, string);
        } else if (Fragment.class.isAssignableFrom(fieldInfo.lookupClass)) {
            performFragmentLookup(fieldInfo, string);
        } else if (Activity.class.isAssignableFrom(fieldInfo.lookupClass)) {
            performActivityLookup(fieldInfo, string);
        } else {
            throw new RuntimeException("The Lookup Class must be a Fragment or Activity; " + fieldInfo.lookupClass);
        }
    }

    private void performDialogLookup(DAOSchema.FieldInfo fieldInfo, String defaultValue) {
        Fragment f = null;
        try {
            // newInstance needs an accessible no-argument constructor; if the call fails, the
            // stack trace is printed and no lookup is shown.
            f = (Fragment) fieldInfo.lookupClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return;
        }
        // The field name and starting value travel as fragment arguments under "field" and
        // "default_value".
        Bundle b = new Bundle();
        b.putString("field", fieldInfo.fieldName);
        b.putString("default_value", defaultValue);
        f.setArguments(b);

        ((DialogFragment)f).show(this.getSupportFragmentManager(), "lookup");
    }

    private void performActivityLookup(DAOSchema.FieldInfo fieldInfo, String string) {

    }


    private void performFragmentLookup(DAOSchema.FieldInfo fieldInfo, String defaultValue) {
        Fragment f = null;
        try {
            f = (Fragment) fieldInfo.lookupClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return;
        }
        Bundle b = new Bundle();
        b.putString("field", fieldInfo.fieldName);
        b.putString("default_value", defaultValue);
        f.setArguments(b);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replaces whatever fills R.id.content and tags it "lookup". The back-stack entry lets
        // onValueSelected or the back key bring the previous fragment back.
        ft.replace(R.id.content, f, "lookup");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onValueSelected(String field, String value) {
        Fragment f = getSupportFragmentManager().findFragmentByTag("lookup");
        // Only a fragment lookup sits on the back stack, so a dialog is left alone here.
        // popBackStackImmediate runs synchronously, so the earlier fragment is restored before
        // "item" is searched below.
        if (f != null && !(f instanceof DialogFragment)) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        // The fragment tagged "item" must implement HasUpdateField, or the cast throws
        // ClassCastException.
        Fragment item = getSupportFragmentManager().findFragmentByTag("item");
        ((HasUpdateField)item).updateField(field, value);
    }

    private FragmentManager getSupportFragmentManager() {
        return activity.getSupportFragmentManager();
    }

    @Override
    public boolean onBackPressed() {
        // True only when a "lookup" fragment exists, implements HandlesBackButton and consumed the
        // press itself; otherwise false.
        Fragment f = getSupportFragmentManager().findFragmentByTag("lookup");
        return (f != null && f instanceof HandlesBackButton && ((HandlesBackButton)f).onBackPressed());
    }
}
