/*
 * Hosts a FileChooserFragment in its content area and acts as that fragment's FieldLookupHandler,
 * returning the chosen path to the caller as the activity result.
 */
package com.telvonia.filechooser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.content.Intent;

import com.telvonia.common.R;
import com.telvonia.db.forms.FieldLookupHandler;

public class FileChooserActivity extends FragmentActivity implements FieldLookupHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filechooser_activity_main);

        setFragment();
    }

    protected void setFragment() {
        Fragment main = new FileChooserFragment();
        // The launching intent's extras become the fragment arguments, so FileChooserFragment.Args
        // keys set on that intent reach the chooser.
        main.setArguments(getIntent().getExtras());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content, main);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onValueSelected(String field, String value) {
        // The path is sent back under RESULT_PATH with RESULT_OK, and the field name is ignored.
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", value));
        finish();
    }
}
